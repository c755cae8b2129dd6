/*
 * Checks the rules beneath the jobs: text helpers, in-place buddy-list refresh, Setup deletions,
 * permit/deny sync, FLAP framing, length limits, URL commands and ChatPanel markup. Some tests
 * sign on to the per-test TocServer. Others attach a FlapConnection to a bare local ServerSocket,
 * then read commands with next or write raw frames built by frame. Dialogs expected along the way
 * are awaited and disposed through dialog, so a later lookup with the same text cannot match a
 * stale window.
 */
import static org.junit.Assert.*;

import java.awt.*;
import java.io.*;
import java.net.*;
import java.util.*;
import org.junit.*;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends Host.WithServer {
    /**
     * Waits for the dialog and disposes it, so that a later search for similar text finds a new
     * window and not this one.
     */
    static void dialog(String text) {
        Host.window(MessageDialog.class, text).dispose();
    }

    /**
     * Builds a FLAP frame: '*', the channel, a sequence fixed at 1, and a two-byte length whose
     * high byte is 0, so it only frames texts of at most 255 bytes; "NICK:Zed" gives length 8 and
     * 14 bytes in all.
     */
    static byte[] frame(int channel, String text) {
        byte[] data = text.getBytes();
        byte[] frame = {'*', (byte) channel, 0, 1, 0, (byte) data.length};
        byte[] all = Arrays.copyOf(frame, 6 + data.length);
        System.arraycopy(data, 0, all, 6, data.length);
        return all;
    }

    @Test
    public void textRules_normalizeQuoteSplitAndFormat() {
        // Normalizing drops spaces and punctuation and lowercases, but keeps digits: " Bob
        // Jones-2!" becomes "bobjones2".
        assertEquals("bobjones2", TIC.normalizeName(" Bob Jones-2!"));
        assertNull(TIC.normalizeName(null));
        // quote puts a backslash before each backslash, double quote, brace, parenthesis, bracket
        // and dollar sign, leaves spaces alone, and wraps the result in double quotes.
        assertEquals("\"a\\\\b\\\"c\\{d\\}\\(e\\)\\[f\\]\\$g h\"", TIC.quote("a\\b\"c{d}(e)[f]$g h"));
        // split keeps empty fields between separators but drops a trailing empty one, and an empty
        // string yields no fields.
        assertArrayEquals(new String[] {"A", "", "b"}, TIC.split("A::b:", ':'));
        assertArrayEquals(new String[0], TIC.split("", ':'));
        // The Host and Port parameters fill string 221, and screenName fills string 223.
        Host h = Host.applet("Host", "example.invalid", "Port", "5190");
        h.tic.screenName = "Zed";
        assertEquals("Connecting to example.invalid port 5190...", h.tic.getString(221));
        assertEquals("Signing on as Zed...", h.tic.getString(223));
        assertEquals("You were warned by Bob. Your warning level is now 10%.", h.tic.getFormattedString(802, "10:Bob"));
        // Without an argument, the level placeholder expands to nothing, leaving "now %.".
        assertEquals("You were warned anonymously. Your warning level is now %.", h.tic.getString(801));
        assertEquals("", h.tic.getString(12345));
        // Tracing the template: "$$" gives "$", "$L" gives "english", "/" stays, "$1" gives "x",
        // "$9" gives nothing, and ".html" stays, so the result is "$english/x.html".
        assertEquals("$english/x.html", h.tic.expandTemplate("$$$L/$1$9.html", "x"));
    }

    @Test
    public void signOn_refusesEmptyPasswordsWrongPasswordsMissingServersAndCancels() throws Exception {
        Host h = Host.applet();
        // An empty password is refused before any connection is made.
        h.login("Alice", "");
        assertNull(Host.get(h.tic, "connection"));
        h.login("Alice", "wrong");
        dialog("Wrong screen name or password.");
        // A wrong password shows its dialog, then the connection is dropped and the status
        // updated.
        Host.await(() -> h.status().equals("The connection was lost.") && Host.get(h.tic, "connection") == null);
        int closed;
        // Closing the ServerSocket frees a port that nothing listens on, so connecting to it is
        // refused.
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        Host none = Host.applet("Port", "" + closed);
        none.login("Alice", "alice1");
        assertEquals("Can't connect to localhost port " + closed + ".", none.status());
        // This socket is never accepted or answered, so sign-on stays pending and the bar offers
        // Cancel, which 208 presses to drop the attempt.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Host c = Host.applet("Host", "127.0.0.1", "Port", "" + silent.getLocalPort());
            c.login("Alice", "alice1");
            assertEquals("[New User, Help, Cancel]", JobsTest.bar(c.tic));
            Host.press(c.tic, 208);
            assertEquals("[New User, Help, Sign On]", JobsTest.bar(c.tic));
            assertNull(Host.get(c.tic, "connection"));
        }
    }

    @Test
    public void buddyList_updatesInPlaceAsAFullRefreshWould() {
        Host h = Host.applet();
        Buddy ann = new Buddy("Ann"), ben = new Buddy("Ben"), cy = new Buddy("Cy");
        ChatLog one = new ChatLog("One"), two = new ChatLog("Two");
        one.addElement(ann);
        one.addElement(ben);
        two.addElement(cy);
        h.tic.buddyGroups = new Vector<>(Arrays.asList(one, two));
        h.tic.refreshBuddyList(true);
        // Each change is applied in turn, then refreshBuddyList(false) updates rows in place, and
        // the result must match a full rebuild from refreshBuddyList(true).
        Runnable[] changes = {
            () -> ben.online = true, () -> cy.online = true, () -> ann.online = true, () -> ben.status = "7",
            () -> ann.online = false, () -> ben.status = "0", () -> cy.status = "3", () -> cy.online = false};
        for (int i = 0; i < changes.length; i++) {
            // Before change 6, group One is collapsed, so the remaining changes also exercise
            // updates to hidden members.
            if (i == 6) {
                one.collapsed = true;
                h.tic.refreshBuddyList(true);
            }
            changes[i].run();
            h.tic.refreshBuddyList(false);
            java.util.List<String> inPlace = h.rows();
            // After change 3 the rows are the One header, Ann, Ben, Two and Cy, so Ben sits at
            // index 2 and a status of "7" reads as idle 7 minutes.
            if (i == 3) assertTrue(inPlace.get(2).startsWith("      Ben ") && inPlace.get(2).endsWith("(idle 7 min)"));
            h.tic.refreshBuddyList(true);
            assertEquals("after change " + i, h.rows(), inPlace);
        }
        assertEquals(Arrays.asList("+  One", "-  Two"), h.rows());
    }

    @Test
    public void setup_deleteWalksTheRowsToTheirGroupAndMember() {
        Host h = Host.signOn("Alice", "alice1");
        Host.await(() -> h.rows().size() == 2);
        ChatLog a = new ChatLog("A"), b = new ChatLog("B"), permit = new ChatLog("Permit"), deny = new ChatLog("Deny");
        a.addBuddy("Ann");
        a.addBuddy("Al");
        b.addBuddy("Ben");
        permit.addBuddy("Pat");
        deny.addBuddy("Dan");
        deny.addBuddy("Dee");
        h.tic.buddyGroups = new Vector<>(Arrays.asList(a, b));
        h.tic.permitDenyLists = new Vector<>(Arrays.asList(permit, deny));
        Host.press(h.tic, 302);
        BuddyPermitFrame f = Host.window(BuddyPermitFrame.class, "Setup");
        java.awt.List rows = Host.all(f, java.awt.List.class).get(0);
        // The Setup rows are A, Ann, Al, B and Ben, so index 2 deletes Al; next Ben at index 3
        // goes, then group A at index 0 goes with its member.
        rows.select(2);
        Host.press(f, 456);
        assertEquals(Arrays.asList("A", "    Ann", "B", "    Ben"), Arrays.asList(rows.getItems()));
        rows.select(3);
        Host.press(f, 456);
        rows.select(0);
        Host.press(f, 456);
        assertEquals(Arrays.asList("B"), Arrays.asList(rows.getItems()));
        for (Checkbox box : Host.all(f, Checkbox.class))
            if (box.getLabel().equals("Permit/Deny")) {
                box.setState(true);
                Host.choose(f, box);
            }
        java.awt.List lists = Host.all(f, java.awt.List.class).get(1);
        // The permit/deny rows are Permit, Pat, Deny, Dan and Dee: index 4 deletes Dee, but
        // deleting the Deny header at index 2 leaves both lists in place.
        lists.select(4);
        Host.press(f, 456);
        lists.select(2);
        Host.press(f, 456);
        assertEquals(Arrays.asList("Permit", "    Pat", "Deny", "    Dan"), Arrays.asList(lists.getItems()));
    }

    @Test
    public void syncPermitLists_resetsTheServerListsOnEachModeChange() throws Exception {
        Host h = Host.applet();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // A FlapConnection to a local socket captures what syncPermitLists sends, without a
            // TOC server on the other end.
            Host.set(h.tic, "connection", new FlapConnection(h.tic, "127.0.0.1", server.getLocalPort()));
            DataInputStream in = new DataInputStream(server.accept().getInputStream());
            Buddy ann = new Buddy("Ann");
            ann.online = true;
            ChatLog group = new ChatLog("G"), permit = new ChatLog("Permit"), deny = new ChatLog("Deny");
            group.addElement(ann);
            group.addBuddy("Ben");
            permit.addBuddy("Pat");
            deny.addBuddy("Dan");
            h.tic.buddyGroups = new Vector<>(Arrays.asList(group));
            h.tic.permitDenyLists = new Vector<>(Arrays.asList(permit, deny));
            String[] modes = {"permit", "permit", "deny", "deny", null, null};
            // Each entry is the commands sent for that mode, joined with "|"; a null mode sends
            // both add commands with no names, and a repeated null mode sends nothing.
            String[] sent = {"toc_add_permit  pat|", "toc_add_deny  ann ben|toc_add_permit  pat|", "toc_add_deny  dan|",
                "toc_add_permit |toc_add_deny  dan|", "toc_add_permit|toc_add_deny|", ""};
            for (int i = 0; i < modes.length; i++) {
                h.tic.permitMode = modes[i];
                h.tic.syncPermitLists();
                // addBuddy("end") sends a marker command, so reading for each mode stops there.
                h.tic.addBuddy("end");
                StringBuilder commands = new StringBuilder();
                for (String c; !(c = next(in)).equals("toc_add_buddy end"); ) commands.append(c).append('|');
                assertEquals(sent[i], commands.toString());
            }
            // The sync leaves the buddy that was online marked offline.
            assertFalse(ann.online);
        } finally {
            // Clearing the injected connection matters because Host.stopAll waits for every
            // applet's connection to become null, and closing the server's sessions never reaches
            // this socket.
            Host.set(h.tic, "connection", null);
        }
    }

    /**
     * Reads one frame: the marker, channel, sequence and length, then a payload that must end in a
     * zero byte, which is dropped from the returned text.
     */
    static String next(DataInputStream in) throws IOException {
        assertEquals('*', in.readByte());
        in.readByte();
        in.readUnsignedShort();
        byte[] data = new byte[in.readUnsignedShort()];
        in.readFully(data);
        assertEquals(0, data[data.length - 1]);
        return new String(data, 0, data.length - 1, "ISO-8859-1");
    }

    @Test
    public void flap_framesWrapsTheSequenceSkipsKeepAlivesAndDropsOnABadMarker() throws Exception {
        Host h = Host.applet();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            FlapConnection c = new FlapConnection(h.tic, "127.0.0.1", server.getLocalPort());
            Socket peer = server.accept();
            DataInputStream in = new DataInputStream(peer.getInputStream());
            OutputStream out = peer.getOutputStream();
            assertTrue(c.signOn());
            byte[] got = new byte[26];
            Host.set(c, "sequence", 65535);
            // The sequence starts at 65535: "ab" goes out as a 9-byte channel-2 frame at 65535,
            // and the sequence then wraps to 0 for the 7-byte channel-1 frame, giving 26 bytes
            // after the 10-byte "FLAPON\r\n\r\n".
            c.sendNullTerminated("ab");
            c.sendFlap(1, new byte[] {7});
            in.readFully(got);
            assertEquals("FLAPON\r\n\r\n*\2\377\377\0\3ab\0*\1\0\0\0\1\7", new String(got, "ISO-8859-1"));
            out.write(frame(2, "NICK:Zed"));
            // A channel-5 frame is skipped, so "NICK:Bad" never changes the name.
            out.write(frame(5, "NICK:Bad"));
            out.write(frame(2, "ERROR:901:x"));
            // Frames are handled in order, so once the error's dialog appears, the earlier NICK
            // has been applied.
            dialog("x is not available.");
            assertEquals("Zed", h.tic.screenName);
            // A byte other than '*' where a frame should begin ends the connection.
            out.write('X');
            Host.await(() -> h.status().equals("The connection was lost."));
        }
    }

    @Test
    public void lengthChecks_refuseEmptyShortAndLongTexts() {
        Host h = Host.signOn("Alice", "alice1");
        h.tic.openImWindow("Nobody");
        ChatFrame im = Host.window(ChatFrame.class, "Send Instant Message");
        TextField input = Host.all(im, TextField.class).get(1);
        input.setText("   ");
        // Blank text is refused, 951 characters are refused as too long, and 950 are sent, closing
        // the window with the not-available reply for the normalized name.
        Host.press(im, 110);
        dialog("Please type a message first.");
        input.setText("x".repeat(951));
        Host.press(im, 110);
        dialog("too long");
        assertTrue(im.isDisplayable());
        input.setText("x".repeat(950));
        Host.press(im, 110);
        dialog("nobody is not available.");
        assertFalse(im.isDisplayable());
        Host.press(h.tic, 304);
        ComposeWindow form = Host.window(ComposeWindow.class, "Invite to Chat");
        TextField message = Host.all(form, TextField.class).get(0), room = Host.all(form, TextField.class).get(1);
        // Each row is a room name, a message, and text from the expected dialog: rooms need 4 to
        // 50 characters, and messages need at least 4 and at most 950.
        String[][] refused = {{"abc", "hiya", "at least 4"}, {"x".repeat(51), "hiya", "at most 50"},
            {"abcd", "abc", "message must be at least 4"}, {"abcd", "x".repeat(951), "too long"}};
        for (String[] r : refused) {
            room.setText(r[0]);
            message.setText(r[1]);
            Host.press(form, 110);
            dialog(r[2]);
        }
        message.setText("hiya");
        Host.press(form, 110);
        RoomWindow chat = Host.window(RoomWindow.class, "Chat: abcd");
        // An empty room message is refused, as is one of 951 characters.
        Host.press(chat, 110);
        dialog("Please type a message first.");
        Host.all(chat, TextField.class).get(0).setText("x".repeat(951));
        Host.press(chat, 110);
        dialog("too long");
    }

    @Test
    public void addBuddy_refusesAnEmptyNameOrGroupAndAddsAKnownBuddyOnce() {
        Host h = Host.signOn("Alice", "alice1");
        Host.await(() -> h.rows().size() == 2);
        Host.press(h.tic, 301);
        AddBuddyDialog d = Host.window(AddBuddyDialog.class, "Add Buddy");
        java.util.List<TextField> fields = Host.all(d, TextField.class);
        // A name of only a space counts as empty.
        fields.get(1).setText(" ");
        Host.press(d, 404);
        dialog("Please type a screen name.");
        fields.get(0).setText("");
        fields.get(1).setText("Zed");
        Host.press(d, 404);
        dialog("Please type a group name.");
        fields.get(0).setText("Buddies");
        // "ALICE" normalizes to a buddy already in the group, so the dialog closes and the group
        // keeps its single member.
        fields.get(1).setText("ALICE");
        Host.press(d, 404);
        assertFalse(d.isDisplayable());
        assertEquals(1, ((ChatLog) h.tic.buddyGroups.elementAt(0)).size());
    }

    @Test
    public void urlCommands_needTheAimPrefixAndMatchParametersInAnyCase() {
        Host h = Host.applet();
        // Without the "aim:" prefix, the command does nothing.
        new UrlCommandParser(h.tic, "GoIM?screenname=Zed", true);
        // Parameter names match in any case, and signonnow=false fills the login fields without
        // connecting.
        new UrlCommandParser(h.tic, "aim:RegisterUser?ScreenName=Bob+Jones&PASSWORD=bob1&signonnow=false", true);
        java.util.List<TextField> login = Host.all(h.tic, TextField.class);
        assertEquals("Bob Jones", login.get(0).getText());
        assertEquals("bob1", login.get(1).getText());
        assertNull(Host.get(h.tic, "connection"));
        assertFalse(Host.isOpen(ChatFrame.class, "Send Instant Message"));
        // GoIM without a message opens the window with an empty text field.
        new UrlCommandParser(h.tic, "aim:GoIM?screenname=Zed", true);
        java.util.List<TextField> im = Host.all(Host.window(ChatFrame.class, "Send Instant Message"), TextField.class);
        assertEquals("Zed", im.get(0).getText());
        assertEquals("", im.get(1).getText());
        // RegisterUser without signonnow also fills the fields without connecting.
        Host r = Host.applet("Command", "aim:RegisterUser?screenname=Carol&password=carol1");
        assertEquals("Carol", Host.all(r.tic, TextField.class).get(0).getText());
        assertNull(Host.get(r.tic, "connection"));
    }

    @Test
    public void chatPanel_turnsMarkupIntoItemsAndWrapsAndScrolls() throws Exception {
        Host h = Host.applet();
        ChatPanel p = new ChatPanel(h.tic);
        p.appendText("<B>b</B><i>i</i><u>u</u><blue_>c<red_>d<black_>\ne<br><unknown>1 > 0");
        p.appendText("<A HREF=\"http://x/\">go</A>");
        // Recognized tags become number items and words become strings with a trailing space,
        // while an unrecognized tag stays as text split at its angle brackets.
        assertEquals("[0, b , 1, 3, i , 4, 5, u , 6, 7, c , 8, d , 9, e , 2, <, unknown , >, 1 , >,  , 0 , 2, "
            + "<a HREF=\"http://x/\">, go , 10, 2]", Host.get(p, "items").toString());
        ChatPanel q = new ChatPanel(h.tic);
        q.appendText("see <a href=x");
        q.appendText("size <font x");
        q.appendText("<font>x</font> a>b");
        // An unfinished tag at the end of a call stays as text, and "a>b" splits around the
        // bracket.
        assertEquals("[see , <, a , href=x , 2, size , <font , x , 2, x , a , >, b , 2]", Host.get(q, "items").toString());
        // A ">" that follows a tag is kept, while one standing in text becomes "</rang>".
        assertEquals("<BODY>1</rang>0", TextUtils.parseSpecialChars("<BODY>1>0"));
        Frame f = new Frame();
        f.add(p);
        f.setSize(200, 200);
        f.setVisible(true);
        // Painting once on the event thread gives the panel a size and line height, before
        // appended lines are counted into pages.
        EventQueue.invokeAndWait(() -> p.paint(p.getGraphics()));
        for (int i = 0; i < 28; i++) p.appendText("line");
        assertEquals(31, Host.get(p, "lastPage"));
        p.appendText("word ".repeat(100));
        int lines = (Integer) Host.get(p, "lastPage");
        assertTrue(lines > 32);
        Scrollbar bar = Host.all(p, Scrollbar.class).get(0);
        // The scrollbar's maximum follows lastPage, and its value is lastPage minus the lines that
        // fit, so the view is scrolled to the bottom.
        assertEquals(lines, bar.getMaximum());
        assertEquals(lines - p.size().height / (Integer) Host.get(p, "lineHeight"), bar.getValue());
    }
}
