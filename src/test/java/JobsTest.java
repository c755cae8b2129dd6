import static org.junit.Assert.*;

import java.awt.*;
import java.util.*;
import org.junit.*;

/** One test a job of ../shared/JOBS.md, through the applet as javaws joins it, against the stand-in. */
public class JobsTest {
    @Before
    public void start() throws Exception {
        Host.startServer();
    }

    @After
    public void stop() throws Exception {
        Host.stopAll();
    }

    static String bar(Container c) {
        return Arrays.toString((String[]) Host.get(Host.all(c, ButtonBar.class).get(0), "labels"));
    }

    /** Alice and Bob, each with the other on the buddy list and signed on. */
    static Host[] buddies() {
        Host.server.configs.put("alice", "g Friends\nb Bob Jones\n");
        Host.server.configs.put("bobjones", "g Friends\nb Alice\n");
        Host alice = Host.signOn("alice", "alice1"), bob = Host.signOn("Bob Jones", "bob1");
        Host.await(() -> alice.rows().contains("      Bob Jones") && bob.rows().contains("      Alice"));
        return new Host[] {alice, bob};
    }

    @Test
    public void start_showsTheLoginPanelFromTheStringsFile() {
        Host h = Host.applet();
        assertTrue(Host.text(h.tic).contains("Screen Name:\nPassword:"));
        assertEquals("[New User, Help, Sign On]", bar(h.tic));
    }

    @Test
    public void signOn_replacesTheLoginPanelWithTheBuddyList() {
        Host h = Host.signOn("Alice", "alice1");
        Host.await(() -> h.rows().size() == 2);
        assertEquals(Arrays.asList("-  Buddies", "      Alice"), h.rows());
        assertEquals("Alice", h.tic.screenName);
    }
}
