// StubServer: a local stand-in for the app's server, written for the tests and tries; not the real server.
// TCP 127.0.0.1:4018 (reads u16 frames, writes int32 frames) and a small raw HTTP/1.1 server on
// 127.0.0.1:8080 (POST / polling with the mrgkie cookie, /register + /reg, /getSvrAddr).
// Users, profiles, friends, IM accounts and balances come from a data file (stubs/data.txt);
// changes live in memory. Run: java stubs/stub/StubServer.java stubs/data.txt
package stub;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.Period;
import java.util.*;

public class StubServer {
    static final String[] PROFILE_KEYS = {"nick=4", "name=5", "email=6", "mobile=8", "website=9", "gender=10",
            "birthday=11", "location=14", "weight=21", "height=22", "intro=23", "picture=24"};
    static final int RATE = 10; // balance units per minute of talk time
    static boolean verbose;

    static class User {
        String name, pass;
        int id, balance;
        final TreeMap<Integer, String> prof = new TreeMap<>();
        final Set<String> friends = new LinkedHashSet<>();   // names this user added
        final List<String[]> accts = new ArrayList<>();       // {protocol, id, password given at adding}
        final Set<String> imOn = new HashSet<>();             // "protocol:id" logged in
    }

    static class Chat {
        int proto;
        String id;
        final TreeMap<Integer, String> f = new TreeMap<>();
        Chat(int proto, String id) { this.proto = proto; this.id = id; }
        String key() { return proto + ":" + id; }
    }

    /** One login (or one TCP connection before login). TCP writes at once; HTTP queues in outbox. */
    class Session {
        User user;
        Socket sock;
        OutputStream out;
        String cookie;
        byte[] reply;
        final List<byte[]> outbox = new ArrayList<>();
        volatile long seen = System.currentTimeMillis();
        volatile boolean dead;

        synchronized void send(byte[] pkt) {
            if (pkt.length < 13) { log("dropped short packet"); return; }
            if (out == null) { outbox.add(pkt); return; }
            try {
                out.write(new byte[]{(byte) (pkt.length >>> 24), (byte) (pkt.length >>> 16), (byte) (pkt.length >>> 8), (byte) pkt.length});
                out.write(pkt);
                out.flush();
            } catch (IOException e) { dead = true; }
        }

        /** The HTTP response body: the login reply alone, else everything queued, as int32 frames. */
        synchronized byte[] drain() {
            List<byte[]> l = reply != null ? List.of(reply) : outbox;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (byte[] p : l) { b.writeBytes(new W().i(p.length).bytes()); b.writeBytes(p); }
            if (reply == null) outbox.clear();
            reply = null;
            return b.toByteArray();
        }

        boolean live() { return !dead && (sock != null || System.currentTimeMillis() - seen < 60000); }
    }

    /** Big-endian writer with the block helpers. */
    static class W extends DataOutputStream {
        W() { super(new ByteArrayOutputStream()); }
        W b(int v) { try { write(v); } catch (IOException e) { } return this; }
        W i(int v) { try { writeInt(v); } catch (IOException e) { } return this; }
        W s(int v) { try { writeShort(v); } catch (IOException e) { } return this; }
        W raw(byte[] v) { try { write(v); } catch (IOException e) { } return this; }
        W bb(String v) { byte[] x = utf(v); return b(x.length).raw(x); }
        W sb(String v) { byte[] x = utf(v); return s(x.length).raw(x); }
        W ib(String v) { byte[] x = utf(v); return i(x.length).raw(x); }
        W chat(Chat c) {
            b(c.proto).bb(c.id).b(c.f.size());
            for (Map.Entry<Integer, String> e : c.f.entrySet()) b(e.getKey()).sb(e.getValue());
            return this;
        }
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
    }

    /** Reader over one payload. */
    static class R extends DataInputStream {
        R(byte[] b) { super(new ByteArrayInputStream(b)); }
        String blk(int len) throws IOException { byte[] x = new byte[len]; readFully(x); return new String(x, StandardCharsets.UTF_8); }
        String bb() throws IOException { return blk(readUnsignedByte()); }
        String sb() throws IOException { return blk(readUnsignedShort()); }
        String ib() throws IOException { return blk(readInt()); }
        Chat chat() throws IOException {
            Chat c = new Chat(readUnsignedByte(), bb());
            for (int n = readUnsignedByte(); n > 0; n--) { int k = readUnsignedByte(); c.f.put(k, sb()); }
            return c;
        }
    }

    static byte[] utf(String s) { return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8); }

    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> network = new HashMap<>();   // IM network: "protocol:id" -> password
    final Map<String, Session> online = new HashMap<>();   // user name -> current session
    final Map<String, Session> cookies = new HashMap<>();
    final Set<String> regCodes = new HashSet<>();
    /** Users served "elsewhere": their login answers result 1 until /getSvrAddr has been asked for them. */
    public final Set<String> elsewhere = Collections.synchronizedSet(new HashSet<>());
    final Set<Socket> conns = Collections.synchronizedSet(new HashSet<>());
    final Random rnd = new Random();
    ServerSocket tcp, http;
    int httpPort, version = 1;

    public static StubServer start(String dataFile) throws IOException { return start(dataFile, 4018, 8080); }

    public static StubServer start(String dataFile, int tcpPort, int httpPort) throws IOException {
        StubServer s = new StubServer();
        s.load(dataFile);
        s.tcp = bind(tcpPort);
        s.http = bind(httpPort);
        s.httpPort = s.http.getLocalPort();
        s.acceptLoop(s.tcp, true);
        s.acceptLoop(s.http, false);
        return s;
    }

    public void stop() {
        try { tcp.close(); } catch (IOException e) { }
        try { http.close(); } catch (IOException e) { }
        synchronized (conns) { for (Socket c : conns) try { c.close(); } catch (IOException e) { } }
    }

    public static void main(String[] args) throws Exception {
        verbose = true;
        start(args.length > 0 ? args[0] : "stubs/data.txt");
        System.out.println("stub server listening on 127.0.0.1:4018 and :8080");
        Thread.currentThread().join();
    }

    // ---- read accessors for tests ----
    public synchronized boolean exists(String user) { return users.containsKey(user); }
    public synchronized boolean isOnline(String user) { Session s = online.get(user); return s != null && s.live(); }
    public synchronized int balance(String user) { return users.get(user).balance; }
    public synchronized String profile(String user, int key) { return users.get(user).prof.get(key); }
    public synchronized List<String> friends(String user) { return new ArrayList<>(users.get(user).friends); }
    /** The user's IM accounts as "protocol:id". */
    public synchronized List<String> accounts(String user) {
        List<String> r = new ArrayList<>();
        for (String[] a : users.get(user).accts) r.add(a[0] + ":" + a[1]);
        return r;
    }

    void log(String line) {
        received.add(line);
        if (verbose) System.out.println(line);
    }

    static ServerSocket bind(int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        return ss;
    }

    void acceptLoop(ServerSocket ss, boolean isTcp) {
        thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket c = ss.accept();
                    conns.add(c);
                    thread(() -> {
                        try { if (isTcp) serveTcp(c); else serveHttp(c); } catch (Exception e) { if (verbose) System.out.println("connection: " + e); }
                        finally { conns.remove(c); try { c.close(); } catch (IOException e) { } }
                    });
                } catch (IOException e) { }
            }
        });
    }

    static void thread(Runnable r) { Thread t = new Thread(r); t.setDaemon(true); t.start(); }

    // ---- data file ----
    void load(String file) throws IOException {
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] p = line.split("\\|");
            switch (p[0]) {
                case "user": {
                    User u = new User();
                    u.name = p[1]; u.pass = p[2]; u.id = Integer.parseInt(p[3]); u.balance = Integer.parseInt(p[4]);
                    users.put(u.name, u);
                    break;
                }
                case "profile":
                    for (int i = 2; i < p.length; i++) {
                        String k = p[i].substring(0, p[i].indexOf('=')), v = p[i].substring(p[i].indexOf('=') + 1);
                        for (String pk : PROFILE_KEYS) if (pk.startsWith(k + "=")) users.get(p[1]).prof.put(Integer.parseInt(pk.substring(k.length() + 1)), v);
                    }
                    break;
                case "friend":
                    users.get(p[1]).friends.add(p[2]);
                    if (p.length < 4 || !p[3].equals("oneway")) users.get(p[2]).friends.add(p[1]);
                    break;
                case "im":
                    users.get(p[1]).accts.add(new String[]{p[2], p[3], p[4]});
                    network.put(p[2] + ":" + p[3], p[4]);
                    break;
                default:
                    throw new IOException("bad data line: " + line);
            }
        }
    }

    // ---- packets ----
    static byte[] data(String id, int handler, byte[] payload) {
        byte[] x = utf(id);
        return new W().i(0).i(x.length).raw(x).i(handler).raw(payload).bytes();
    }

    static byte[] loginReply(int result) {
        return new W().i(3).i(result).i(1).i(0).i(0).i((int) (System.currentTimeMillis() / 1000)).i(0).bytes();
    }

    /** Handles one client frame (packet without its u16 length). */
    void frame(Session s, byte[] f) {
        try {
            R in = new R(f);
            int type = in.readInt();
            if (type == 3) {
                byte[] blk = new byte[128];
                in.read(blk);
                login(s, blk);
            } else if (type == 0) {
                String id = in.blk(in.readInt());
                int handler = in.readInt();
                byte[] payload = in.readAllBytes();
                if (s.user == null || s.dead) { log("dropped h" + handler + (s.user == null ? " before login" : " after kick")); return; }
                synchronized (this) { dispatch(s, id, handler, payload); }
            } else if (type == 1 && s.sock != null && s.user != null) {
                log("ping " + s.user.name); // keep-alive over TCP (over HTTP every POST ends with one)
            } // 2 = control: ignored
        } catch (IOException e) { log((s.user == null ? "" : s.user.name + " ") + "bad frame " + e); }
    }

    void login(Session s, byte[] blk) {
        int mode = ((blk[16] & 255) << 24) | ((blk[17] & 255) << 16) | ((blk[18] & 255) << 8) | (blk[19] & 255);
        int end = 24;
        while (end < 128 && blk[end] != 0) end++;
        String name = new String(blk, 24, end - 24, StandardCharsets.ISO_8859_1);
        boolean ok;
        synchronized (this) {
            User u = users.get(name);
            byte[] expect = new byte[16];
            if (u != null && mode == 1) {
                try { expect = MessageDigest.getInstance("MD5").digest(utf(u.pass)); } catch (Exception e) { throw new RuntimeException(e); }
            } else if (u != null) {
                byte[] pb = u.pass.getBytes();
                System.arraycopy(pb, 0, expect, 0, Math.min(16, pb.length));
            }
            boolean moved = elsewhere.contains(name);
            ok = u != null && Arrays.equals(expect, Arrays.copyOf(blk, 16)) && !moved;
            log("login " + name + (ok ? " ok" : moved ? " elsewhere" : " fail") + (s.sock != null ? " tcp" : " http"));
            if (ok) {
                if (s.user != null) endSession(s);
                Session old = online.get(name);
                if (old != null && old != s) {
                    log("kick " + name);
                    old.send(new W().i(2).i(0).i(5).i(1).bytes());
                    old.dead = true;
                    imOffline(u);
                }
                s.user = u;
                online.put(name, s);
            }
            // sent under the lock so no push can come first; over HTTP it travels alone
            if (s.out == null) s.reply = loginReply(ok ? 0 : 1);
            else s.send(loginReply(ok ? 0 : 1));
        }
    }

    synchronized void endSession(Session s) {
        if (s.user != null && online.get(s.user.name) == s) {
            online.remove(s.user.name);
            imOffline(s.user);
        }
    }

    void push(User u, byte[] pkt) {
        Session s = online.get(u.name);
        if (s != null && !s.dead) s.send(pkt);
    }

    void dispatch(Session s, String id, int handler, byte[] payload) throws IOException {
        User u = s.user;
        R in = new R(payload);
        int t = in.readUnsignedByte();
        String head = u.name + " h" + handler + " t" + t;
        if (handler == 5) im(s, id, t, in, head);
        else if (handler == 14) { in.readUnsignedByte(); friends(s, id, t, in, head); }
        else if (handler == 19 || handler == 24) {
            if (t == 50) {
                log(head);
                s.send(data(id, 19, new W().b(50).i(u.balance).bytes()));
            } else if (t == 1 || t == 2) {
                String own = in.bb(), dest = in.bb();
                log(head + " " + own + " " + dest);
                boolean low = u.balance < RATE;
                if (t == 2) s.send(data(id, 24, new W().b(2).i(low ? 0 : u.balance * 60 / RATE).bytes()));
                else s.send(data(id, 24, new W().b(1).b(low ? 1 : 0).i(u.balance / RATE).bytes()));
            } else log(head + " ignored");
        } else log(head + " ignored");
    }

    // ---- handler 5: IM accounts ----
    String[] acct(User u, Chat c) {
        for (String[] a : u.accts) if (a[0].equals(String.valueOf(c.proto)) && a[1].equals(c.id)) return a;
        return null;
    }

    byte[] accountList(String id, User u) {
        W w = new W().b(6);
        for (String[] a : u.accts) w.chat(new Chat(Integer.parseInt(a[0]), a[1]));
        return data(id, 5, w.bytes());
    }

    /** The account as a buddy seen by others: online while its owner is logged in to it. */
    Chat buddy(User owner, String[] a) {
        Chat c = new Chat(Integer.parseInt(a[0]), a[1]);
        Session s = online.get(owner.name);
        c.f.put(1, s != null && s.live() && owner.imOn.contains(c.key()) ? "1" : "0");
        c.f.put(4, owner.prof.getOrDefault(4, a[1]));
        return c;
    }

    /** Tells every other user logged in to an account on the same protocol about a's state. */
    void presence(User owner, String[] a) {
        for (User v : users.values()) {
            if (v == owner) continue;
            for (String[] b : v.accts) {
                if (b[0].equals(a[0]) && v.imOn.contains(b[0] + ":" + b[1]))
                    push(v, data("", 5, new W().b(7).chat(new Chat(Integer.parseInt(b[0]), b[1])).chat(buddy(owner, a)).bytes()));
            }
        }
    }

    void imOffline(User u) {
        for (String[] a : u.accts) if (u.imOn.remove(a[0] + ":" + a[1])) presence(u, a);
    }

    void im(Session s, String id, int t, R in, String head) throws IOException {
        User u = s.user;
        if (t == 6) { log(head); s.send(accountList(id, u)); return; }
        if (t != 1 && t != 2 && t != 4 && t != 5 && t != 11) { log(head + " ignored"); return; }
        Chat c = in.chat();
        String[] a = acct(u, c);
        if (t == 1) {
            Chat to = in.chat();
            String text = in.ib();
            log(head + " " + c.key() + ">" + to.key() + " " + text);
            Chat from = new Chat(c.proto, c.id);
            from.f.put(1, "1");
            from.f.put(4, u.prof.getOrDefault(4, c.id));
            for (User v : users.values())
                if (v != u && acct(v, to) != null)
                    push(v, data("", 5, new W().b(1).chat(from).chat(new Chat(to.proto, to.id)).ib(text).bytes()));
        } else if (t == 2) {
            String pw = c.f.getOrDefault(2, "");
            log(head + " " + c.key());
            if (a == null) u.accts.add(new String[]{String.valueOf(c.proto), c.id, pw});
            else a[2] = pw;
            network.putIfAbsent(c.key(), pw);
            s.send(data(id, 5, new W().b(10).chat(new Chat(c.proto, c.id)).b(0).bytes()));
            s.send(accountList("", u));
        } else if (t == 11) {
            log(head + " " + c.key());
            if (a != null) {
                u.accts.remove(a);
                if (u.imOn.remove(c.key())) presence(u, a);
            }
            s.send(accountList("", u));
        } else if (t == 5) {
            log(head + " " + c.key());
            if (a != null && u.imOn.remove(c.key())) presence(u, a);
        } else {
            String pw = a == null ? null : c.f.getOrDefault(2, a[2]);
            boolean ok = pw != null && pw.equals(network.get(c.key()));
            log(head + " " + c.key() + (ok ? " ok" : " fail"));
            Chat acc = new Chat(c.proto, c.id);
            s.send(data(id, 5, new W().b(4).chat(acc).b(ok ? 0 : 1).bytes()));
            if (!ok) return;
            u.imOn.add(c.key());
            W w = new W().b(7).chat(acc);
            for (User v : users.values())
                if (v != u) for (String[] b : v.accts) if (b[0].equals(a[0])) w.chat(buddy(v, b));
            s.send(data(id, 5, w.bytes()));
            presence(u, a);
        }
    }

    // ---- handler 14: friends ----
    byte[] profile(User v, User viewer) {
        TreeMap<Integer, String> f = new TreeMap<>(v.prof);
        if (viewer != null) {
            int rel = (viewer.friends.contains(v.name) ? 1 : 0) | (v.friends.contains(viewer.name) ? 2 : 0);
            if (rel != 0) f.put(1, String.valueOf(rel));
        }
        Session s = online.get(v.name);
        f.put(3, s != null && s.live() ? "1" : "0");
        W w = new W().b(8).i(v.id).bb(v.name).b(f.size());
        for (Map.Entry<Integer, String> e : f.entrySet()) w.b(e.getKey()).sb(e.getValue());
        return w.bytes();
    }

    static int age(User v) {
        try { return Period.between(LocalDate.parse(v.prof.get(11).substring(0, 10)), LocalDate.now()).getYears(); }
        catch (Exception e) { return -1; }
    }

    void friends(Session s, String id, int t, R in, String head) throws IOException {
        User u = s.user;
        if (t == 2) {
            log(head);
            s.send(data(id, 14, new W().b(6).b(0).raw(profile(u, null)).bytes()));
            s.send(friendList(id, u));
        } else if (t == 1) {
            in.readInt();
            int to = in.readInt(), kind = in.readUnsignedByte();
            String text = in.ib();
            log(head + " to=" + to + " " + text);
            for (User v : users.values())
                if (v.id == to) push(v, data("", 14, new W().b(1).b(0).i(u.id).i(to).b(kind).ib(text).bytes()));
        } else if (t == 4) {
            int h = in.readInt();
            User f = null;
            for (User v : users.values()) if (v.name.hashCode() == h && v != u) f = v;
            log(head + " " + (f == null ? "unknown " + h : f.name));
            if (f == null) return;
            u.friends.add(f.name);
            version++;
            s.send(data(id, 14, new W().b(7).b(0).raw(profile(f, u)).bytes()));
        } else if (t == 11) {
            in.readUnsignedByte();
            int pid = in.readInt();
            String pname = in.bb();
            StringBuilder sb = new StringBuilder(head + " " + pid + " " + pname);
            for (int n = in.readUnsignedByte(); n > 0; n--) {
                int k = in.readUnsignedByte();
                String v = in.ib();
                sb.append(" ").append(k).append("=").append(v);
                if (v.isEmpty()) u.prof.remove(k); else u.prof.put(k, v);
            }
            log(sb.toString());
        } else if (t == 12) {
            int seq = Math.max(0, in.readInt()), size = in.readUnsignedShort();
            Map<Integer, String> q = new TreeMap<>();
            while (in.available() > 0) { int k = in.readUnsignedByte(); q.put(k, in.sb()); }
            log(head + " " + seq + " " + q);
            List<User> hits = new ArrayList<>();
            for (User v : users.values()) {
                if (v == u) continue;
                if (q.containsKey(8) && !q.get(8).equals(v.prof.get(14))) continue;
                if (q.containsKey(5) && !(v.prof.getOrDefault(4, "").toLowerCase().contains(q.get(5).toLowerCase()))) continue;
                if (q.containsKey(9) && !"1".equals(v.prof.get(24))) continue;
                if (q.containsKey(1) && !q.get(1).equals(v.prof.get(10))) continue;
                if (q.containsKey(2) && !(online.get(v.name) != null && online.get(v.name).live())) continue;
                int age = age(v);
                if (q.containsKey(3) && (age < 0 || age < Integer.parseInt(q.get(3)))) continue;
                if (q.containsKey(4) && (age < 0 || age > Integer.parseInt(q.get(4)))) continue;
                hits.add(v);
            }
            List<User> page = hits.subList(Math.min(seq, hits.size()), Math.min(seq + Math.min(size <= 0 ? 20 : size, 20), hits.size()));
            W w = new W().b(12).b(0).i(hits.size()).i(0).s(page.size());
            for (User v : page) w.raw(profile(v, u));
            s.send(data(id, 14, w.bytes()));
        } else log(head + " ignored");
    }

    byte[] friendList(String id, User u) {
        W w = new W().b(2).b(0).i(version).s(u.friends.size());
        for (String f : u.friends) w.raw(profile(users.get(f), u));
        return data(id, 14, w.bytes());
    }

    // ---- TCP ----
    void serveTcp(Socket c) throws IOException {
        Session s = new Session();
        s.sock = c;
        s.out = new BufferedOutputStream(c.getOutputStream());
        DataInputStream in = new DataInputStream(new BufferedInputStream(c.getInputStream()));
        try {
            while (true) {
                int len;
                try { len = in.readUnsignedShort(); } catch (EOFException e) { break; }
                byte[] f = new byte[len];
                in.readFully(f);
                if (len >= 4) frame(s, f);
            }
        } finally { s.dead = true; endSession(s); }
    }

    // ---- HTTP ----
    static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        int ch;
        while ((ch = in.read()) >= 0 && ch != '\n') if (ch != '\r') b.append((char) ch);
        return ch < 0 && b.length() == 0 ? null : b.toString();
    }

    void serveHttp(Socket c) throws IOException {
        InputStream in = new BufferedInputStream(c.getInputStream());
        String req = line(in);
        if (req == null || req.isEmpty()) return;
        Map<String, String> hdr = new HashMap<>();
        for (String h; (h = line(in)) != null && !h.isEmpty(); ) {
            int i = h.indexOf(':');
            if (i > 0) hdr.put(h.substring(0, i).trim().toLowerCase(), h.substring(i + 1).trim());
        }
        byte[] body = in.readNBytes(Integer.parseInt(hdr.getOrDefault("content-length", "0")));
        String[] rl = req.split(" ");
        String method = rl[0], path = rl.length > 1 ? rl[1] : "/";
        if (path.startsWith("http://")) path = path.indexOf('/', 7) < 0 ? "/" : path.substring(path.indexOf('/', 7));
        String query = path.contains("?") ? path.substring(path.indexOf('?') + 1) : "";
        path = path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
        String base = "http://127.0.0.1:" + httpPort;
        String extra = "";
        byte[] out;
        int status = 200;
        if (path.equals("/register")) {
            out = utf(base + "/reg");
        } else if (path.equals("/reg")) {
            out = utf(register(hdr.get("c"), new String(body, StandardCharsets.UTF_8)));
            if (!hdr.containsKey("c")) {
                String code = String.valueOf(100000 + rnd.nextInt(900000));
                synchronized (this) { regCodes.add(code); }
                extra = "sc: " + code + "\r\n";
            }
        } else if (path.equals("/getSvrAddr")) {
            if (!query.startsWith("user=")) out = utf(base + "/getSvrAddr");
            else {
                String user = query.substring(5);
                boolean known;
                synchronized (this) { known = users.containsKey(user); elsewhere.remove(user); }
                log("getSvrAddr " + user + (known ? " known" : " unknown"));
                out = utf(known ? "server=127.0.0.1" : "1");
            }
        } else if (method.equals("POST")) {
            String cookie = hdr.getOrDefault("mrgkie", "");
            Session s;
            synchronized (this) { s = cookies.get(cookie); }
            boolean fresh = s == null;
            if (fresh) s = new Session();
            s.seen = System.currentTimeMillis();
            R r = new R(body);
            while (r.available() >= 2) {
                byte[] f = new byte[r.readUnsignedShort()];
                r.readFully(f);
                if (f.length >= 4) frame(s, f);
            }
            if (fresh && s.user != null) {
                synchronized (this) {
                    s.cookie = String.format("%032x", new java.math.BigInteger(128, rnd));
                    cookies.put(s.cookie, s);
                }
                extra = "Set-mrgkie: " + s.cookie + "\r\n";
            }
            out = s.drain();
            if (s.dead) synchronized (this) { cookies.remove(cookie); }
        } else {
            status = 404;
            out = utf("not found");
        }
        OutputStream o = c.getOutputStream();
        o.write(utf("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: application/octet-stream\r\n"
                + "Content-Length: " + out.length + "\r\nConnection: close\r\n" + extra + "\r\n"));
        o.write(out);
        o.flush();
    }

    /** Second step of /reg (with the c header): creates the user. The first step (no c) returns "". */
    synchronized String register(String code, String body) {
        if (code == null) return "";
        Map<String, String> f = new HashMap<>();
        for (String kv : body.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) f.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        int id = 1000;
        for (User v : users.values()) id = Math.max(id, v.id);
        User u = new User();
        u.id = id + 1;
        u.balance = 100;
        if ("gen".equals(f.get("a"))) {
            u.name = "!guest" + u.id + f.getOrDefault("d", "@unreg.chatservice.example");
            u.pass = String.valueOf(100000 + rnd.nextInt(900000));
        } else {
            u.name = f.getOrDefault("e", "");
            u.pass = f.getOrDefault("p", "");
            if (f.containsKey("m")) u.prof.put(8, f.get("m"));
        }
        String r = !regCodes.remove(code) || u.name.isEmpty() || u.pass.isEmpty() ? "2" : users.containsKey(u.name) ? "1" : "0";
        log("register " + u.name + " r=" + r);
        if (!r.equals("0")) return "r=" + r + "\r\n";
        users.put(u.name, u);
        return "r=0\r\ne=" + u.name + "\r\np=" + u.pass + "\r\n";
    }
}
