import java.util.Vector;

/**
 * A named Vector of Buddy entries: a buddy group, or the permit or deny list. A collapsed group
 * shows only its header in the buddy list.
 */
class ChatLog extends Vector {
  public String name;
  public boolean collapsed;

  public void addBuddy(String name) {
      addElement(new Buddy(name));
  }

  public ChatLog(String name) {
    this.name = name;
    collapsed = false;
  }
}
