/*
 * End-to-end tests that drive the TIC applet through Host against the per-test TocServer. Each
 * test builds one or more applets in frames and signs them on. It then posts AWT 1.0 Events or
 * presses ButtonBar values and waits for the windows, list rows or shown documents that follow.
 * Replies arrive on other threads, so any assertion that depends on the server goes through
 * Host.await rather than being checked at once. The shared helpers build on one another: invite
 * starts from buddies, and bar reads whichever panel a test is on.
 */
import static org.junit.Assert.*;

import java.awt.*;
import java.util.*;
import org.junit.*;

/** One test a job of ../shared/JOBS.md, through the applet as javaws joins it, against the stand-in. */
public class JobsTest extends Host.WithServer {
    /**
     * Reads the labels field of the first ButtonBar found under the container, so a test can
     * compare the offered buttons as one string such as "[New User, Help, Sign On]".
     */
    static String bar(Container c) {
        return Arrays.toString((String[]) Host.get(Host.all(c, ButtonBar.class).get(0), "labels"));
    }

    /** Alice and Bob, each with the other on the buddy list and signed on. */
    static Host[] buddies() {
        // Configs are keyed by normalized name, so Bob's entry is stored as "bobjones" even though
        // he signs on as "Bob Jones"; each seeded line starts with "g" or "b" followed by a name.
        Host.server.configs.put("alice", "g Friends\nb Bob Jones\n");
        Host.server.configs.put("bobjones", "g Friends\nb Alice\n");
        Host alice = Host.signOn("alice", "alice1"), bob = Host.signOn("Bob Jones", "bob1");
        // Bob signs on second, so Alice only sees him once the server reports his arrival; the
        // test proceeds only after both lists show the other user as an indented six-space row.
        Host.await(() -> alice.rows().contains("      Bob Jones") && bob.rows().contains("      Alice"));
        return new Host[] {alice, bob};
    }

    @Test
    public void start_showsTheLoginPanelFromTheStringsFile() {
        // With no parameters and no login, the applet has never connected, so the login panel is
        // what it shows.
        Host h = Host.applet();
        // Host.text joins label texts with newlines, so the two adjacent labels read as "Screen
        // Name:\nPassword:".
        assertTrue(Host.text(h.tic).contains("Screen Name:\nPassword:"));
        assertEquals("[New User, Help, Sign On]", bar(h.tic));
    }

    @Test
    public void signOn_replacesTheLoginPanelWithTheBuddyList() {
        // With no config seeded for alice, her list is a "Buddies" group holding her own name, and
        // screenName keeps the capitalization that was typed.
        Host h = Host.signOn("Alice", "alice1");
        Host.await(() -> h.rows().size() == 2);
        assertEquals(Arrays.asList("-  Buddies", "      Alice"), h.rows());
        assertEquals("Alice", h.tic.screenName);
    }

    @Test
    public void buddyList_followsBuddiesAndCollapsesGroups() {
        Host[] ab = buddies();
        Host alice = ab[0];
        assertEquals(Arrays.asList("-  Friends", "      Bob Jones"), alice.rows());
        // sendIdle takes milliseconds: 5 * 60000 is 300000 ms, which Alice's row shows as "(idle 5
        // min)"; the row's middle text is not pinned, so the check tests its start and end
        // separately.
        ab[1].tic.sendIdle(5 * 60000);
        Host.await(() -> alice.rows().get(1).startsWith("      Bob Jones") && alice.rows().get(1).endsWith("(idle 5 min)"));
        java.awt.List list = Host.all(alice.tic, java.awt.List.class).get(0);
        list.select(0);
        // Posting an ACTION_EVENT on the group row toggles it; the result is asserted without
        // await, so the toggle takes effect within postEvent, collapsing the group to "+  Friends"
        // and hiding Bob's row.
        alice.tic.postEvent(new Event(list, Event.ACTION_EVENT, list.getItem(0)));
        assertEquals(Arrays.asList("+  Friends"), alice.rows());
        list.select(0);
        // A second toggle on the same row expands the group again, giving back the header and
        // Bob's row.
        alice.tic.postEvent(new Event(list, Event.ACTION_EVENT, list.getItem(0)));
        assertEquals(2, alice.rows().size());
        // Value 303 signs Bob off, and Alice's list then keeps the Friends header but drops his
        // row.
        Host.press(ab[1].tic, 303);
        Host.await(() -> alice.rows().equals(Arrays.asList("-  Friends")));
    }

    @Test
    public void sendIm_opensAConversationAtBothEnds() {
        Host[] ab = buddies();
        // Value 102 opens the Send Instant Message window, whose first field is the recipient and
        // whose second is the text.
        Host.press(ab[0].tic, 102);
        ChatFrame f = Host.window(ChatFrame.class, "Send Instant Message");
        java.util.List<TextField> fields = Host.all(f, TextField.class);
        fields.get(0).setText("Bob Jones");
        fields.get(1).setText("hello bob");
        // Value 110 sends the message; the sender gets a conversation window titled with the
        // recipient, and the recipient gets one titled with the sender.
        Host.press(f, 110);
        assertTrue(Host.text(Host.window(ChatFrame.class, "Conversation with Bob Jones")).contains("hello bob"));
        Host.await(() -> Host.text(Host.window(ChatFrame.class, "Conversation with Alice")).contains("hello bob"));
        // Once the message is sent, the compose window has been disposed.
        assertFalse(f.isDisplayable());
    }

    @Test
    public void receiveIm_marksAutoResponsesTakesRepliesAndForgetsOnClose() {
        Host[] ab = buddies();
        // The third argument marks the message as an auto-response, which Bob's window labels
        // "Alice (auto-response):".
        ab[0].tic.sendIm("Bob Jones", "are you there", true);
        ChatFrame bob = Host.window(ChatFrame.class, "Conversation with Alice");
        Host.await(() -> Host.text(bob).contains("Alice (auto-response):") && Host.text(bob).contains("are you there"));
        Host.all(bob, TextField.class).get(0).setText("yes");
        Host.press(bob, 110);
        Host.await(() -> Host.text(Host.window(ChatFrame.class, "Conversation with Bob Jones")).contains("yes"));
        // Value 109 closes Bob's conversation, so the next message from Alice opens a new window
        // rather than reusing the disposed one.
        Host.press(bob, 109);
        ab[0].tic.sendIm("Bob Jones", "again", false);
        assertNotSame(bob, Host.window(ChatFrame.class, "Conversation with Alice"));
    }

    @Test
    public void getInfo_opensTheInfoPage() throws Exception {
        Host[] ab = buddies();
        Host alice = ab[0];
        java.awt.List list = Host.all(alice.tic, java.awt.List.class).get(0);
        // Row 0 is the Friends header and row 1 is Bob, so 103 asks directly for the selected
        // buddy's info.
        list.select(1);
        Host.press(alice.tic, 103);
        // Each showDocument call is recorded as "target url"; the await returns the first entry
        // once one exists.
        String shown = Host.await(() -> alice.shown.isEmpty() ? null : alice.shown.get(0));
        assertEquals("TICInfo http://127.0.0.1:" + Host.server.getPort() + "/info/bobjones", shown);
        String page = Host.fetch(shown.substring(8));
        assertTrue(page, page.contains("Bob Jones") && page.contains("Warning level: 0%"));
        // With no row selected, 103 opens a Get Info prompt instead of showing a page.
        list.deselect(1);
        Host.press(alice.tic, 103);
        ChatFrame ask = Host.window(ChatFrame.class, "Get Info");
        ask.postEvent(new Event(Host.all(ask, TextField.class).get(0), 0, Event.KEY_PRESS, 0, 0, '\t', 0));
        Host.all(ask, TextField.class).get(0).setText("Alice");
        // Value 115 looks up the typed name, and the second shown entry ends with the normalized
        // name "alice".
        Host.press(ask, 115);
        Host.await(() -> alice.shown.size() == 2 && alice.shown.get(1).endsWith("/info/alice"));
    }

    @Test
    public void warn_fromAConversationShowsTheWarnerToTheWarned() {
        Host[] ab = buddies();
        ab[0].tic.sendIm("Bob Jones", "hi", false);
        // Value 111 in a conversation warns the other user; the dialog found here names Alice as
        // the warner, with a 10% level after a single warning.
        Host.press(Host.window(ChatFrame.class, "Conversation with Bob Jones"), 111);
        Host.window(MessageDialog.class, "You were warned by Alice. Your warning level is now 10%.");
    }

    @Test
    public void addBuddy_addsToANewGroupStoresTheConfigAndShowsTheBuddyOnline() {
        Host alice = Host.signOn("Alice", "alice1");
        Host.await(() -> alice.rows().size() == 2);
        // Value 301 opens Add Buddy; its first field is the group name and its second is the
        // screen name, and 404 adds the buddy.
        Host.press(alice.tic, 301);
        AddBuddyDialog d = Host.window(AddBuddyDialog.class, "Add Buddy");
        java.util.List<TextField> fields = Host.all(d, TextField.class);
        fields.get(0).setText("Friends");
        fields.get(1).setText("Bob Jones");
        Host.press(d, 404);
        // Three rows are expected because Bob is offline at this point: "Buddies", Alice, and the
        // new "Friends" header without a member row.
        Host.await(() -> alice.rows().size() == 3);
        Host.signOn("Bob Jones", "bob1");
        Host.await(() -> alice.rows().equals(Arrays.asList("-  Buddies", "      Alice", "-  Friends", "      Bob Jones")));
        // The stored config lists both groups with normalized names and ends with an "m 1" line.
        assertEquals("g Buddies\nb alice\ng Friends\nb bobjones\nm 1\n", Host.server.configs.get("alice"));
    }

    @Test
    public void editLists_deletesABuddyAndDeniesAUser() {
        Host[] ab = buddies();
        Host alice = ab[0], bob = ab[1];
        // Value 302 opens the Setup frame, whose first list holds the buddy groups and their
        // members.
        Host.press(alice.tic, 302);
        BuddyPermitFrame setup = Host.window(BuddyPermitFrame.class, "Setup");
        java.awt.List buddyList = Host.all(setup, java.awt.List.class).get(0);
        // Row 1 is Bob under Friends, so 456 deletes him and leaves only the group.
        buddyList.select(1);
        Host.press(setup, 456);
        assertEquals(Arrays.asList("Friends"), Arrays.asList(buddyList.getItems()));
        // Setting each box and posting its event switches the frame to the permit/deny lists and
        // to blocking the deny list.
        for (Checkbox box : Host.all(setup, Checkbox.class))
            if (box.getLabel().equals("Permit/Deny") || box.getLabel().equals("Block the deny list")) {
                box.setState(true);
                Host.choose(setup, box);
            }
        // In this view, 404 opens "Add to Permit/Deny List", where a Choice picks which list the
        // name goes on.
        Host.press(setup, 404);
        AddBuddyDialog d = Host.window(AddBuddyDialog.class, "Add to Permit/Deny List");
        Host.all(d, Choice.class).get(0).select("Deny");
        Host.all(d, TextField.class).get(0).setText("Bob Jones");
        Host.press(d, 404);
        // Value 109 closes Setup and applies the changes: Bob's list drops Alice, and the stored
        // config ends with "m 4" and the deny entry.
        Host.press(setup, 109);
        Host.await(() -> bob.rows().equals(Arrays.asList("-  Friends")));
        assertEquals("g Friends\nm 4\nd bobjones\n", Host.server.configs.get("alice"));
        bob.tic.sendIm("Alice", "let me in", false);
        // Bob's IM to Alice is refused as though she were offline, with the dialog naming her in
        // normalized form.
        Host.window(MessageDialog.class, "alice is not available.");
    }

    /** Alice starts a chat with Bob invited; returns their hosts and Bob's invitation window. */
    static Object[] invite() {
        Host[] ab = buddies();
        // Selecting Bob before pressing 304 pre-fills the invite form's names area with "Bob
        // Jones\n"; the form's second text field holds the room name.
        Host.all(ab[0].tic, java.awt.List.class).get(0).select(1);
        Host.press(ab[0].tic, 304);
        ComposeWindow form = Host.window(ComposeWindow.class, "Invite to Chat");
        assertEquals("Bob Jones\n", Host.all(form, TextArea.class).get(0).getText());
        Host.all(form, TextField.class).get(1).setText("Book Club");
        Host.press(form, 110);
        // Sending the invite opens Alice's room window and an invitation window on Bob's side
        // titled with her name.
        Host.window(RoomWindow.class, "Chat: Book Club");
        return new Object[] {ab[0], ab[1], Host.window(ComposeWindow.class, "Invitation from Alice")};
    }

    @Test
    public void startChat_joinsTheRoomAndInvitesTheNamedUsers() {
        ComposeWindow invitation = (ComposeWindow) invite()[2];
        assertTrue(Host.text(invitation).contains("Join me in this chat room.\nRoom: Book Club"));
    }

    @Test
    public void invitation_joinsTheRoomAndWarnsTheInviter() {
        ComposeWindow invitation = (ComposeWindow) invite()[2];
        // Value 111 on the invitation warns the inviter, and 571 accepts the invitation.
        Host.press(invitation, 111);
        Host.window(MessageDialog.class, "You were warned by Bob Jones.");
        Host.press(invitation, 571);
        // Alice's room already carries this title, so isOpen alone would already hold; waiting for
        // the invitation to be disposed is what confirms that Bob accepted.
        Host.await(() -> Host.isOpen(RoomWindow.class, "Chat: Book Club") && !invitation.isDisplayable());
        RoomWindow room = Host.window(RoomWindow.class, "Chat: Book Club");
        Host.await(() -> Host.text(room).contains("Bob Jones has entered the room."));
    }

    @Test
    public void chatRoom_sendsWhispersIgnoresWarnsAndLeaves() {
        Object[] chat = invite();
        Host alice = (Host) chat[0];
        RoomWindow ar = Host.window(RoomWindow.class, "Chat: Book Club");
        Host.press((ComposeWindow) chat[2], 571);
        // Both users' room windows share the same title, so Bob's window is found as the
        // displayable RoomWindow that is not Alice's.
        RoomWindow br = Host.await(() -> {
            for (Frame f : Frame.getFrames()) if (f instanceof RoomWindow && f != ar && f.isDisplayable()) return (RoomWindow) f;
            return null;
        });
        // The member list reaches two entries once Bob's join has reached Alice.
        Host.await(() -> Host.all(ar, java.awt.List.class).get(0).getItemCount() == 2);
        Host.all(ar, TextField.class).get(0).setText("hello room");
        Host.press(ar, 110);
        Host.await(() -> Host.text(br).contains("hello room") && Host.text(ar).contains("hello room"));
        java.awt.List bobsList = Host.all(br, java.awt.List.class).get(0);
        bobsList.select(Arrays.asList(bobsList.getItems()).indexOf("Alice"));
        Host.all(br, TextField.class).get(0).setText("psst");
        // Value 510 whispers to the member selected in Bob's list; the whisper appears only on
        // Alice's side, marked "(whispers)".
        Host.press(br, 510);
        Host.await(() -> Host.text(ar).contains("(whispers)") && Host.text(ar).contains("psst"));
        assertFalse(Host.text(br).contains("psst"));
        java.awt.List members = Host.all(ar, java.awt.List.class).get(0);
        members.select(Arrays.asList(members.getItems()).indexOf("Bob Jones"));
        // Value 502 ignores the selected member: the list shows the name as "<Bob Jones>", and
        // Bob's later messages still show in his own window but never in Alice's.
        Host.press(ar, 502);
        assertEquals("<Bob Jones>", members.getSelectedItem());
        Host.all(br, TextField.class).get(0).setText("unheard");
        Host.press(br, 110);
        Host.await(() -> Host.text(br).contains("unheard"));
        Host.press(ar, 111);
        Host.window(MessageDialog.class, "You were warned by Alice.");
        // Values 111 and 103 act on the member selected in the room's list, the same way as in the
        // buddy list.
        Host.press(ar, 103);
        Host.await(() -> alice.shown.size() == 1 && alice.shown.get(0).endsWith("/info/bobjones"));
        Host.press(ar, 508);
        // Value 508 opens an invite form for the current room, with its room-name field made
        // read-only.
        assertFalse(Host.all(Host.window(ComposeWindow.class, "Invite to Chat"), TextField.class).get(1).isEditable());
        Host.press(br, 109);
        // Value 109 makes Bob leave the room, which Alice's window reports.
        Host.await(() -> Host.text(ar).contains("Bob Jones has left the room."));
        assertFalse(Host.text(ar).contains("unheard"));
        ((Host) chat[1]).tic.joinChat(4, "Book Club", null);
        // After Bob rejoins through joinChat, Alice's list still shows him bracketed, so the
        // ignore outlives his leaving the room.
        Host.await(() -> members.getItemCount() == 2);
        assertEquals("<Bob Jones>", members.getItem(1));
    }

    @Test
    public void help_opensThePageOfEachWindowAndMessage() throws Exception {
        Host h = Host.applet();
        // Value 101 is Help; on the login panel it shows the "signon" anchor of help.html.
        Host.press(h.tic, 101);
        String base = "TICHelp http://127.0.0.1:" + Host.server.getPort() + "/help.html#";
        assertEquals(base + "signon", h.shown.get(0));
        String help = Host.fetch(h.shown.get(0).substring(8));
        // The strings numbered 700 through 711, twelve in all, must each appear as a named anchor
        // in the served help page.
        for (int page = 700; page <= 711; page++) assertTrue(help.contains("name=\"" + h.tic.getString(page) + "\""));
        h.login("Alice", "wrong");
        // Help pressed in a message dialog uses the message's number as the anchor, here 980 for
        // the wrong password.
        Host.press(Host.window(MessageDialog.class, "Wrong screen name or password."), 101);
        assertEquals(base + "980", h.shown.get(1));
        // In the HelpFilesURL template, $L becomes "english" and $1 the page name, and the host
        // stays as written instead of the default 127.0.0.1.
        Host other = Host.applet("HelpFilesURL", "http://localhost:" + Host.server.getPort() + "/$L/$1.html");
        Host.press(other.tic, 101);
        assertEquals("TICHelp http://localhost:" + Host.server.getPort() + "/english/signon.html", other.shown.get(0));
    }

    @Test
    public void newUser_opensTheSignUpPage() throws Exception {
        Host h = Host.applet();
        // Value 204 shows the sign-up page in a "_blank" target; substring(7) strips "_blank "
        // before the page is fetched.
        Host.press(h.tic, 204);
        assertEquals("_blank http://127.0.0.1:" + Host.server.getPort() + "/signup", h.shown.get(0));
        assertTrue(Host.fetch(h.shown.get(0).substring(7)).contains("stubs/accounts.txt"));
    }

    @Test
    public void serverNotices_showTheirDialogs() {
        Host h = Host.signOn("Alice", "alice1");
        // handleServerMessage(2, bytes) feeds a text as though it had arrived on channel 2 from
        // the server: PAUSE opens a dialog and a later SIGN_ON closes it.
        h.tic.handleServerMessage(2, "PAUSE".getBytes());
        MessageDialog pause = Host.window(MessageDialog.class, "paused");
        h.tic.handleServerMessage(2, "SIGN_ON:TOC1.0".getBytes());
        assertFalse(pause.isDisplayable());
        h.tic.handleServerMessage(2, "ERROR:903".getBytes());
        Host.window(MessageDialog.class, "sending them too fast");
        // Host records each requested clip URL, so the error's sound is checked by its file name.
        assertTrue(h.clips.lastElement().endsWith("/TooFast.au"));
        h.tic.handleServerMessage(2, "NICK:Ally".getBytes());
        assertEquals("Ally", h.tic.screenName);
        h.tic.joinChat(4, "Quiet Room", null);
        RoomWindow room = Host.window(RoomWindow.class, "Chat: Quiet Room");
        // The room is keyed by the server's id "1", which CHAT_LEFT:1 then refers to.
        Host.await(() -> ((Map<?, ?>) Host.get(h.tic, "chatRooms")).containsKey("1"));
        h.tic.handleServerMessage(2, "CHAT_LEFT:1".getBytes());
        Host.window(MessageDialog.class, "You have left the room Quiet Room.");
        assertFalse(room.isDisplayable());
        // A SIGN_ON naming another protocol version is refused and returns the applet to the login
        // panel.
        h.tic.handleServerMessage(2, "SIGN_ON:TOC2.0".getBytes());
        Host.window(MessageDialog.class, "does not speak protocol version TOC2.0");
        assertTrue(Host.all(h.tic, TextField.class).get(0).isShowing());
    }

    @Test
    public void idle_isSentAfterTenMinutesAndClearedByInput() {
        Host[] ab = buddies();
        Host alice = ab[0], bob = ab[1];
        // Backdating lastActivityTime puts Bob 11 minutes past his last input, beyond ten; once
        // Alice's IM reaches him, her row for him reads "(idle 11 min)".
        Host.set(bob.tic, "lastActivityTime", System.currentTimeMillis() - 11 * 60000);
        alice.tic.sendIm("Bob Jones", "wake up", false);
        Host.await(() -> alice.rows().get(1).endsWith("(idle 11 min)"));
        // A key press on Bob's applet counts as input and clears the idle suffix on Alice's side.
        bob.tic.postEvent(new Event(bob.tic, 0, Event.KEY_PRESS, 0, 0, 'a', 0));
        Host.await(() -> alice.rows().get(1).equals("      Bob Jones"));
    }

    @Test
    public void signOff_returnsToLoginAndTellsWatchers() throws Exception {
        Host[] ab = buddies();
        Host.press(ab[1].tic, 303);
        // Signing off by choice sets "Signed off.", whereas the connection dropped at the server's
        // end sets "Disconnected.".
        assertEquals("Signed off.", ab[1].status());
        Host.await(() -> ab[0].rows().equals(Arrays.asList("-  Friends")));
        Host.server.online.get("alice").out.close();
        Host.await(() -> ab[0].status().equals("Disconnected."));
    }

    @Test
    public void urlCommands_registerUserGoImAddBuddyAndGoChat() {
        Host bob = Host.signOn("Bob Jones", "bob1");
        // With signonnow=true, RegisterUser signs on from the Command parameter without the login
        // panel.
        Host alice = Host.applet("Command", "aim:RegisterUser?screenname=Alice&password=alice1&signonnow=true");
        Host.await(() -> alice.rows().size() > 0);
        // GoIM takes effect only after login; "+" in the query decodes to a space in both the name
        // and the message.
        Host.applet("Command", "aim:GoIM?screenname=Bob+Jones&message=hello+there").login("Carol", "carol1");
        ChatFrame im = Host.window(ChatFrame.class, "Send Instant Message");
        java.util.List<TextField> fields = Host.all(im, TextField.class);
        Host.await(() -> fields.get(1).getText().equals("hello there"));
        assertEquals("Bob Jones", fields.get(0).getText());
        Host.press(im, 110);
        Host.await(() -> Host.text(Host.window(ChatFrame.class, "Conversation with Carol")).contains("hello there"));
        Host.applet("Command", "aim:AddBuddy?screenname=Dave").login("Dave", "dave1");
        TextField name = Host.all(Host.window(AddBuddyDialog.class, "Add Buddy"), TextField.class).get(1);
        Host.await(() -> name.getText().equals("Dave"));
        // GoChat with exchange=4 joins the named room once the user is signed on.
        Host.applet("Command", "aim:GoChat?roomname=Lobby&exchange=4").login("Erin", "erin1");
        RoomWindow lobby = Host.window(RoomWindow.class, "Chat: Lobby");
        Host.all(lobby, TextField.class).get(0).setText("anyone here");
        Host.press(lobby, 110);
        Host.await(() -> Host.text(lobby).contains("anyone here"));
    }

    @Test
    public void messageDisplay_showsMarkupAndOpensLinks() throws Exception {
        Host[] ab = buddies();
        ab[0].tic.sendIm("Bob Jones", "<b>big</b> 1<2 <a href=\"http://localhost:1/x\">site</a>", false);
        ChatFrame f = Host.window(ChatFrame.class, "Conversation with Alice");
        ChatPanel panel = Host.await(() -> Host.text(f).contains("site") ? Host.all(f, ChatPanel.class).get(0) : null);
        // Host.text renders non-string items as newlines, so formatting tags show up as line
        // breaks; the bold tags vanish, while "1<2" and the quoted anchor stay as text pieces.
        assertTrue(Host.text(f), Host.text(f).endsWith("\nbig \n 1 <2 <a href=\"http://localhost:1/x\">site \n\n"));
        clickLastLink(panel);
        // A clicked link is passed to showDocument with the "blank_" target.
        assertEquals("blank_ http://localhost:1/x", ab[1].shown.get(0));
        // An href without quotes also becomes a link, and clicking it adds a second shown entry.
        ab[0].tic.sendIm("Bob Jones", "<a href=http://localhost:1/y>plain</a>", false);
        Host.await(() -> Host.text(f).contains("plain"));
        clickLastLink(panel);
        assertEquals("blank_ http://localhost:1/y", ab[1].shown.get(1));
    }

    /** Paints the panel and clicks its last link, on the event thread, where AWT's own painting cannot race it. */
    private static void clickLastLink(ChatPanel panel) throws Exception {
        // The link rectangles are read right after painting, on the same event-thread task; the
        // click lands one pixel inside the last rectangle's corner.
        EventQueue.invokeAndWait(() -> {
            panel.paint(panel.getGraphics());
            Vector<?> links = (Vector<?>) Host.get(panel, "linkRects");
            Rectangle r = (Rectangle) links.get(links.size() - 1);
            panel.postEvent(new Event(panel, 0, Event.MOUSE_DOWN, r.x + 1, r.y + 1, 0, 0));
        });
    }

    @Test
    public void debug_dumpsEveryFrame() {
        // The Debug parameter makes the applet print frames to System.out, so output is captured
        // in a buffer and the real stream is restored in finally, even if sign-on times out.
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream dump = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(dump, true));
        try {
            Host h = Host.applet("Debug", "");
            h.login("Alice", "alice1");
            Host.await(() -> h.rows().size() > 0);
        } finally {
            System.setOut(out);
        }
        assertTrue(dump.toString().contains("Sending Flap: 2"));
        // Payload bytes are printed with spaces between them, which is why the command and reply
        // names appear spaced out.
        assertTrue(dump.toString().contains("t o c _ s i g n o n"));
        assertTrue(dump.toString().contains("Received Flap 2"));
        assertTrue(dump.toString().contains("C O N F I G"));
    }
}
