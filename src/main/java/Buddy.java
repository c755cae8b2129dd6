/**
 * Holds one contact's name, status and online flag, starting offline with status "0".
 */
class Buddy {
  public String   name;
  public String   warningLevel;
  public String   status;
  public boolean  online = false;

  public Buddy(String s) {
    name = s;
    status = "0";
  }
}
