/**
 * Parses an "aim:" command URL such as "aim:GoIM?screenname=x&message=y" and can run it against
 * the owner. The constructor runs three steps in order: strip the prefix, extract the command,
 * then read its parameters. Each step edits the shared query string for the next one. The result
 * counts as valid only when all three succeed, and execute looks up the parameter values by
 * position in the command's parameter list.
 */
class UrlCommandParser {
  private boolean isAim = false;
  private boolean valid = false;
  private TIC     owner;
  private String  query = "";
  private String  command = "";
  private String[] values;

  private static final String[] commands = { "AddBuddy", "GoIM", "GoChat", "RegisterUser" };
  private static final String[] addBuddyParams = { "screenname" };
  private static final String[] registerParams = { "screenname", "password", "signonnow" };
  private static final String[] goImParams = { "screenname", "message" };
  private static final String[] goChatParams = { "roomname", "exchange", "instance" };

  /**
   * Returns an empty list for an unknown command, which leaves values empty.
   */
  private static final String[] paramsFor(String command) {
    String[] params = {};
    if (command.equalsIgnoreCase("AddBuddy")) params = addBuddyParams;
    if (command.equalsIgnoreCase("GoIM")) params = goImParams;
    if (command.equalsIgnoreCase("GoChat")) params = goChatParams;
    if (command.equalsIgnoreCase("RegisterUser")) params = registerParams;
    return params;
  }

  private boolean extractCommand() {
    int i = commands.length;
    int q = 0;
    boolean found = false;

    // The prefix test is case-sensitive here, whereas paramsFor and execute compare ignoring case.
    for (short cts =0 ; cts <=(i -1) ;cts ++) {
      found=query.startsWith(commands[cts]);
      if (found) {
        q=query.indexOf('?',0); //look for question mark
        if (q!=-1) {  //if found question mark
          // For "GoIM?screenname=bob" the command is "GoIM" and the query becomes
          // "?screenname=bob".
          command = query.substring(0,q);   //set command var to command string before question mark
        } else {
          command = query.substring(0,commands[cts].length());  //set command var to command string
        }
        query=query.substring(commands[cts].length()); // set query to just the params
        break;
      }
    }
    return found;
  }
  /**
   * Fills values in the order of the command's parameter list and leaves "" for any parameter that
   * is absent. It returns true if at least one parameter was located.
   */
  private boolean parseParams() {
    boolean found = false;
    int pos1 = 0;
    int pos2 = 0;
    int len = 0;
    String param = "";
    String[] params = paramsFor(command);
    int i = params.length;
    values = new String[i];
    for (short cts = 0; cts <= (i - 1); cts++) {
      pos1 = 0;
      pos2 = 0;
      param = params[cts];
      values[cts] = "";
      // A result of 0 means not found. The query normally begins with '?', so a real match is
      // never at offset 0.
      pos1 = indexOfParam(query, param, true);
      if (pos1!= 0) {
        len = query.length();
        // With query "?screenname=bob&message=hi", the match is at 1, so 1+10+1 = 12 is the value
        // start, and the '&' at 15 ends "bob".
        pos1 = pos1 + param.length() +1;  //index of the beginning of value
        pos2 = query.indexOf('&',pos1);
        if (pos1!=-1) {   //if value found
          if (pos2 != -1) //if another value follows
            values[cts] = query.substring(pos1, pos2);
          else
            values[cts] = query.substring(pos1,len); //get value to the end of line
        } else  values[cts] = "";
        found = true;
      }
    }
    return found;
  }

  public void execute() {
    if (command.equalsIgnoreCase("AddBuddy")){
      String buddyName = values[0];
      owner.openAddBuddyDialog(buddyName);
    }
    if (command.equalsIgnoreCase("GoIM"))  {
      String buddyName = values[0];
      String msg = values[1];
      owner.setInputText(buddyName, msg);
    }
    if (command.equalsIgnoreCase("GoChat")) {
      String exchange = values[1];
      String roomName = values[0];
      Integer exch;
      // An empty exchange defaults to 4; a non-numeric one makes Integer.valueOf throw
      // NumberFormatException.
      if (exchange != null && exchange.length() != 0) {exch = Integer.valueOf(exchange);}
        else {exch = Integer.valueOf("4");}
      owner.joinChat(exch,roomName, "");
    }
    if (command.equalsIgnoreCase("RegisterUser")) {
      String screenname = values[0];
      String password = values[1];
      // The user is signed on only when the third value equals "true", ignoring case.
      boolean signOn = values[2].equalsIgnoreCase("true");
      owner.setLoginFields(screenname, password);
      if (signOn) owner.signOn(screenname,password);
    }
  }

  private boolean stripAimPrefix() {
    isAim = query.startsWith("aim:");
    if (isAim) query = query.substring("aim:".length());
    return isAim;
  }

  /**
   * Locate a substring within a string, case insensitively.
   * Returns 0 if it is not found.
   */

  public static final int indexOfParam(String string, String substring, boolean ignoreCase) {
    int mLen = string.length();

    // Tries every start offset and always compares ignoring case; the ignoreCase argument is not
    // consulted.
    for (int ctr = 0; ctr <= mLen; ctr++) {
      if (string.regionMatches(true, ctr, substring, 0, substring.length()))
        return ctr;
    }

    return 0;
  }

  public UrlCommandParser(TIC owner, String url, boolean execute) {
    this.owner = owner;
    // '+' is decoded to a space before anything else, so values come out with spaces.
    query = url.replace('+', ' ');
    // The && chain stops at the first failing step, so later steps see only a query the earlier
    // ones accepted.
    if (stripAimPrefix() == true && extractCommand() == true && parseParams() == true) {
      valid = true;
      if (execute) execute();
    }
  }
}
