// Stand-in for the game's chat server (a SmartFox 2X server with the game's zone): run on this
// machine by the start and the tests, it speaks the line format of the replacement client in
// stubs/java/sfs2x (see sfs2x.client.core.Wire) over TCP, and the same lines tunnelled through
// HTTP POST requests (BlueBox) on the same port. Zones, logins, rooms with the room variables
// "messages" and "notifications" (JSON arrays), public messages, pings and server-pushed commands;
// everything that comes back is what the users (or the test, through this API) sent.
//
// Client lines: hello<TAB>socket|http, login user pass zone params, logout, create room pass 1|0,
//   join room pass, pub message, ping token, bye (BlueBox only), poll (BlueBox only).
// Server lines: hello sessionId, login user zone data, loginError|roomCreationError|roomJoinError
//   code message, logout zone, roomAdd room, roomJoin room (name value)..., roomVars room (name
//   value)..., pub room sender message, ext cmd params, pong token.
// BlueBox: POST /BlueBox/BlueBox.do, header X-BlueBox-Session (none for hello), body = client lines;
//   the answer's body holds the hello line, or for a poll the server lines queued for the session
//   (waiting up to 10 s for one); 404 once the session is gone.
package com.ralvanex.chatserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ChatServer {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String CLOSED = new String("<closed>"); // queue marker, compared by identity
    private static final long POLL_WAIT_MS = 10000, HTTP_IDLE_MS = 30000;
    private static final int MAX_LINE = 1 << 20;

    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, Zone> zones = new HashMap<String, Zone>();
    private final java.util.Set<Socket> sockets = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger pings = new AtomicInteger();
    private volatile ServerSocket serverSocket;
    private volatile ScheduledExecutorService timer;
    private volatile int historyLimit = 100;
    private volatile int pingDelayMs = 0;

    /** Listens on port (0: any free port) on all addresses. */
    public synchronized void start(int port) throws IOException {
        if (serverSocket != null) throw new IllegalStateException("already started");
        final ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(port));
        serverSocket = ss;
        timer = Executors.newSingleThreadScheduledExecutor(daemon("ChatServer-timer"));
        timer.scheduleWithFixedDelay(new Runnable() { @Override public void run() { dropIdleHttpSessions(); } }, 5, 5, TimeUnit.SECONDS);
        daemon("ChatServer-accept").newThread(new Runnable() {
            @Override public void run() {
                while (!ss.isClosed()) {
                    try {
                        final Socket s = ss.accept();
                        sockets.add(s);
                        daemon("ChatServer-conn").newThread(new Runnable() { @Override public void run() { serve(s); } }).start();
                    } catch (IOException e) {
                        if (!ss.isClosed()) e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    public int getPort() { ServerSocket ss = serverSocket; return ss == null ? -1 : ss.getLocalPort(); }

    /** Closes every connection (the clients see their connection lost) and forgets all state. */
    public void stop() {
        ServerSocket ss;
        synchronized (this) {
            ss = serverSocket;
            serverSocket = null;
            if (ss == null) return;
            timer.shutdownNow();
            for (Session s : new ArrayList<Session>(sessions.values())) close(s);
            zones.clear();
        }
        try { ss.close(); } catch (IOException ignored) { }
        for (Socket s : sockets) closeQuietly(s);
    }

    // ---- API for tests and the start ----

    /** Delays every pong by ms, as a slow network would. */
    public void setPingDelay(int ms) { pingDelayMs = Math.max(0, ms); }
    public int getPingCount() { return pings.get(); }
    public synchronized int getSessionCount() { return sessions.size(); }

    /** Creates a room as the game server would at start; false if it exists. Password may be empty. */
    public synchronized boolean createRoom(String zone, String room, String password) {
        Zone z = zone(zone);
        if (z.rooms.containsKey(room)) return false;
        z.rooms.put(room, new Room(room, password));
        for (Session s : z.users.values()) s.send(line("roomAdd", room));
        return true;
    }

    /** The users logged in to zone. */
    public synchronized List<String> getUserNames(String zone) {
        Zone z = zones.get(zone);
        return z == null ? new ArrayList<String>() : new ArrayList<String>(z.users.keySet());
    }

    public synchronized List<String> getRoomUsers(String zone, String room) {
        List<String> names = new ArrayList<String>();
        Room r = room(zone, room);
        if (r != null) for (Session s : r.members) names.add(s.user);
        return names;
    }

    /** "messages" or "notifications" of a room (a JSON array), or null. */
    public synchronized String getRoomVariable(String zone, String room, String name) {
        Room r = room(zone, room);
        return r == null ? null : r.variables().get(name);
    }

    /** "socket" or "http" for a logged-in user, else null. */
    public synchronized String getTransport(String zone, String user) {
        Session s = user(zone, user);
        return s == null ? null : s.transport;
    }

    /** The extra data object of a user's login request (e.g. "pass"), or null. */
    public synchronized Map<String, Object> getLoginParams(String zone, String user) {
        Session s = user(zone, user);
        return s == null ? null : new LinkedHashMap<String, Object>(s.loginParams);
    }

    /** Appends a notification to a room's "notifications" variable, sent to the users in it. */
    public synchronized boolean postNotification(String zone, String room, String text) {
        Room r = room(zone, room);
        if (r == null) return false;
        r.notifications.add("{\"message\":" + json(text) + ",\"time\":" + System.currentTimeMillis() + "}");
        trim(r.notifications);
        for (Session m : r.members) m.send(line("roomVars", r.name, "notifications", r.variables().get("notifications")));
        return true;
    }

    /** Pushes an extension response with cmd to every user in the room; returns how many got it. */
    public synchronized int sendCommandToRoom(String zone, String room, String cmd) {
        Room r = room(zone, room);
        if (r == null) return 0;
        for (Session m : r.members) m.send(line("ext", cmd, ""));
        return r.members.size();
    }

    /** Pushes an extension response with cmd to one logged-in user. */
    public synchronized boolean sendCommandToUser(String zone, String user, String cmd) {
        Session s = user(zone, user);
        if (s != null) s.send(line("ext", cmd, ""));
        return s != null;
    }

    /** Drops a user's connection, as a kick or a network failure would. */
    public boolean disconnectUser(String zone, String user) {
        Session s;
        synchronized (this) {
            s = user(zone, user);
            if (s == null) return false;
            close(s);
        }
        if (s.socket != null) closeQuietly(s.socket);
        return true;
    }

    // ---- state ----

    private static final class Zone {
        final String name;
        final Map<String, Session> users = new LinkedHashMap<String, Session>();
        final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
        Zone(String name) { this.name = name; }
    }

    private final class Room {
        final String name, password;
        /**
         * A room has no capacity, so members grows without bound and every join is let in, unlike
         * SmartFox rooms, whose maximum user count makes a join to a full room fail.
         */
        final List<Session> members = new ArrayList<Session>();
        final List<String> messages = new ArrayList<String>(), notifications = new ArrayList<String>();
        Room(String name, String password) { this.name = name; this.password = password == null ? "" : password; }
        /**
         * A room has only these two variables, rebuilt from the histories on each call, and no
         * client line can set one, unlike SmartFox, where clients and extensions set room
         * variables of their own.
         */
        Map<String, String> variables() {
            Map<String, String> v = new LinkedHashMap<String, String>();
            v.put("messages", "[" + join(messages) + "]");
            v.put("notifications", "[" + join(notifications) + "]");
            return v;
        }
    }

    private final class Session {
        final String id = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        final String transport;
        final Socket socket; // null for BlueBox
        final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<String>();
        volatile boolean closed, polling;
        volatile long lastSeen = System.currentTimeMillis();
        Zone zone;
        String user;
        Room room;
        Map<String, Object> loginParams = new LinkedHashMap<String, Object>();
        Session(String transport, Socket socket) { this.transport = transport; this.socket = socket; }
        void send(String line) { if (!closed) out.add(line); }
    }

    private Zone zone(String name) {
        Zone z = zones.get(name);
        if (z == null) zones.put(name, z = new Zone(name));
        return z;
    }

    private Room room(String zone, String room) { Zone z = zones.get(zone); return z == null ? null : z.rooms.get(room); }
    private Session user(String zone, String user) { Zone z = zones.get(zone); return z == null ? null : z.users.get(user); }

    private synchronized Session newSession(String transport, Socket socket) {
        Session s = new Session(transport, socket);
        sessions.put(s.id, s);
        return s;
    }

    private synchronized void close(Session s) {
        if (s.closed) return;
        logout(s, false);
        sessions.remove(s.id);
        s.closed = true;
        s.out.add(CLOSED);
    }

    private synchronized void dropIdleHttpSessions() {
        long now = System.currentTimeMillis();
        for (Session s : new ArrayList<Session>(sessions.values()))
            if (s.socket == null && !s.polling && now - s.lastSeen > HTTP_IDLE_MS) close(s);
    }

    // ---- requests ----

    private void handle(final Session s, String line) {
        String[] f = split(line);
        String cmd = f[0];
        if (cmd.equals("ping") && f.length > 1) {
            pings.incrementAndGet();
            final String pong = line("pong", f[1]);
            int delay = pingDelayMs;
            ScheduledExecutorService t = timer;
            if (delay > 0 && t != null) {
                t.schedule(new Runnable() { @Override public void run() { s.send(pong); } }, delay, TimeUnit.MILLISECONDS);
            } else s.send(pong);
            return;
        }
        synchronized (this) {
            if (s.closed) return;
            if (cmd.equals("login") && f.length > 4) login(s, f[1], f[3], f[4]);
            else if (cmd.equals("logout")) logout(s, true);
            else if (cmd.equals("create") && f.length > 3) create(s, f[1], f[2], f[3].equals("1"));
            else if (cmd.equals("join") && f.length > 2) join(s, f[1], f[2]);
            else if (cmd.equals("pub") && f.length > 1) publicMessage(s, f[1]);
            else if (cmd.equals("bye")) close(s);
        }
    }

    private void login(Session s, String user, String zone, String params) {
        if (s.user != null) { s.send(line("loginError", "6", "Already logged in as " + s.user)); return; }
        if (user.isEmpty()) { s.send(line("loginError", "3", "Empty user name")); return; }
        if (zone.isEmpty()) { s.send(line("loginError", "2", "Empty zone name")); return; }
        // Any zone name is accepted and an unknown zone is created on the spot, unlike SmartFox,
        // which rejects a login to a zone that is not configured on the server.
        Zone z = zone(zone);
        if (z.users.containsKey(user)) { s.send(line("loginError", "6", "User already logged in: " + user)); return; }
        s.zone = z;
        s.user = user;
        s.loginParams = decode(params);
        z.users.put(user, s);
        String data = escape("server_time") + "\tl\t" + System.currentTimeMillis();
        s.send(line("login", user, zone, data));
    }

    private void logout(Session s, boolean answer) {
        if (s.user == null) return;
        leaveRoom(s);
        // Nobody else is told of the logout or of the room left, unlike SmartFox, which tells the
        // room's remaining users that the user went out.
        s.zone.users.remove(s.user);
        if (answer) s.send(line("logout", s.zone.name));
        s.user = null;
        s.zone = null;
    }

    private void create(Session s, String name, String password, boolean autoJoin) {
        if (s.user == null) { s.send(line("roomCreationError", "9", "Not logged in")); return; }
        if (name.isEmpty()) { s.send(line("roomCreationError", "10", "Empty room name")); return; }
        if (s.zone.rooms.containsKey(name)) { s.send(line("roomCreationError", "12", "Room already exists: " + name)); return; }
        Room r = new Room(name, password);
        s.zone.rooms.put(name, r);
        for (Session u : s.zone.users.values()) u.send(line("roomAdd", name));
        if (autoJoin) enter(s, r);
    }

    private void join(Session s, String name, String password) {
        if (s.user == null) { s.send(line("roomJoinError", "9", "Not logged in")); return; }
        Room r = s.zone.rooms.get(name);
        if (r == null) { s.send(line("roomJoinError", "19", "Room does not exist: " + name)); return; }
        if (!r.password.isEmpty() && !r.password.equals(password)) { s.send(line("roomJoinError", "20", "Wrong password for " + name)); return; }
        if (s.room == r) { s.send(line("roomJoinError", "21", "Already in room " + name)); return; }
        enter(s, r);
    }

    /**
     * Only the joining user gets an answer: the new room's members get no user-enter event and the
     * room left through leaveRoom gets no user-exit event, unlike SmartFox, which tells the users
     * in both rooms.
     */
    private void enter(Session s, Room r) {
        leaveRoom(s);
        r.members.add(s);
        s.room = r;
        Map<String, String> v = r.variables();
        s.send(line("roomJoin", r.name, "messages", v.get("messages"), "notifications", v.get("notifications")));
    }

    private void leaveRoom(Session s) {
        if (s.room != null) s.room.members.remove(s);
        s.room = null;
    }

    private void publicMessage(Session s, String message) {
        Room r = s.room;
        if (r == null) return;
        r.messages.add("{\"user\":" + json(s.user) + ",\"message\":" + json(message) + ",\"time\":" + System.currentTimeMillis() + "}");
        trim(r.messages);
        String vars = line("roomVars", r.name, "messages", r.variables().get("messages"));
        String pub = line("pub", r.name, s.user, message);
        for (Session m : r.members) { m.send(vars); m.send(pub); }
    }

    private void trim(List<String> history) { while (history.size() > historyLimit) history.remove(0); }

    // ---- transport ----

    private void serve(Socket sock) {
        Session s = null;
        try {
            InputStream in = sock.getInputStream();
            sock.setSoTimeout(30000);
            String first = readLine(in);
            if (first == null) return;
            if (first.matches("[A-Z]+ \\S+ HTTP/1\\.[01]")) { serveHttp(sock, in, first); return; }
            if (!first.startsWith("hello")) return;
            sock.setSoTimeout(0);
            sock.setTcpNoDelay(true);
            s = newSession("socket", sock);
            startWriter(s, sock.getOutputStream());
            s.send(line("hello", s.id));
            for (String l; (l = readLine(in)) != null; ) handle(s, l);
        } catch (IOException | RuntimeException e) {
            // the connection ended
        } finally {
            if (s != null) close(s);
            sockets.remove(sock);
            closeQuietly(sock);
        }
    }

    private void startWriter(final Session s, final OutputStream os) {
        daemon("ChatServer-writer").newThread(new Runnable() {
            @Override public void run() {
                try {
                    while (true) {
                        List<String> batch = new ArrayList<String>();
                        batch.add(s.out.take());
                        s.out.drainTo(batch);
                        StringBuilder b = new StringBuilder();
                        for (String l : batch) { if (l == CLOSED) break; b.append(l).append('\n'); }
                        os.write(b.toString().getBytes(UTF8));
                        os.flush();
                        if (batch.contains(CLOSED)) break;
                    }
                } catch (IOException | InterruptedException ignored) {
                }
                closeQuietly(s.socket);
            }
        }).start();
    }

    private void serveHttp(Socket sock, InputStream in, String requestLine) throws IOException {
        Map<String, String> headers = new HashMap<String, String>();
        for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
            int c = h.indexOf(':');
            if (c > 0) headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
        }
        String[] rl = requestLine.split(" ");
        if (!rl[0].equals("POST")) { respond(sock, 405, "Method Not Allowed", "BlueBox takes POST requests\n"); return; }
        int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
        if (length < 0 || length > MAX_LINE) { respond(sock, 413, "Payload Too Large", ""); return; }
        byte[] body = new byte[length];
        for (int n = 0; n < length; ) {
            int r = in.read(body, n, length - n);
            if (r < 0) throw new IOException("short body");
            n += r;
        }
        Session s = null;
        StringBuilder reply = new StringBuilder();
        boolean poll = false;
        for (String l : new String(body, UTF8).split("\n")) {
            if (l.isEmpty()) continue;
            if (l.startsWith("hello")) {
                s = newSession("http", null);
                reply.append(line("hello", s.id)).append('\n');
                continue;
            }
            if (s == null) {
                synchronized (this) { s = sessions.get(headers.get(SESSION_HEADER_LC)); }
                if (s == null) { respond(sock, 404, "Not Found", "no such session\n"); return; }
            }
            s.lastSeen = System.currentTimeMillis();
            if (l.equals("poll")) poll = true; else handle(s, l);
        }
        if (poll && !s.closed) {
            s.polling = true;
            try {
                String first = s.out.poll(POLL_WAIT_MS, TimeUnit.MILLISECONDS);
                List<String> batch = new ArrayList<String>();
                if (first != null) { batch.add(first); s.out.drainTo(batch); }
                for (String l : batch) if (l != CLOSED) reply.append(l).append('\n');
            } catch (InterruptedException e) {
                return;
            } finally {
                s.polling = false;
                s.lastSeen = System.currentTimeMillis();
            }
        }
        if (poll && s.closed && reply.length() == 0) { respond(sock, 404, "Not Found", "session closed\n"); return; }
        respond(sock, 200, "OK", reply.toString());
    }

    private static final String SESSION_HEADER_LC = "x-bluebox-session";

    private static void respond(Socket sock, int code, String reason, String body) throws IOException {
        byte[] b = body.getBytes(UTF8);
        String head = "HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
                + b.length + "\r\nConnection: close\r\n\r\n";
        OutputStream os = sock.getOutputStream();
        os.write(head.getBytes(UTF8));
        os.write(b);
        os.flush();
    }

    // ---- wire format (as sfs2x.client.core.Wire) ----

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (b.size() >= MAX_LINE) throw new IOException("line too long");
            b.write(c);
        }
        if (c < 0 && b.size() == 0) return null;
        String s = new String(b.toByteArray(), UTF8);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    static String escape(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%') b.append("%25"); else if (c == '\t') b.append("%09");
            else if (c == '\n') b.append("%0A"); else if (c == '\r') b.append("%0D"); else b.append(c);
        }
        return b.toString();
    }

    static String unescape(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) { b.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16)); i += 2; }
            else b.append(c);
        }
        return b.toString();
    }

    static String line(String... fields) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < fields.length; i++) b.append(i > 0 ? "\t" : "").append(escape(fields[i]));
        return b.toString();
    }

    static String[] split(String line) {
        String[] f = line.split("\t", -1);
        for (int i = 0; i < f.length; i++) f[i] = unescape(f[i]);
        return f;
    }

    /** A data object field: key, type (s l i b d o), value; nested objects stay in their wire form. */
    static Map<String, Object> decode(String s) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        if (s.isEmpty()) return m;
        String[] f = split(s);
        for (int i = 0; i + 2 < f.length; i += 3) {
            String t = f[i + 1], v = f[i + 2];
            m.put(f[i], t.equals("l") ? (Object) Long.valueOf(v) : t.equals("i") ? (Object) Integer.valueOf(v)
                    : t.equals("b") ? (Object) Boolean.valueOf(v) : t.equals("d") ? (Object) Double.valueOf(v)
                    : t.equals("o") ? (Object) decode(v) : v);
        }
        return m;
    }

    static String json(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c < 0x20 || c == 0x2028 || c == 0x2029) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static String join(List<String> items) {
        StringBuilder b = new StringBuilder();
        for (String i : items) b.append(b.length() > 0 ? "," : "").append(i);
        return b.toString();
    }

    private static void closeQuietly(Socket s) { if (s != null) try { s.close(); } catch (IOException ignored) { } }

    private static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            @Override public Thread newThread(Runnable r) { Thread t = new Thread(r, name); t.setDaemon(true); return t; }
        };
    }
}
