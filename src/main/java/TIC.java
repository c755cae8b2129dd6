/*
 * Runs an instant-messaging client as an applet. A login panel collects a screen name and
 * password, a FlapConnection carries frames to and from the TOC server, and handleServerMessage
 * turns server replies into UI changes. Sign-on takes two steps: signOn opens the connection, and
 * the server's type 1 frame triggers sendSignOn, which sends the name and the encoded password.
 * The CONFIG reply fills buddyGroups and permitDenyLists, sends the buddy and permit lists back,
 * and swaps the login panel for the buddy-list panel, with the state field recording which one is
 * live. IM and chat windows are tracked in hashtables, and resetToLogin leaves the rooms and drops
 * the connection to return to the login panel.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
TIC is the main applet.  It shows the login panel and the buddy list
and handles the messages received from the TOC server.
*/

public class TIC extends Applet
{
    // Constants
    private final static short STAT_LOGIN = 0;
    private final static short STAT_CONNECTED = 1;

    /**
     * Time of the last user event, set by resetIdleTimer; handleServerMessage compares it with the
     * clock to decide when to report idle time.
     */
    private long lastActivityTime;
    /**
     * True once idle time has been reported, so it is reported only once until resetIdleTimer or
     * sendBuddyList clears it.
     */
    private boolean idleWarned;

    /**
        Screen names to invite, keyed by normalized chat room name.
    */

    private Hashtable chatNames;

    /**
     * Played for every ERROR code except 903; loaded on first use.
     */
    private AudioClip errorClip;
    /**
     * Played for error 903; loaded on first use, like errorClip.
     */
    private AudioClip tooFastClip;
    /**
     * Loaded once in initMainPanel and played for each incoming IM and chat line.
     */
    private AudioClip receiveClip;
    /**
     * Live server connection, or null while logged out; signOn refuses to start a second one while
     * this is set, and the send methods use it without a null check.
     */
    private FlapConnection connection;
    /**
     * Set in the constructor, optionally replaced from the PREFLIGHT parameter, shifted in init
     * and initMainPanel, and multiplied together in sendSignOn.
     */
    private int signonKey;
    private int signonMultiplier;
    /**
     * TOC server port from the Port parameter or the code base, forced to 80 in init when not
     * positive.
     */
    private int port;
    /**
     * Dialog shown for a PAUSE message; disposed and cleared when the next SIGN_ON arrives.
     */
    private MessageDialog pauseDialog;

    /**
        Main panel holding the buddy list and all the buttons and labels that
        surround it.
    */
    private Panel mainPanel;
    /**
     * Rows are group headers prefixed by "+  " (collapsed) or "-  " (expanded), and buddy rows
     * indented by six spaces; getSelectedBuddy and refreshBuddyList rely on these prefixes.
     */
    private List buddyList;
    /**
     * Action events from either bar carry an Integer code that handleEvent dispatches.
     */
    private ButtonBar topButtons;
    private ButtonBar bottomButtons;

    /**
        Panel used to allow the user to log in with a name and password. */

    private Panel loginPanel;
    private TextField nameField;
    private TextField passwordField;
    private ButtonBar loginButtons;
    /**
     * Login-panel messages; setStatus writes here only while in STAT_LOGIN.
     */
    private Label statusLabel;

    /**
        Current UI state.  See STAT_* constants for the set of
        valid values.
    */
    private short state = STAT_LOGIN;

    /**
     * Set true by sendSignOn once the sign-on command has been attempted, and false again by
     * resetToLogin.
     */
    public boolean signedOn;

    /**
        TOC server host; defaults to the host of the code base.
    */
    private String host;
    /**
     * Authentication host and port passed in the toc_signon command; init supplies defaults when
     * the parameters are missing.
     */
    private String authHost;
    private String authPort;

    /**
     * Logo drawn by paint above the login panel, which reshape places at y 160 to leave room for
     * it.
     */
    private Image logoImage;

    public String screenName;
    /**
     * Held only from signOn until sendSignOn has used it, then set to null.
     */
    private String password;
    /**
     * Buddy/permit editing window opened by code 302, or null; closeToolWindow sends the edited
     * config to the server as it closes it.
     */
    public BuddyPermitFrame toolWindow;

    /**
        Open IM windows, keyed by normalized screen name.
    */
    private Hashtable imWindows;

    /**
        List of buddy groups, each a vector of Buddy class instances.
        This is filled in from the CONFIG message received when starting up.
    */
    public Vector buddyGroups;

    /**
        List of ChatLog instances representing the permit and deny lists,
        in that order.
    */
    public Vector permitDenyLists;

    /**
     * Permit mode last sent by syncPermitLists; it decides whether the old list is cleared before
     * a new one is sent, and sendBuddyList resets it to null.
     */
    private String lastPermitMode;

    /**
        Language name used to load the strings file and sent to the
        server when signing on.
    */
    public String language;

    /**
     * Size adjustments for the dialogs, read in init from parameters of the same names; 0 when a
     * parameter is missing or not numeric.
     */
    public int widthDeltaAddUI;
    public int heightDeltaAddUI;

    public int widthDeltaChatUI;
    public int heightDeltaChatUI;

    public int widthDeltaEditUI;
    public int heightDeltaEditUI;

    public int widthDeltaIMUI;
    public int heightDeltaIMUI;

    public int widthDeltaInviteUI;
    public int heightDeltaInviteUI;

    public int widthDeltaMsgUI;
    public int heightDeltaMsgUI;

    /**
     * True when the Debug parameter is present, whatever its value.
     */
    public boolean debug;

    /**
     * Open RoomWindow objects keyed by the server's chat room id string; filled on CHAT_JOIN and
     * emptied by closeChat, CHAT_LEFT and resetToLogin.
     */
    private Hashtable chatRooms;

    /**
     * UrlCommandParser commands from the Command parameter; run once after the buddy list arrives,
     * then set to null.
     */
    public Vector pendingCallbacks;

    /**
     * null, "permit" or "deny", taken from the CONFIG m line and written back by sendConfig as m
     * 1, m 3 or m 4.
     */
    public String permitMode;

    /**
        Strings loaded from the language's ".strs" file.
    */
    private Properties strings = new Properties();

    /**
     * Only the tables and sign-on values are set here; the applet runtime calls init after
     * construction, and init builds the UI.
     */
    public TIC()
    {
        imWindows = new Hashtable();
        chatRooms = new Hashtable();
        signedOn = false;
        signonKey = -7;
        signonMultiplier = 5;
    }

    /**
     * Teardown reuses the logout path to close chats and drop the connection; this relies on init
     * having built the panels.
     */
    public void destroy()
    {
        resetToLogin();
    }

    /**
     * Opens a new IM window in mode 0; unlike receiveIm, it does not register the window in
     * imWindows.
     */
    public void openImWindow(final String buddy)
    {
        new ChatFrame(this, buddy.trim(), 0);
    }

    /**
     * Only the normalized name goes to the server; the local buddyGroups are left unchanged.
     */
    public void removeBuddy(final String buddy)
    {
        connection.sendNullTerminated("toc_remove_buddy " + normalizeName(buddy));
    }

    /**
     * Missing keys give an empty string, because getFormattedString falls back to "" for unknown
     * indexes.
     */
    public String getString(final int number)
    {
        return getFormattedString(number, "");
    }

    /**
        Synchronize the state changes needed to switch from a connected
        state (STAT_CONNECTED) to a login or error state.
    */
    public void resetToLogin()
    {
        // Rooms are left while the connection still exists, because closeChat sends toc_chat_leave
        // through it.
        Enumeration rooms = this.chatRooms.elements();
        while( rooms.hasMoreElements() )
        {
            RoomWindow window = (RoomWindow)rooms.nextElement();
            closeChat(window.getRoom());
            window.dispose();
        }

        // Hiding the main panel and reapplying the size repositions both panels and repaints, so
        // the logo shows again.
        mainPanel.hide();
        reshape(0, 0, size().width, size().height);

        passwordField.setText("");
        loginPanel.show();
        // Re-enables the two buttons that signOn disabled and gives button 205 back its 205 value;
        // while it carried 208, pressing it cancelled the sign-on in handleEvent.
        loginButtons.setItemEnabled(101, true );
        loginButtons.setItemEnabled(204, true );
        loginButtons.setItemValue(this, 205, 205);

        if( connection != null )
        {
            // The field is cleared before disconnect is called, so signOn's connection != null
            // guard lets a new sign-on start afterwards.
            FlapConnection oldConnection = connection;
            connection = null;
            oldConnection.disconnect();
        }
        signedOn = false;
    }

    /**
        Handle actions of the login panel, the button bars and the buddy
        list, and the tab key in the login fields.
    */
    public boolean handleEvent(final Event evt)
    {
        // Enter in the name field moves to the password field; Enter in the password field signs
        // on.
        if(evt.id == Event.ACTION_EVENT)
        {
            if(evt.target == nameField)
            {
                passwordField.requestFocus();
                return(true);
            }
            if(evt.target == passwordField)
            {
                signOn(nameField.getText(), passwordField.getText());
                return(true);
            }
            if( evt.target == loginButtons )
            {
                // Login button codes: 204 opens the URL in string 206 in a new window, 101 shows
                // help, 205 signs on, and 208 (the value signOn gives button 205) cancels back to
                // login.
                final int value = ((Integer)evt.arg).intValue();
                if( value == 204 )
                {
                    showUrl("_blank", getString(206));
                }
        else
                if( value == 101 )
                {
                    showHelp(getString( 710 ));
                }
        else
                if( value == 205 )
                {
                    signOn(nameField.getText(), passwordField.getText());
                }
        else
                if( value == 208 )
                {
                    setStatus(0);
                    resetToLogin();
                }
            }
        else
            if((evt.target == topButtons) || (evt.target == bottomButtons))
            {
                switch(((Integer)evt.arg).intValue())
                {
                case 102:
                {
                    final String selected = getSelectedBuddy();
                    // Buddy rows start with a space; a null selection or a group header opens an
                    // empty IM window instead.
                    if((selected == null) || (selected.charAt(0) != ' '))
                    openImWindow("");
                    else
                    openImWindow(selected);
                }
                break;

                case 103:
                // A null or header selection is handled inside getBuddyInfo.
                getBuddyInfo(getSelectedBuddy());
                break;

                case 101:
                showHelp(getString( 711 ));
                break;

                case 302:
                // Only one tool window exists; pressing the button again brings it to the front.
                if( toolWindow == null )
                toolWindow = new BuddyPermitFrame( this );
                toolWindow.toFront();
                break;

                case 303:
                // State is switched first so that setStatus(227) reaches the login label, and
                // closeToolWindow sends any pending config while the connection still exists.
                this.state = STAT_LOGIN;
                closeToolWindow();
                setStatus(227);
                repaint();
                resetToLogin();
                break;

                case 301:
                {
                    final String selected = getSelectedBuddy();
                    // A selected group header prefills the add dialog with the group name, with
                    // its three-character "+  " or "-  " prefix removed; otherwise no name is
                    // given.
                    if((selected == null) || (selected.charAt(0) == ' '))
                        new AddBuddyDialog(this, null, false);
                    else
                        new AddBuddyDialog(this, selected.substring(3), false);
                }
                break;

                case 304:
                new ComposeWindow(this, null, null, null, null);
                break;
                }
            }
            else
                if(evt.target == buddyList)
                {
                    // handle double clicks on the group headers and on the users

                    final String selected = getSelectedBuddy();
                    // Double-clicking a buddy row opens an IM. Double-clicking a header flips the
                    // group's collapsed flag and rebuilds the whole list, because rows must be
                    // added or removed.
                    if(selected.charAt(0) == ' ')
                        openImWindow(selected);
                    else
                    {
                        final ChatLog group = findGroup(selected.substring(3));
                        group.collapsed = !group.collapsed;
                        this.refreshBuddyList(true);
                    }
                }
        }
        else
            if(evt.id == Event.KEY_PRESS)
            {
                // Tab and Shift+Tab are handled here to move between the two login fields.
                if((evt.key == Event.TAB) && (evt.target == nameField) && (evt.modifiers == 0))
                {
                    passwordField.requestFocus();
                    return(true);
                }
                if((evt.key == Event.TAB) && (evt.target == passwordField) && (evt.modifiers == Event.SHIFT_MASK))
                {
                    nameField.requestFocus();
                    return(true);
                }
            }
        // Any event except window events (ids 200 to 299 in the AWT 1.0 model), focus gain and
        // mouse entry counts as user activity and resets the idle timer.
        if(((evt.id / 100) != 2) && (evt.id != Event.GOT_FOCUS) && (evt.id != Event.MOUSE_ENTER))
        {
            resetIdleTimer();
        }
        return(super.handleEvent(evt));
    }

    /**
     * Refreshes the list and uploads the config before disposing, so edits made in the tool window
     * reach the server; does nothing when no window is open.
     */
    void closeToolWindow()
    {
        if( toolWindow != null )
        {
            this.refreshBuddyList(true);
            sendConfig();
            toolWindow.dispose();
            toolWindow = null;
        }
    }

    public void inviteToChat( String room, String screenName )
    {
        // Room id and screen name are sent as given, without normalizing or quoting.
        this.connection.sendNullTerminated("toc_chat_invite " + room + " " + screenName);
    }

    public Buddy findBuddy(final String name)
    {
        // Linear search over all groups comparing normalized names, so "Bob Smith" matches
        // "bobsmith"; returns the first hit or null, and needs buddyGroups to be loaded.
        String norm = normalizeName(name);
        for(int i = 0; i < buddyGroups.size(); ++i)
        {
            Vector group = (ChatLog)buddyGroups.elementAt(i);
            for(int j = 0; j < group.size(); ++j)
            {
                Buddy buddy = (Buddy)group.elementAt(j);
                if(normalizeName(buddy.name).equals(norm))
                return(buddy);
            }
        }
        return(null);
    }

    public void sendIdle( long miliseconds )
    {
        // Milliseconds become whole seconds by integer division, e.g. 650000 gives toc_set_idle
        // 650; resetIdleTimer sends 0.
        connection.sendNullTerminated("toc_set_idle " + (miliseconds / 1000));
    }

    public void acceptChatInvite( String room )
    {
        connection.sendNullTerminated("toc_chat_accept " + room);
    }

    public void forgetIm(final String buddy)
    {
        // Dropping the entry makes the next incoming IM from this user open a new window in
        // receiveIm.
        imWindows.remove(normalizeName(buddy));
    }

    private void sendBuddyList()
    {
        // Resetting lastPermitMode first makes syncPermitLists send the lists without a clearing
        // command before them.
        lastPermitMode=null;
        syncPermitLists();

        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < buddyGroups.size(); ++i)
        {
            ChatLog group = (ChatLog)buddyGroups.elementAt(i);
            for(int j = 0; j < group.size(); ++j)
            {
                Buddy buddy = (Buddy)group.elementAt(j);
                // Each name gets a leading space, so the command reads toc_add_buddy a b c, or
                // just toc_add_buddy when there are no buddies.
                buf.append(' ');
                buf.append(normalizeName(buddy.name));
            }
        }
        connection.sendNullTerminated("toc_add_buddy" + buf.toString());
        // toc_init_done follows the lists, and idle reporting is re-armed.
        connection.sendNullTerminated("toc_init_done");
        this.idleWarned=false;
    }

    public void openAddBuddyDialog(String buddy)
    {
        new AddBuddyDialog(this, buddy, false);
    }

    public void sendChatWarn( String roomId, String user, boolean anonymous )
    {
        connection.sendNullTerminated("toc_chat_evil " + roomId + " " + normalizeName(user) + " " + (anonymous ? "anon" : "norm"));
    }

    /**
     * Looks up the template for index in the strings file (empty when absent) and expands $
     * escapes: $$ gives $, $1 to $5 give the colon-separated arguments, $L the language, $l the
     * screen name, $h the host and $p the port; other escapes are dropped. Example: template "Hi
     * $1, $2$$" with arguments "Bob:5" gives "Hi Bob, 5$".
     */
    public String getFormattedString(final int index, final String arguments)
    {
        String format;
        format = strings.getProperty(String.valueOf(index), "");
        final int fLen=format.length();
        final String[] args=split(arguments, ':');
        // The capacity is only a size hint for the buffer.
        StringBuffer buf=new StringBuffer(fLen + arguments.length() * 2);
        for(int i = 0; i < fLen; ++i)
        {
            final char ch = format.charAt(i);
            if( ch == '$' )
            {
                // Skips the $ and reads the escape character after it.
                ++i;
                switch(format.charAt(i))
                {
                default:
                break;// for completeness

                case '$': // Includes a dollar sign
                buf.append('$');
                break;

                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                {
                    final int dig = format.charAt(i) - '1';
                    // A $n beyond the number of supplied arguments expands to nothing.
                    if( dig < args.length )
                    buf.append(args[dig]);
                }
                break;

                case 'L':
                buf.append( language );
                break;

                case 'l':
                buf.append( screenName );
                break;

                case 'h':
                buf.append( host );
                break;

                case 'p':
                buf.append( port );
                break;
                }
            }
            else
                buf.append(ch);
        }
        return(buf.toString());
    }

    public void setStatus(final int id)
    {
        // Calls made while connected are ignored.
        if( this.state == STAT_LOGIN ) // Only shown on the login panel.
        statusLabel.setText(getString(id));
    }

    public void sendChatMessage( String room, String body, String toUser )
    {
        // Whispers go to one user by normalized name; either way the body is wrapped in HTML tags
        // and then quoted.
        if( toUser != null )
        connection.sendNullTerminated("toc_chat_whisper " + room + " " + normalizeName(toUser) + " " + quote("<HTML>" + body + "</HTML>"));
        else
        connection.sendNullTerminated("toc_chat_send " + room + " " + quote("<HTML>" + body + "</HTML>"));
    }

    /**
     * Sends the permit/deny state to the server. In both modes it marks every buddy offline and
     * gathers all buddy names; the list sent is the deny list in deny mode and the permit list
     * otherwise. Whether the other list is cleared first depends on lastPermitMode, which is
     * recorded after each send.
     */
    public void syncPermitLists()
    {
        if( permitMode != null )
        {
            StringBuffer denyList = new StringBuffer();
            for(int i = 0; i < buddyGroups.size(); ++i)
            {
                ChatLog group = (ChatLog)buddyGroups.elementAt(i);
                for(int j = 0; j < group.size(); ++j)
                {
                    Buddy buddy = (Buddy)group.elementAt(j);
                    // Every buddy is marked offline here until an UPDATE_BUDDY message sets it
                    // again.
                    buddy.online = false;
                    denyList.append(' ');
                    denyList.append(normalizeName(buddy.name));
                }
            }

            StringBuffer permitList = new StringBuffer();
            ChatLog chatLog;
            if( permitMode.equals("deny") )
            chatLog = (ChatLog)this.permitDenyLists.elementAt(1);
        else
            chatLog = (ChatLog)this.permitDenyLists.elementAt(0);

            for( int i = 0; i < chatLog.size(); ++i )
            {
                permitList.append(' ');
                permitList.append(normalizeName(((Buddy)chatLog.elementAt(i)).name));
            }

            if(permitMode.equals("permit"))
            {
                // When permit mode was already in force, all buddy names are sent with the deny
                // command before the permit list.
                if((this.lastPermitMode != null) && this.lastPermitMode.equals("permit"))
                connection.sendNullTerminated("toc_add_deny " + denyList);
                connection.sendNullTerminated("toc_add_permit " + permitList);
                this.lastPermitMode = permitMode;
            }
        else
            if(permitMode.equals("deny"))
            {
                // When deny mode was already in force, an empty permit command is sent before the
                // deny list.
                if((this.lastPermitMode != null) && this.lastPermitMode.equals("deny"))
                connection.sendNullTerminated("toc_add_permit ");
                connection.sendNullTerminated("toc_add_deny " + permitList);
                this.lastPermitMode = permitMode;
            }
        }
        else
            if( this.lastPermitMode != null )
            {
                // With no mode now, a previous mode is cleared: an empty permit command after deny
                // mode, then an empty deny command in either case, and lastPermitMode becomes
                // null.
                if( this.lastPermitMode.equals("deny") )
                connection.sendNullTerminated("toc_add_permit");
                connection.sendNullTerminated("toc_add_deny");
                this.lastPermitMode = permitMode;
            }
    }

    /**
        Read the applet parameters, load the localized strings and build
        the login panel and the main panel.
    */
    public void init()
    {
        // Language defaults to english and names the strings file loaded below.
        if((this.language = getParameter("Language")) == null)
        this.language = "english";

        // getParameter returns null for a missing parameter, which parseInt rejects, so missing
        // and non-numeric values both fall back to 0.
        try{ this.widthDeltaAddUI = Integer.parseInt( this.getParameter("widthDeltaAddUI")); } catch( Exception e ){ this.widthDeltaAddUI=0; };
        try{ this.heightDeltaAddUI = Integer.parseInt( this.getParameter("heightDeltaAddUI")); } catch( Exception e ){ this.heightDeltaAddUI=0; };

        try{ this.widthDeltaChatUI = Integer.parseInt( this.getParameter("widthDeltaChatUI")); } catch( Exception e ){ this.widthDeltaChatUI=0; };
        try{ this.heightDeltaChatUI = Integer.parseInt( this.getParameter("heightDeltaChatUI")); } catch( Exception e ){ this.heightDeltaChatUI=0; };

        try{ this.widthDeltaEditUI = Integer.parseInt( this.getParameter("widthDeltaEditUI")); } catch( Exception e ){ this.widthDeltaEditUI=0; };
        try{ this.heightDeltaEditUI = Integer.parseInt( this.getParameter("heightDeltaEditUI")); } catch( Exception e ){ this.heightDeltaEditUI=0; };

        try{ this.widthDeltaIMUI = Integer.parseInt( this.getParameter("widthDeltaIMUI")); } catch( Exception e ){ this.widthDeltaIMUI=0; };
        try{ this.heightDeltaIMUI = Integer.parseInt( this.getParameter("heightDeltaIMUI")); } catch( Exception e ){ this.heightDeltaIMUI=0; };

        try{ this.widthDeltaInviteUI = Integer.parseInt( this.getParameter("widthDeltaInviteUI")); } catch( Exception e ){ this.widthDeltaInviteUI=0; };
        try{ this.heightDeltaInviteUI = Integer.parseInt( this.getParameter("heightDeltaInviteUI")); } catch( Exception e ){ this.heightDeltaInviteUI=0; };

        try{ this.widthDeltaMsgUI = Integer.parseInt( this.getParameter("widthDeltaMsgUI")); } catch( Exception e ){ this.widthDeltaMsgUI=0; };
        try{ this.heightDeltaMsgUI = Integer.parseInt( this.getParameter("heightDeltaMsgUI")); } catch( Exception e ){ this.heightDeltaMsgUI=0; };

        // Without a Host parameter, the server is the host that served the applet.
        if((host = getParameter("Host")) == null)
        host = getCodeBase().getHost();

        try
        {
            port = Integer.parseInt(this.getParameter("Port"));
        }
        catch( Exception e )
        {
            // getPort gives -1 when the code base URL has no explicit port; the check further down
            // turns that into 80.
            port = getCodeBase().getPort();
        }

        if((this.authHost = this.getParameter("AuthHost")) == null)
        this.authHost = "login.oscar.aol.com";

        if((this.authPort = this.getParameter("AuthPort")) == null)
        {
            // Gives a port from 1025 to 3024: Math.random() is in [0, 1), so the sum is in [1025,
            // 3025), and the cast truncates.
            this.authPort = String.valueOf((int)(Math.random() * 2000.0 + 1025.0));
        }

        String preflight = getParameter("PREFLIGHT");
        if(preflight != null)
        {
            // The characters at indexes 1 and 4 of PREFLIGHT replace the key and multiplier by
            // their char codes; a shorter string gives the fixed fallbacks.
            if(preflight.length() > 1)
            signonKey = preflight.charAt( 1 );
        else
            signonKey = 222;

            if(preflight.length() > 4)
            signonMultiplier = preflight.charAt( 4 );
        else
            signonMultiplier = 123;
        }

        debug = getParameter("Debug") != null;

        if( port <= 0 )
        port = 80;

        try
        {
            // Strings come from "<language>.strs" beside the applet; on failure the table stays
            // empty and every getString returns "".
            URL url = new URL(getCodeBase(), language + ".strs");
            InputStream stream = url.openStream();
            try
            {
                strings.load(stream);
            }
            finally
            {
                stream.close();
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        setBackground(Color.lightGray);
        buildLoginUi();
        initMainPanel();
        // Null layout: the two panels overlap, reshape places them, and only one is shown at a
        // time.
        this.setLayout(null);
        add(loginPanel);
        mainPanel.hide();
        add(mainPanel);
        reshape(0, 0, size().width, size().height);
        nameField.requestFocus();

        // Applied after the PREFLIGHT read, so the offset affects the parameter value as well as
        // the default.
        this.signonKey += 7;

        // A command URL from the page: RegisterUser belongs before sign-on, the others
        // wait for the buddy list (runPendingCallbacks).
        String command = getParameter("Command");
        if( command != null )
        {
            if( command.startsWith("aim:RegisterUser") )
            new UrlCommandParser(this, command, true);
        else
            {
                pendingCallbacks = new Vector();
                pendingCallbacks.addElement(new UrlCommandParser(this, command, false));
            }
        }
    }

    /**
        Code to handle login initialization steps with user name and password.
    */
    public void signOn(final String screenName, final String password)
    {
        // Ignored while a connection exists or the password is empty; the empty-password check
        // also keeps password.charAt(0) in sendSignOn valid.
        if( connection != null )
        return;

        if(password.length() == 0)
        return;

        // Disables help and button 204 and turns button 205 into 208, which handleEvent treats as
        // cancel; resetToLogin reverses all three.
        loginButtons.setItemEnabled(101, false);
        loginButtons.setItemEnabled(204, false);
        loginButtons.setItemValue(this, 205, 208);
        setStatus(220);

        this.screenName = normalizeName(screenName);
        this.password = password;
        // Cleared so that the CONFIG reply rebuilds them and SIGN_ON does not send a stale buddy
        // list.
        buddyGroups = null;
        permitDenyLists = null;
        setStatus(221);

        // Sets up the main connection.  Signing on occurs in the second phase
        // after the initial connection succeeds.

        connection = new FlapConnection(this, this.host, this.port);
        // On success nothing more happens here; the server's type 1 frame later reaches sendSignOn
        // through handleServerMessage.
        if( !connection.signOn() )
        {
            connection = null;
            setStatus(222);
            resetToLogin();
            return;
        }
    }

    public void closeChat(String room)
    {
        // Removes the window entry before sending toc_chat_leave; the caller disposes the window.
        this.chatRooms.remove(room);
        connection.sendNullTerminated("toc_chat_leave " + room);
    }

    public ChatLog findGroup(final String name)
    {
        // Same normalized linear search as findBuddy, but over group names; returns null when
        // absent.
        final String nName = normalizeName(name);
        for(int i = 0; i < buddyGroups.size(); ++i)
        {
            ChatLog group = (ChatLog)buddyGroups.elementAt(i);
            if(normalizeName(group.name).equals(nName))
            return(group);
        }
        return(null);
    }

    private void buildLoginUi()
    {
        this.logoImage = getImage(getCodeBase(), getString(750));
        // Calling getWidth with this as observer starts the asynchronous image load before paint
        // needs the image.
        this.logoImage.getWidth(this);

        loginPanel = new Panel();
        loginPanel.setLayout(new BorderLayout());
        loginPanel.setBackground(Color.lightGray);

        statusLabel = new Label("", Label.CENTER);
        loginPanel.add("North", statusLabel);


        Container center = new Panel();
        center.setLayout(new BorderLayout());
        loginPanel.add("Center", center);

        Panel form = new Panel();
        // Two rows by two columns: a right-aligned label beside its field, for name and for
        // password.
        form.setLayout(new GridLayout(2, 2));
        center.add("North", form);


        Label nameLabel = new Label(getString(201), Label.RIGHT);
        form.add(nameLabel);
        nameField = new TextField();
        form.add(nameField);

        Label passwordLabel = new Label(getString(202), Label.RIGHT);
        form.add(passwordLabel);
        passwordField = new TextField();
        form.add(passwordField);
        // Shows '*' instead of each typed password character.
        passwordField.setEchoCharacter('*');

        loginButtons = new ButtonBar(this, 209, 205);
        center.add("South", loginButtons);

        nameField.requestFocus();
    }

    public void setLoginFields(final String name, final String pass)
    {
        nameField.setText(name);
        passwordField.setText(pass);
    }

    public void addBuddy(final String buddy)
    {
        // Asks the server to track this buddy; buddyGroups is not changed here.
        connection.sendNullTerminated("toc_add_buddy " + normalizeName(buddy));
    }

    /**
        Dispatch a frame received from the server.  A type of -1 or a
        missing body means that the connection was lost.
    */
    public void handleServerMessage(final int type, final byte[] body)
    {
        if((type == -1) || (body == null))
        {
            // While logging in, only status 224 is shown. When connected, the state is switched
            // first so that setStatus(226) can reach the login label.
            if(state == STAT_LOGIN)
            setStatus(224);
        else
        {
            this.state = STAT_LOGIN;
            closeToolWindow();
            setStatus(226);
            repaint();
        }
        resetToLogin();
        return;
        }

        // Type 1 is the server's first frame and starts the second sign-on step.
        if( type == 1 )
        {
            sendSignOn();
            return;
        }

        // Report idle time once the user has been inactive for ten minutes.

        if((state == STAT_CONNECTED) && !this.idleWarned)
        {
            // The idle check runs on each incoming message: more than 600000 ms since the last
            // user event reports the idle time once.
            final long idleTime = System.currentTimeMillis() - lastActivityTime;
            if( idleTime > 10 * 60 * 1000 )
            {
                sendIdle( idleTime );
                this.idleWarned = true;
            }
        }

        // The deprecated hibyte constructor maps each byte to the char with the same low byte and
        // a zero high byte. The text is colon-separated, and its first field selects the handler
        // below.
        String message = new String(body, 0);
        String[] parts = split(message, ':');
        if(parts.length == 0)
        return;

        if(parts[0].equals("IM_IN"))
        {
            this.receiveClip.play();

            // IM_IN:name:flag:text. The search starts at 6, just past "IM_IN:", so it finds the
            // colon after the name; adding 3 skips ":T:" or ":F:" and keeps any colons inside the
            // text, which parts would have split.
            final int split = message.indexOf(':', 6);
            receiveIm(parts[1], parts[2].equals("T"), message.substring(split + 3 ), false );
        }
    else
            if( parts[0].equals("UPDATE_BUDDY"))
            {
                // Fields are name, online flag T/F, warning level, a field not read here, and
                // status; the list is updated in place only when the online state or status
                // changed.
                Buddy buddy = this.findBuddy(parts[1]);
                boolean lastOnline = buddy.online;
                String lastStatus = buddy.status;

                buddy.name = parts[1];
                buddy.online = parts[2].charAt(0) == 'T';
                buddy.warningLevel = parts[3];
                buddy.status = parts[5];

                if((lastOnline != buddy.online) ||
                (!lastStatus.equals(buddy.status)))
                this.refreshBuddyList( false );
            }
        else
            if(parts[0].equals("NICK"))
            {
                // Server sends the screen name as it should be displayed.
                this.screenName = parts[1];
            }
        else
            if( parts[0].equals( "SIGN_ON" ))
            {
                // Only protocol version TOC1.0 is supported.
                if(!parts[1].equals( "TOC1.0" ))
                {
            new MessageDialog(this, getString(900), getFormattedString(998, parts[1]), getFormattedString(999, "998"));
            setStatus(0);
            resetToLogin();
                }
            else
                {
                // A SIGN_ON arriving after CONFIG has loaded the groups resends the buddy list; on
                // the first sign-on, buddyGroups is still null from signOn.
                if(this.buddyGroups != null)
                    sendBuddyList();

                // A SIGN_ON ends a PAUSE, so the pause dialog is closed.
                if(pauseDialog != null)
                {
                    pauseDialog.dispose();
                    pauseDialog = null;
                }
                }
            }
        else
                if( parts[0].equals("CONFIG") )
                {
                    // Groups, permit/deny lists, the invite table and the mode all start fresh;
                    // the config text replaces them.
                    buddyGroups = new Vector();
                    this.permitDenyLists = new Vector();
                    this.chatNames = new Hashtable();
                    ChatLog permitList = new ChatLog(getString(105) );
                    ChatLog denyList = new ChatLog(getString(106) );
                    permitDenyLists.addElement(permitList);
                    permitDenyLists.addElement(denyList);
                    permitMode = null;

                    try
                    {
                        DataInputStream in = new DataInputStream(new StringBufferInputStream(message));

                        // Skip the "CONFIG:" prefix.

                        in.skip(7);
                        String line;
                        Vector curGroup = null;

                        // Each line is a one-letter tag, a separator, then data: g starts a group,
                        // b adds a buddy to the latest group, m sets the mode, and p and d fill
                        // the permit and deny lists. Lines shorter than two characters are skipped
                        // and unknown tags ignored.
                        while((line = in.readLine()) != null)
                        {
                            if(line.length() < 2)
                            continue;
                            String data = line.substring(2);

                            switch(line.charAt(0))
                            {
                            case 'g':
                            curGroup = new ChatLog(data);
                            buddyGroups.addElement(curGroup);
                            break;

                            case 'b':
                            {
                                // A name already placed in an earlier group reuses that Buddy
                                // object, so both groups share one online state.
                                Buddy buddy = findBuddy(data);
                                if(buddy == null)
                                buddy = new Buddy(data);
                                curGroup.addElement(buddy);
                            }
                            break;

                            case 'm':
                            // m 1 clears the mode, 3 selects permit and 4 deny; other digits leave
                            // the mode unchanged.
                            if(data.charAt(0) == '1')
                            this.permitMode = null;
                        else
                            if(data.charAt(0) == '3')
                            permitMode = "permit";
                        else
                            if(data.charAt(0) == '4')
                            permitMode = "deny";

                            break;

                            case 'p':
                            permitList.addElement(new Buddy(data));
                            break;

                            case 'd':
                            denyList.addElement(new Buddy(data));
                            break;

                            default:
                            }
                        }
                    }
                    catch( Exception e )
                    {
                        e.printStackTrace();
                    }

                    // With no groups configured, a default group named by string 107 holds the
                    // user's own name, so the list is never empty.
                    if( buddyGroups.size() == 0 )
                    {
                        Vector group = new ChatLog(getString(107));
                        group.addElement(new Buddy(this.screenName));
                        buddyGroups.addElement(group);
                    }

                    // Status 225 is set before state becomes STAT_CONNECTED, because setStatus
                    // only writes on the login panel. The buddy list goes to the server before the
                    // panels are swapped, and queued page commands run last, once groups exist.
                    setStatus(225);
                    repaint();
                    sendBuddyList();
                    this.state = STAT_CONNECTED;
                    loginPanel.hide();
                    reshape(0, 0, size().width, size().height);
                    this.refreshBuddyList( true );
                    mainPanel.show();
                    repaint();
                    runPendingCallbacks();
                }
        else
                    if( parts[0].equals( "ERROR" ))
                    {
                        // Builds a three-digit code from the first three characters, e.g. "901"
                        // gives 9*100 + 0*10 + 1 = 901; the same number indexes the message text
                        // in the strings file.
                        final int errtype=(parts[1].charAt(0) - '0') * 100 + (parts[1].charAt(1) - '0') * 10 + (parts[1].charAt(2) - '0');

                        if( errtype == 903 ) // Server complained that we're sending messages too fast.
                        {
                            if( this.tooFastClip == null )
                            this.tooFastClip = getAudioClip(getCodeBase(), "TooFast.au");
                            this.tooFastClip.play();
                        }
                    else

                        {
                if( this.errorClip == null )
                this.errorClip = getAudioClip(getCodeBase(), "Error.au");
                this.errorClip.play();
                        }

                        // "ERROR:" plus three digits plus ':' is 10 characters, so the rest of the
                        // line becomes the $1.. arguments; a bare code gives none.
                        final String errorArguments=(message.length() < 10) ? "" : message.substring(10);
                        // The third text is string 999 formatted with the code, the same template
                        // showHelp uses to build help URLs.
                        new MessageDialog(this, getString(900), getFormattedString(errtype, errorArguments), getFormattedString(999, parts[1]));
                    }
        else
                        if( parts[0].equals( "EVILED" ))
                        {
                            // Fields are the new warning level and the warner's name; an empty or
                            // absent name selects text 801, otherwise 802 gets both values as $1
                            // and $2.
                            if((parts.length < 3) || (parts[2].length() == 0))
                            new MessageDialog(this, getString(800), getFormattedString(801, parts[1]), getFormattedString(999, "801"));
                        else
                            new MessageDialog(this, getString(800), getFormattedString(802, parts[1] + ":" + parts[2]), getFormattedString(999, "802"));
                        }
        else
                            if( parts[0].equals("CHAT_JOIN"))
                            {


                                // CHAT_JOIN:id:name. An existing window for the id is reused;
                                // otherwise one is created and registered.
                                RoomWindow window = (RoomWindow)this.chatRooms.get(parts[1]);
                                if( window == null )
                                {
                                    window = new RoomWindow(this, parts[2], parts[1]);
                                    this.chatRooms.put(parts[1], window); // id
                                }

                                // If joinChat stored invitees for this room name, they are invited
                                // now that the room id is known.
                                String invitedName = (String)this.chatNames.get(normalizeName(parts[2]));
                                if(invitedName != null)
                                inviteToChat(parts[1], invitedName);
                            }
        else
                                if(parts[0].equals("CHAT_LEFT"))
                                {
                                    // Only rooms still tracked show the notice; the window is then
                                    // removed and closed.
                                    RoomWindow window = (RoomWindow)chatRooms.get(parts[1]);
                                    if( window != null )
                                    {
                                        new MessageDialog(this, getString(506), getFormattedString(512, window.name), null);
                                        this.chatRooms.remove(parts[1]);
                                        window.dispose();
                                    }
                                }
        else

                                    if( parts[0].equals("CHAT_IN" ))
                                    {
                                        this.receiveClip.play();

                                        // CHAT_IN:id:from:flag:text. Searching from 8 (past
                                        // "CHAT_IN:") finds the colon after the id, and the next
                                        // search the colon after the sender; adding 3 skips the
                                        // ":T:" or ":F:" whisper flag, so colons in the text
                                        // survive.
                                        final int firstSplit=message.indexOf(':', 8);
                                        final int secondSplit=message.indexOf(':', firstSplit + 1);

                                        deliverChatMessage(parts[1], parts[2], parts[3].charAt(0) == 'T', message.substring(secondSplit + 3 ));
                                    }
        else
                                        if(parts[0].equals("CHAT_UPDATE_BUDDY"))
                                        {
                                            // The window receives every field of the message and
                                            // interprets them itself.
                                            RoomWindow window = (RoomWindow)this.chatRooms.get(parts[1]);
                                            if(window != null)
                                            window.updateUsers( parts  );
                                        }
        else
                                            if( parts[0].equals("CHAT_INVITE") )
                                            {
                                                // CHAT_INVITE:room:id:sender:text. The 12 prefix
                                                // characters, two colons and the three field lengths
                                                // add up to the index of the colon after the sender.
                                                // Example: room "a", id "1", sender "b" gives 14 + 3
                                                // = 17, and that colon is at index 17.
                                                final int split=message.indexOf(':', 14 + parts[1].length() + parts[2].length() + parts[3].length());
                                                new ComposeWindow(this, parts[1], parts[2], message.substring(split + 1), parts[3]);
                                            }
        else
                                                if( parts[0].equals("GOTO_URL"))
                                                {
                                                    final int split=message.indexOf(':', 9 + parts[1].length());
                                                    showUrl(parts[1], message.substring(split + 1));
                                                }
        else

                                                    if(parts[0].equals("PAUSE"))
                                                    {
                                                        // The dialog is kept in pauseDialog so that the
                                                        // following SIGN_ON can close it.
                                                        pauseDialog = new MessageDialog(this, getString(800), getString(803), getFormattedString(999, "803"));
                                                    }
    }

    public String getSelectedBuddy()
    {
        // Buddy rows (leading space) are cut at the first '(' where status text starts, keeping
        // the indent; headers and rows without status are returned whole, and null means nothing
        // is selected.
        String selectedBuddy = buddyList.getSelectedItem();
        if( selectedBuddy == null )
        return(null);
        if(selectedBuddy.charAt(0) == ' ')
        {
            final int endName = selectedBuddy.indexOf('(');
            if(endName != -1)
            return(selectedBuddy.substring(0, endName));
        }
        return(selectedBuddy);
    }

    public void getBuddyInfo(final String user)
    {
        // A null selection or a group header (+ or -) opens an empty info window in mode 2 instead
        // of asking the server.
        if((user == null) || (user.charAt(0) == '+') || (user.charAt(0) == '-'))
            new ChatFrame(this, null, 2);
        else
            connection.sendNullTerminated("toc_get_info " + normalizeName(user));
    }

    public void resetIdleTimer()
    {
        // Records activity; if idle time had been reported, it sends an idle time of 0 and re-arms
        // the check.
        this.lastActivityTime = System.currentTimeMillis();
        if(this.idleWarned)
        {
            sendIdle(0);
            this.idleWarned = false;
        }
    }

    private void runPendingCallbacks()
    {
        // Runs each queued command once, in order, then drops the queue so later CONFIG messages
        // do not run them again.
        if(this.pendingCallbacks != null)
        {
            final int callbackCount = pendingCallbacks.size();
            if( callbackCount == 0 )
            return;
            for( int i = 0; i < callbackCount; ++i )
            ((UrlCommandParser)pendingCallbacks.elementAt(i)).execute();
            pendingCallbacks = null;
        }
    }

    private void initMainPanel()
    {
        mainPanel = new Panel();
        // The 5-pixel vertical gap separates the button bars from the list.
        mainPanel.setLayout(new BorderLayout(0, 5));
        mainPanel.setBackground(Color.lightGray);

        topButtons = new ButtonBar(this, 330, 0);
        mainPanel.add("North", topButtons);

        buddyList = new List();
        mainPanel.add("Center", buddyList);

        // Applied after init's PREFLIGHT handling, because init calls this method later.
        this.signonMultiplier -= 5;

        bottomButtons = new ButtonBar(this, 331, 0);
        mainPanel.add("South", bottomButtons);

        this.receiveClip = getAudioClip(getCodeBase(), "Receive.au");
    }

    void sendConfig()
    {
        // Serializes the local config in the form the CONFIG parser reads: g lines with group
        // names as typed, b lines with normalized buddy names, one m line, then p and d lines, all
        // inside braces. Example: group "Friends" holding "Bob" with no mode gives toc_set_config
        // {g Friends\nb bob\nm 1\n}.
        StringBuffer buf = new StringBuffer("toc_set_config {");
        for(int i = 0; i < this.buddyGroups.size(); ++i)
        {
            ChatLog group = (ChatLog)buddyGroups.elementAt(i);
            buf.append("g " + group.name + "\n");
            for(int j = 0; j < group.size(); ++j)
            {
                Buddy buddy = (Buddy)group.elementAt(j);
                buf.append("b " + normalizeName(buddy.name) + "\n");
            }
        }

        if(permitMode == null)
        buf.append("m 1\n");
        else
            if(permitMode.equals("permit"))
            buf.append("m 3\n");
        else
            buf.append("m 4\n");

        ChatLog chatLog = (ChatLog)permitDenyLists.elementAt(0);
        for(int i = 0; i < chatLog.size(); ++i)
        {
            Buddy buddy = (Buddy)chatLog.elementAt(i);
            buf.append("p " + normalizeName(buddy.name) + "\n");
        }

        chatLog = (ChatLog)permitDenyLists.elementAt(1);
        for(int i = 0; i < chatLog.size(); ++i)
        {
            Buddy buddy = (Buddy)chatLog.elementAt(i);
            buf.append("d " + normalizeName(buddy.name) + "\n");
        }

        buf.append("}");

        connection.sendNullTerminated(buf.toString());
    }

    public void sendEvil(String user, boolean anonymous)
    {
        // The warning is sent as anonymous ("anon") or with the user's name ("norm").
        connection.sendNullTerminated("toc_evil " + normalizeName(user) + " " + (anonymous ? "anon" : "norm"));
    }

    public void joinChat(int serverRoomId, String name, String invitedList)
    {
        // The room name is quoted for the server; the invite list is stored under the normalized
        // name, which the CHAT_JOIN handler looks up to send the invites.
        connection.sendNullTerminated("toc_chat_join " + serverRoomId + " " + quote(name));
        if(invitedList != null)
        {
            this.chatNames.put(normalizeName(name), invitedList);
        }
    }

    /**
        Turn simple user text into the a form that will work on the server.
        This removes all special characters and capitalization differences.
    */
    public static String normalizeName(final String theName)
    {
        // null passes through. Only letters and digits are kept, lowercased: "Bob Smith 2" becomes
        // "bobsmith2" and "  Bob" becomes "bob".
        if( theName == null )
        return( theName );
        int len=theName.length();
        StringBuffer buf=new StringBuffer(len);
        for(int i = 0; i < len; ++i)
        {
            final char ch = theName.charAt(i);
            if(Character.isLetterOrDigit(ch))
            buf.append(Character.toLowerCase(ch));
        }
        return(buf.toString());
    }

    private void receiveIm(final String user, boolean auto, String message, boolean out)
    {
        // Windows are keyed by normalized name, so "Bob" and "bob" share one; a new one opens in
        // mode 1 and is registered.
        ChatFrame window = (ChatFrame)imWindows.get(normalizeName(user));

        // Open an IM window for this user if none exists yet.
        if(window == null)
        {
            window = new ChatFrame(this, user, 1);
            imWindows.put(normalizeName(user), window);
        }

        // Outgoing messages (out) are shown under the user's own screen name, incoming ones under
        // the sender's.
        if(out)
        window.appendMessage(this.screenName, auto, message, out);
        else
        window.appendMessage(user, auto, message, out);
    }

    public void showUrl(final String windowTarget, String url)
    {
        try
        {
            URL finalUrl;
            // Absolute http URLs are used as they are. Anything else is a path on the code base's
            // host, given a leading '/' if missing and addressed by the host's resolved IP address
            // and the code base port; failures are only printed.
            if( url.startsWith( "http://" ))
            finalUrl=new URL(url);
        else
            {
                if( url.charAt( 0 ) != '/' )
                url = "/" + url;
                finalUrl = new URL( "http", InetAddress.getByName( getCodeBase().getHost()).getHostAddress(),  getCodeBase().getPort(), url );
            }

            getAppletContext().showDocument(finalUrl, windowTarget);
        }

        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    public void sendSignOn()
    {
        // Key used to roast the password
        final int[] roast = new int[]{0, 0, 0, 0, 0, 0, 0};

        // Runs when the server's first frame arrives, after signOn has stored the name and
        // password.
        setStatus(223);

        try
        {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(data);
            // First frame, sent as FLAP type 1: the int 1, a short 1, the name length as a short,
            // then the name; writeBytes keeps only the low byte of each char.
            out.writeInt( 1 );
            out.writeShort( 0x0001 );
            out.writeShort( this.screenName.length());
            out.writeBytes( this.screenName );
            connection.sendFlap( 1, data.toByteArray() );

            String hashedPassword = "0x";
            // Each password char is XORed with the roast entry at i mod 7 and written as two hex
            // digits, with a leading 0 for values below 16 (10 gives "0a"); the result starts with
            // "0x".
            for(int i = 0; i < this.password.length(); ++i)
            {
                int hash = this.password.charAt( i ) ^ roast[i % roast.length];
                if(hash < 16)
                hashedPassword += "0";

                hashedPassword += Integer.toHexString(hash);
            }


            // Product of the key, the multiplier and the char codes of the first password
            // character and the first normalized screen-name character; int arithmetic wraps on
            // overflow.
            int signKeyResult = (this.signonKey * this.signonMultiplier * this.password.charAt(0) * normalizeName(this.screenName).charAt(0));

            // One command carries the auth host and port, the normalized name, the encoded
            // password, the language, a quoted client identifier and the computed number.
            connection.sendNullTerminated("toc_signon " + this.authHost + " " + this.authPort + " " + normalizeName(this.screenName) + " " + hashedPassword + " " + this.language + " " + quote("TIC:$Revision: 1.97 $") + " " + signKeyResult);

            this.password = null; // for security
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        // Runs even when the try failed, starting the idle clock and marking the session signed
        // on.
        resetIdleTimer();
        this.signedOn = true;
    }

    /**
     * Same expansion as getFormattedString, but with a template supplied by the caller instead of
     * one from the strings file; showHelp uses it with the HelpFilesURL parameter.
     */
    public String expandTemplate(final String fmt, final String arguments)
    {
        int fLen = fmt.length();
        String[] args = split(arguments, ':');
        StringBuffer buf = new StringBuffer(fLen + arguments.length() * 2);

        for(int i = 0; i < fLen; ++i)
        {
            final char ch = fmt.charAt(i);
            if( ch == '$' )
            {
                ++i;
                switch(fmt.charAt(i))
                {
                default:
                break;// for completeness

                case '$': // Includes a dollar sign
                buf.append('$');
                break;

                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                {
                    final int dig = fmt.charAt(i) - '1';
                    if( dig < args.length )
                    buf.append(args[dig]);
                }
                break;

                case 'L':
                buf.append( this.language );
                break;

                case 'l':
                buf.append( this.screenName );
                break;

                case 'h':
                buf.append( this.host );
                break;

                case 'p':
                buf.append( this.port );
                break;
                }
            }
            else
                buf.append(ch);
        }
        return(buf.toString());
    }

    public void showHelp(String page)
    {
        // With HelpFilesURL set, the page becomes its $1; otherwise string 999 formatted with the
        // page gives the URL. Either way it opens in the window named by string 113.
        final String topLevelUrl=getParameter("HelpFilesURL");
        if(topLevelUrl == null)
        showUrl(getString(113), getFormattedString(999, page));
        else
        showUrl(getString(113), expandTemplate(topLevelUrl, page));
    }

    public void setInputText(String buddy, String text)
    {
        // Opens a new ChatFrame in mode 0 on each call and prefills its input.
        ChatFrame frame = new ChatFrame(this, buddy.trim(), 0);
        frame.setInputText(text);
    }

    /**
        Print the bytes as hexadecimal followed by their printable characters.
    */
    static public void dumpBytes(final byte[] theChars)
    {
        StringBuffer letters = new StringBuffer(70);

        for( int offset = 0; offset < theChars.length; ++offset )
        {
            // Masking to 0..255 keeps negative bytes as two hex digits.
            final char ch = (char)(0xff & theChars[offset]);

            if( ch < 16 )
            System.out.print( "0" );
            System.out.print( Integer.toHexString( ch ));
            // Control characters and anything above 'z', including {, |, } and ~, appear as '.'.
            if((ch < ' ') || (ch > 'z'))
            {
                letters.append('.');
            }
            else
            {
                letters.append(ch);
            }
            letters.append(' ');

            // Every 35 bytes the hex line ends and the matching character line follows, so 70
            // bytes give two full pairs of lines.
            if( offset % 35 == 34 )
            {
                System.out.println();
                System.out.println( letters.toString() );
                System.out.flush();
                letters.setLength(0);
            }
        }

        // Prints the character line for a final partial row.
        if( letters.length() > 0 )
        {
            System.out.println();
            System.out.println( letters.toString() );
        }

        System.out.println();
        System.out.flush();
    }

    /**
        Split a string at a particular character.  The resulting
        array does not include the split character.
        Inputs:
            str - String to split
            split - Character along which to split
        Returns:
            an array of string primitive types representing the
            sub strings.
    */
    static public String[] split(final String str, final char split)
    {
        final Vector retval = new Vector();
        final int strLen = str.length();

        int endPos, startPos = 0;

        // Empty pieces between adjacent separators are kept, but a trailing separator adds nothing
        // and an empty string gives an empty array: "a::b" gives a, "", b, while "a:" gives only
        // a.
        while( startPos < strLen )
        {
            endPos = str.indexOf(split, startPos);

            if( endPos == -1 )
            endPos = strLen;

            retval.addElement( str.substring( startPos, endPos ));
            startPos = endPos + 1;
        }

        final String[] result = new String[ retval.size() ];
        retval.copyInto( result );

        return( result );
    }

    public void reshape(int a, int b, int w, int h)
    {
        // init sets a null layout, so placement happens here: the login panel sits 160 pixels down
        // under the logo, and the main panel fills the applet with a 5-pixel margin. A 200x400
        // applet gives a 190x230 login panel and a 190x390 main panel.
        if(loginPanel != null)
        loginPanel.reshape(5, 160, w - 10, h - 170);

        if(mainPanel != null)
        mainPanel.reshape(5, 5, w - 10, h - 10);

        super.reshape(a, b, w, h);
        repaint();
    }

    public void sendIm(final String to, String text, boolean auto)
    {
        // The message is echoed into the local IM window before sending, so the window exists from
        // the first message; " auto" marks an automatic message.
        receiveIm(to, false, text, true);
        String autoFlag = "";
        if(auto)
        autoFlag = " auto";
        connection.sendNullTerminated("toc_send_im " + normalizeName(to) + " " + quote(text) + autoFlag);
    }

    /**
        Quote a user specified string as expected by TOC.
        Backslashes, quotes, brackets, braces, parentheses and dollar
        signs are escaped.
    */
    public static String quote(String str)
    {
        // Example: a"b$ becomes "a\"b\$" with surrounding quotes; the buffer reserves ten extra
        // characters for the quotes and escapes.
        final int len = str.length();
        StringBuffer retval = new StringBuffer(len + 10);

        retval.append('"');
        for(int i = 0; i < len; ++i)
        {
            char ch = str.charAt(i);
            if((ch == '\\') || (ch == '"') || (ch == '{') || (ch == '}') || (ch == '(') || (ch == ')') || (ch == '[') || (ch == ']') || (ch == '$'))
            retval.append('\\');
            retval.append(ch);
        }
        retval.append('"');
        return(retval.toString());
    }

    /**
        Draws the logo while in the login state and a border around
        the applet.
    */
    public void paint(final Graphics g)
    {
        // The logo is drawn only on the login screen, centered horizontally 5 pixels from the top.
        if( this.state == STAT_LOGIN )
        {
            if(this.logoImage != null)
            {
                final int logoWidth=this.logoImage.getWidth(this);
                g.drawImage(this.logoImage, (size().width - logoWidth) / 2, 5, this);
            }
        }

        final Dimension d = this.size();

        // Draws a one-pixel border just inside the applet bounds.
        g.drawRect(0,0, d.width - 1, d.height - 1 );
    }

    static public void centerFrame(Frame f)
    {
        // Moves the frame so that its current size is centered on the screen.
        Dimension screen = f.getToolkit().getScreenSize();
        f.move((screen.width - f.size().width) / 2, (screen.height - f.size().height) / 2);
    }

    private void deliverChatMessage(final String roomId, String from, boolean isWhisper, final String message)
    {
        // Messages for rooms not in chatRooms are logged to the console and dropped.
        final RoomWindow room = (RoomWindow)this.chatRooms.get(roomId);

        if(room == null)
        {
            System.out.println("Not in chat room with id " + roomId);
            return;
        }

        room.showMessage(from, isWhisper, message);
    }

    /**
        Rebuild the buddy list, or with forceFullRefresh false update it in
        place.  Only buddies that are online are shown; collapsed groups
        show only their header.  Status text is aligned by padding the
        name with spaces.
    */
    public void refreshBuddyList(final boolean forceFullRefresh)
    {
        // A full refresh starts from an empty list. An incremental one walks the existing rows
        // with buddyPos, assuming an earlier pass built them in the same group order and collapse
        // state.
        if( forceFullRefresh && (this.buddyList.countItems() != 0))
        this.buddyList.clear();

        int buddyPos = 0;
        FontMetrics fm = this.buddyList.getFontMetrics(buddyList.getFont());

        for(int i = 0; i < this.buddyGroups.size(); ++i)
        {
            ChatLog curGroup = (ChatLog)buddyGroups.elementAt(i);

            // Steps past this group's header row.
            ++buddyPos;

            if( curGroup.collapsed )
            {
                if( forceFullRefresh )
                this.buddyList.addItem( "+  " + curGroup.name);
                continue;
            }

            if( forceFullRefresh )
            this.buddyList.addItem( "-  " + curGroup.name);

            for(int j = 0; j < curGroup.size(); ++j)
            {
                boolean found = false;
                int itemPos = -1;

                Buddy buddy = (Buddy)curGroup.elementAt(j);

                // Compares the row at buddyPos with this buddy. A matching online buddy without
                // status, whose row has no '(', is left alone; any other matching online buddy has
                // its row replaced in place; a matching offline buddy's row is deleted without
                // advancing. An unmatched online buddy gets a new row inserted here, and an
                // unmatched offline buddy has no row and is skipped.
                if((!forceFullRefresh) && (buddyPos < buddyList.countItems()))
                {
                    String strippedBuddyName;
                    String item = this.buddyList.getItem(buddyPos).trim();
                    int buddyNameEnd = item.indexOf('(');

                    if(buddyNameEnd == -1)
                    strippedBuddyName = normalizeName(item);
                else
                    strippedBuddyName = normalizeName(item.substring(0, buddyNameEnd));

                    if(strippedBuddyName.equals(normalizeName(buddy.name)))
                    {
                        if(buddy.online)
                        {
                            if((buddyNameEnd == -1) && buddy.status.equals("0"))
                            {
                                ++buddyPos;
                                continue;
                            }
                            else
                            {
                                itemPos = buddyPos;
                                found = true;
                            }
                        }
                        else
                        {
                            this.buddyList.delItem(buddyPos);
                            continue;
                        }
                    }
                else
                    if( buddy.online )
                    itemPos = buddyPos;
                    else
                    continue;

                    // Advances past the matched row, or past the row that the insertion below
                    // pushes down.
                    ++buddyPos;
                }

                // itemPos stays -1 on a full refresh or past the end of the list, and addItem with
                // -1 appends.
                if( buddy.online ) // only show logged in users
                {
                    if( buddy.status.equals("0" ))
                    {
                        String curText = "      " + buddy.name;
                        if( !found )
                        this.buddyList.addItem(curText, itemPos);
                        else if(!this.buddyList.getItem(itemPos).equals(curText))
                        this.buddyList.replaceItem(curText, itemPos);
                    }
                else
                        {
                    StringBuffer text = new StringBuffer( "      " );
                    text.append( buddy.name );

                    // Pads with spaces until the text is at least 120 pixels wide, so status text
                    // starts near the same x position; longer names get no padding.
                    while((fm.stringWidth(text.toString())) < (15 * 8))
                    text.append(' ');

                    // The status value is shown through template 310 as its $1.
                    text.append( getFormattedString( 310, buddy.status ));

                    String curText = text.toString();
                    if( !found ) // row not already in list
                    this.buddyList.addItem(curText, itemPos);
                    else if(!this.buddyList.getItem(itemPos).equals(curText))
                    this.buddyList.replaceItem(text.toString(), itemPos);
                        }
                }
            }
        }
    }
}
