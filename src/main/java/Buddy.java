class Buddy {
  public String   name;
  public String   alias;
  public String   status;
  public boolean  pending = false;

  public Buddy(String s) {
    name = s;
    status = "0";
  }
}
