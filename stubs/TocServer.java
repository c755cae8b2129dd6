/*
 * Stand-in, not part of the product: a small TOC server and the web host of the applet's code
 * base, on one port of this machine, for trying and testing TIC where neither real server can be
 * had. A connection that opens with "FLAPON" is a TOC session in FLAP frames; any other is an
 * HTTP GET for a file of the code base (src/main/codebase, and tic.jar from target), a user's info
 * page or the sign-up page. Accounts are read from stubs/accounts.txt; a plain stand-in for the
 * sign-in service checks their passwords.
 *
 * Run from the repository root: java stubs/TocServer.java [port]   (default 9898, on localhost)
 */
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;

/**
 * Accepts connections in a loop and serves each one on a thread of its own, and every read or
 * change of the shared session, room and config maps happens inside code synchronized on the
 * server, so commands from different users run one at a time.
 */
public class TocServer extends Thread {
    static final String ACCOUNTS = "stubs/accounts.txt";
    static final String[] ROOTS = {"src/main/codebase", "target"};
    // The key of the client's password roast (TIC.sendSignOn).
    static final int[] ROAST = {0, 0, 0, 0, 0, 0, 0};

    final ServerSocket server;
    final Map<String, String> displayNames = new HashMap<>(), passwords = new HashMap<>();
    final Map<String, String> configs = new HashMap<>();
    final Map<String, Session> online = new HashMap<>();
    final Map<Integer, Room> rooms = new HashMap<>();
    int nextRoomId = 1;

    class Room {
        int id;
        String name;
        Set<Session> members = new LinkedHashSet<>();
    }

    class Session {
        String name, display;
        DataInputStream in;
        OutputStream out;
        int sequence, evil, idle;
        long since = System.currentTimeMillis() / 1000;
        boolean signedOn, permitMode;
        Set<String> buddies = new LinkedHashSet<>(), permitDeny = new HashSet<>();

        void send(String text) {
            try {
                frame(2, text.getBytes("ISO-8859-1"));
            } catch (IOException e) {
                // the reader sees the closed connection and signs the user off
            }
        }

        synchronized void frame(int channel, byte[] data) throws IOException {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(frame);
            o.writeByte('*');
            o.writeByte(channel);
            o.writeShort(sequence++);
            o.writeShort(data.length);
            o.write(data);
            out.write(frame.toByteArray());
            out.flush();
        }

        boolean allows(Session viewer) {
            return permitMode == permitDeny.contains(viewer.name);
        }

        String update(Session viewer) {
            boolean on = signedOn && allows(viewer);
            // The user class is always " O", a plain user, whereas the TOC protocol also defines
            // class letters for AOL members, administrators, unconfirmed accounts and unavailable
            // users.
            return "UPDATE_BUDDY:" + display + ":" + (on ? "T" : "F") + ":" + evil + ":" + since + ":" + idle + ": O";
        }
    }

    public TocServer(int port) throws IOException {
        for (String line : Files.readAllLines(new File(ACCOUNTS).toPath())) {
            int colon = line.indexOf(':');
            if (line.startsWith("#") || colon < 0) continue;
            String name = normalize(line.substring(0, colon));
            displayNames.put(name, line.substring(0, colon));
            passwords.put(name, line.substring(colon + 1));
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        setDaemon(true);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public static void main(String[] args) throws IOException {
        TocServer server = new TocServer(args.length > 0 ? Integer.parseInt(args[0]) : 9898);
        System.out.println("TOC stand-in on localhost:" + server.getPort());
        server.run();
    }

    public void run() {
        while (true) {
            try {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    static String normalize(String name) {
        StringBuilder b = new StringBuilder();
        for (char c : name.toCharArray()) if (Character.isLetterOrDigit(c)) b.append(Character.toLowerCase(c));
        return b.toString();
    }

    void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            byte[] start = new byte[6];
            in.readFully(start);
            if (new String(start, "ISO-8859-1").equals("FLAPON")) {
                in.readFully(new byte[4]);
                Session s = new Session();
                s.in = in;
                s.out = new BufferedOutputStream(socket.getOutputStream());
                toc(s);
            } else {
                String request = new String(start, "ISO-8859-1") + in.readLine();
                for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) { }
                http(request.split(" ")[1], socket.getOutputStream());
            }
        } catch (IOException e) {
            // the other side closed the connection
        }
    }

    // ---- HTTP: the code base, info pages and the sign-up page

    void http(String path, OutputStream out) throws IOException {
        String name = URLDecoder.decode(path.replaceFirst("^/+", "").replaceFirst("[?#].*", ""), "UTF-8");
        byte[] body = null;
        String type = "text/html";
        if (name.equals("signup")) {
            body = page("New user", "<p>The stand-in server's accounts are the lines of " + ACCOUNTS
                + ": the screen name as it is displayed, a colon and the password. Add one and restart the server.</p>");
        } else if (name.startsWith("info/")) {
            body = infoPage(normalize(name.substring(5)));
        } else if (!name.contains("/") && !name.startsWith(".")) {
            for (String root : ROOTS) {
                File file = new File(root, name);
                if (body == null && file.isFile()) body = Files.readAllBytes(file.toPath());
            }
            type = name.endsWith(".jnlp") ? "application/x-java-jnlp-file" : name.endsWith(".jar") ? "application/java-archive"
                : name.endsWith(".gif") ? "image/gif" : name.endsWith(".au") ? "audio/basic"
                : name.endsWith(".html") ? "text/html" : "text/plain";
        }
        String status = "200 OK";
        if (body == null) {
            status = "404 Not Found";
            body = page("Not found", "<p>" + name + " is not here.</p>");
            type = "text/html";
        }
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
            + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }

    static byte[] page(String title, String body) throws IOException {
        return ("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>").getBytes("ISO-8859-1");
    }

    synchronized byte[] infoPage(String name) throws IOException {
        Session s = online.get(name);
        if (s == null) return page("Not signed on", "<p>" + name + " is not signed on.</p>");
        return page(s.display, "<p>Online since: " + new Date(s.since * 1000) + "</p><p>Idle minutes: " + s.idle
            + "</p><p>Warning level: " + s.evil + "%</p>");
    }

    // ---- TOC

    void toc(Session s) throws IOException {
        s.frame(1, new byte[] {0, 0, 0, 1});  // FLAP version 1: the client answers with its sign-on
        try {
            while (true) {
                if (s.in.readByte() != '*') return;
                int channel = s.in.readUnsignedByte();
                s.in.readUnsignedShort();
                byte[] data = new byte[s.in.readUnsignedShort()];
                s.in.readFully(data);
                if (channel != 2) continue;
                int end = data.length;
                while (end > 0 && data[end - 1] == 0) end--;
                List<String> words = words(new String(data, 0, end, "ISO-8859-1"));
                synchronized (this) {
                    try {
                        if (!command(s, words)) return;
                    } catch (RuntimeException e) {
                        System.err.println("ignored a malformed command: " + words);
                    }
                }
            }
        } finally {
            synchronized (this) {
                signOff(s);
            }
        }
    }

    /** Words split at spaces; a quoted string keeps its spaces and loses its backslashes; {…} is one word. */
    static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        for (int i = 0, n = line.length(); i < n; i++) {
            char c = line.charAt(i);
            if (c == ' ') continue;
            StringBuilder b = new StringBuilder();
            if (c == '"') {
                for (i++; i < n && line.charAt(i) != '"'; i++) {
                    if (line.charAt(i) == '\\') i++;
                    b.append(line.charAt(i));
                }
            } else if (c == '{') {
                int close = line.lastIndexOf('}');
                b.append(line, i + 1, close);
                i = close;
            } else {
                for (; i < n && line.charAt(i) != ' '; i++) b.append(line.charAt(i));
            }
            words.add(b.toString());
        }
        return words;
    }

    /** Carries out one client command; false closes the connection. */
    boolean command(Session s, List<String> w) {
        String cmd = w.get(0);
        if (cmd.equals("toc_signon")) return signOn(s, w.get(3), w.get(4));
        if (s.name == null) return false;
        Session other = w.size() > 1 ? online.get(normalize(w.get(1))) : null;
        switch (cmd) {
            case "toc_init_done":
                s.signedOn = true;
                announce(s);
                break;
            case "toc_add_buddy":
                for (String name : w.subList(1, w.size())) {
                    s.buddies.add(normalize(name));
                    tellOnline(s, normalize(name));
                }
                break;
            case "toc_remove_buddy":
                for (String name : w.subList(1, w.size())) s.buddies.remove(normalize(name));
                break;
            case "toc_set_config":
                configs.put(s.name, w.size() > 1 ? w.get(1) : "");
                break;
            case "toc_add_permit":
            case "toc_add_deny":
                boolean permit = cmd.equals("toc_add_permit");
                if (permit != s.permitMode) s.permitDeny.clear();
                s.permitMode = permit;
                for (String name : w.subList(1, w.size())) s.permitDeny.add(normalize(name));
                announce(s);
                // The client marks its buddies offline when it changes its lists: tell it again.
                for (String name : s.buddies) tellOnline(s, name);
                break;
            case "toc_send_im":
                if (other == null || !other.signedOn || !other.allows(s)) s.send("ERROR:901:" + w.get(1));
                else other.send("IM_IN:" + s.display + ":" + (w.size() > 3 && w.get(3).equals("auto") ? "T" : "F") + ":" + w.get(2));
                break;
            case "toc_evil":
                evil(s, other, w.get(1), w.get(2));
                break;
            case "toc_chat_evil":
                evil(s, online.get(normalize(w.get(2))), w.get(2), w.get(3));
                break;
            case "toc_get_info":
                if (other == null || !other.signedOn) s.send("ERROR:901:" + w.get(1));
                else s.send("GOTO_URL:TICInfo:info/" + other.name);
                break;
            case "toc_set_idle":
                s.idle = Integer.parseInt(w.get(1)) / 60;
                announce(s);
                break;
            case "toc_chat_join": {
                Room room = null;
                for (Room r : rooms.values()) if (normalize(r.name).equals(normalize(w.get(2)))) room = r;
                if (room == null) {
                    room = new Room();
                    room.id = nextRoomId++;
                    room.name = w.get(2);
                    rooms.put(room.id, room);
                }
                join(s, room);
                break;
            }
            case "toc_chat_accept":
                join(s, room(w.get(1)));
                break;
            case "toc_chat_send":
                for (Session m : room(w.get(1)).members) m.send("CHAT_IN:" + w.get(1) + ":" + s.display + ":F:" + w.get(2));
                break;
            case "toc_chat_whisper": {
                Session to = online.get(normalize(w.get(2)));
                if (to != null && room(w.get(1)).members.contains(to)) to.send("CHAT_IN:" + w.get(1) + ":" + s.display + ":T:" + w.get(3));
                break;
            }
            case "toc_chat_invite":
                for (String name : w.subList(Math.min(3, w.size()), w.size())) {
                    Session to = online.get(normalize(name));
                    if (to != null && to.signedOn) to.send("CHAT_INVITE:" + room(w.get(1)).name + ":" + w.get(1) + ":" + s.display + ":" + w.get(2));
                }
                break;
            case "toc_chat_leave":
                leave(s, room(w.get(1)));
                break;
        }
        return true;
    }

    boolean signOn(Session s, String name, String roasted) {
        name = normalize(name);
        StringBuilder password = new StringBuilder();
        for (int i = 2; i + 1 < roasted.length(); i += 2)
            password.append((char) (Integer.parseInt(roasted.substring(i, i + 2), 16) ^ ROAST[(i / 2 - 1) % ROAST.length]));
        if (!password.toString().equals(passwords.get(name))) {
            s.send("ERROR:980");
            return false;
        }
        Session old = online.remove(name);
        if (old != null) signOff(old);
        s.name = name;
        s.display = displayNames.get(name);
        online.put(name, s);
        s.send("SIGN_ON:TOC1.0");
        s.send("NICK:" + s.display);
        s.send("CONFIG:" + configs.getOrDefault(name, ""));
        return true;
    }

    void signOff(Session s) {
        if (s.name == null || online.get(s.name) != s) return;
        online.remove(s.name);
        s.signedOn = false;
        announce(s);
        for (Room room : new ArrayList<>(rooms.values())) if (room.members.contains(s)) leave(s, room);
        try {
            s.out.close();
        } catch (IOException e) {
        }
    }

    /** Tells each user watching s how it stands now. */
    void announce(Session s) {
        for (Session watcher : online.values())
            if (watcher.signedOn && watcher.buddies.contains(s.name)) watcher.send(s.update(watcher));
    }

    /** Tells s that this buddy is on, when it is signed on and lets s see it. */
    void tellOnline(Session s, String name) {
        Session buddy = online.get(name);
        if (buddy != null && buddy.signedOn && buddy.allows(s)) s.send(buddy.update(s));
    }

    void evil(Session from, Session to, String name, String mode) {
        if (to == null || !to.signedOn) {
            from.send("ERROR:902:" + name);
            return;
        }
        // Every warning adds a fixed 10, whether or not it is anonymous, and the level never falls
        // again, whereas on the real service an anonymous warning counted for less and the warning
        // level dropped over time.
        to.evil = Math.min(100, to.evil + 10);
        to.send("EVILED:" + to.evil + ":" + (mode.equals("anon") ? "" : from.display));
        announce(to);
    }

    Room room(String id) {
        return rooms.get(Integer.valueOf(id));
    }

    void join(Session s, Room room) {
        s.send("CHAT_JOIN:" + room.id + ":" + room.name);
        room.members.add(s);
        StringBuilder all = new StringBuilder();
        for (Session m : room.members) {
            all.append(':').append(m.display);
            if (m != s) m.send("CHAT_UPDATE_BUDDY:" + room.id + ":T:" + s.display);
        }
        s.send("CHAT_UPDATE_BUDDY:" + room.id + ":T" + all);
    }

    void leave(Session s, Room room) {
        if (!room.members.remove(s)) return;
        s.send("CHAT_LEFT:" + room.id);
        for (Session m : room.members) m.send("CHAT_UPDATE_BUDDY:" + room.id + ":F:" + s.display);
    }
}
