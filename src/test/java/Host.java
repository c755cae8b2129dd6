import java.applet.*;
import java.awt.*;
import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.util.*;
import java.util.function.Supplier;

/**
 * Plays javaws's part for an applet under test: its parameters, the stand-in server's code base,
 * images, silent audio clips and a record of the documents it shows. Also the tests' helpers.
 */
class Host implements AppletStub, AppletContext {
    static TocServer server;
    static final Vector<Host> hosts = new Vector<>();
    final Properties params = new Properties();
    final Vector<String> shown = new Vector<>(), clips = new Vector<>();
    TIC tic;

    /** The tests' base: a new stand-in server for each test, and everything closed after it. */
    public abstract static class WithServer {
        @org.junit.Before
        public void startServer() throws IOException {
            server = new TocServer(0);
            server.start();
        }

        @org.junit.After
        public void stopAll() throws IOException {
            Host.stopAll();
        }
    }

    /** Ends the sessions from the server's side, as stopping a reader thread inside AWT could hang it. */
    static void stopAll() throws IOException {
        synchronized (server) {
            for (TocServer.Session s : server.online.values()) s.out.close();
        }
        for (Host h : hosts) await(() -> get(h.tic, "connection") == null);
        hosts.clear();
        for (Frame f : Frame.getFrames()) f.dispose();
        server.server.close();
    }

    /** A TIC in a frame, init()ed with these parameter names and values. */
    static Host applet(String... nameValues) {
        Host h = new Host();
        for (int i = 0; i < nameValues.length; i += 2) h.params.put(nameValues[i], nameValues[i + 1]);
        h.tic = new TIC();
        h.tic.setStub(h);
        Frame f = new Frame("TIC");
        f.add(h.tic);
        f.setSize(300, 420);
        f.setVisible(true);
        h.tic.init();
        f.validate();
        hosts.add(h);
        return h;
    }

    /** Signs on through the login panel, as a user types name and password and presses Enter. */
    static Host signOn(String name, String password) {
        Host h = applet();
        h.login(name, password);
        await(() -> h.rows().size() > 0);
        return h;
    }

    void login(String name, String password) {
        java.util.List<TextField> f = all(tic, TextField.class);
        f.get(0).setText(name);
        f.get(1).setText(password);
        tic.postEvent(new Event(f.get(1), Event.ACTION_EVENT, password));
    }

    java.util.List<String> rows() {
        return Arrays.asList(all(tic, java.awt.List.class).get(0).getItems());
    }

    String status() {
        return all(tic, Label.class).get(0).getText();
    }

    // ---- finding and pressing

    static <T> T await(Supplier<T> check) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            T value = check.get();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            try { Thread.sleep(50); } catch (InterruptedException e) { }
        }
        throw new AssertionError("timed out waiting");
    }

    /** The open window of this type whose title or labels contain this text. */
    static <T extends Frame> T window(Class<T> type, String text) {
        return await(() -> find(type, text));
    }

    static boolean isOpen(Class<? extends Frame> type, String text) {
        return find(type, text) != null;
    }

    static <T extends Frame> T find(Class<T> type, String text) {
        for (Frame f : Frame.getFrames())
            if (type.isInstance(f) && f.isDisplayable() && (f.getTitle().contains(text) || text(f).contains(text)))
                return type.cast(f);
        return null;
    }

    static <T extends Component> java.util.List<T> all(Container c, Class<T> type) {
        java.util.List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container) found.addAll(all((Container) child, type));
        }
        return found;
    }

    /** The labels' texts, and the text of the chat panels' items. */
    static String text(Container c) {
        StringBuilder b = new StringBuilder();
        for (Label l : all(c, Label.class)) b.append(l.getText()).append('\n');
        for (ChatPanel p : all(c, ChatPanel.class))
            for (Object item : ((Vector<?>) get(p, "items")).toArray()) b.append(item instanceof String ? item : "\n");
        return b.toString();
    }

    /** Presses a button of a ButtonBar in this window: the ACTION_EVENT that the bar posts. */
    static void press(Container window, int value) {
        for (ButtonBar bar : all(window, ButtonBar.class))
            for (int v : (int[]) get(bar, "itemValues"))
                if (v == value) {
                    window.postEvent(new Event(bar, Event.ACTION_EVENT, Integer.valueOf(value)));
                    return;
                }
        throw new AssertionError("no button " + value);
    }

    static void choose(Container window, Component target) {
        window.postEvent(new Event(target, Event.ACTION_EVENT, null));
    }

    static Object get(Object o, String field) {
        try {
            Field f = o.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object o, String field, Object value) {
        try {
            Field f = o.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(o, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "ISO-8859-1");
        }
    }

    // ---- AppletStub and AppletContext

    public boolean isActive() { return true; }
    public URL getDocumentBase() { return getCodeBase(); }
    public URL getCodeBase() {
        try {
            return new URL("http://localhost:" + server.getPort() + "/");
        } catch (MalformedURLException e) {
            throw new AssertionError(e);
        }
    }
    public String getParameter(String name) { return params.getProperty(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }
    public AudioClip getAudioClip(URL url) {
        clips.add(url.toString());
        return new AudioClip() {
            public void play() { }
            public void loop() { }
            public void stop() { }
        };
    }
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return new Vector<Applet>().elements(); }
    public void showDocument(URL url) { showDocument(url, "_self"); }
    public void showDocument(URL url, String target) { shown.add(target + " " + url); }
    public void showStatus(String status) { }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return null; }
}
