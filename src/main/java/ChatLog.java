import java.util.Vector;

/**
 * A Vector of Buddy entries, one per added line, with a name and a selection flag.
 */
class ChatLog extends Vector {
  public String name;
  public boolean selected;

  public void addLine(String line) {
      addElement(new Buddy(line));
  }

  public ChatLog(String name) {
    this.name = name;
    selected = false;
  }
}
