package com.lornebex.app;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The host half of Lornebex Nearby (NearbyClient is the guest half).
 *
 *   • A TCP server on every interface, advertised over NSD as "Lornebex-<code>"
 *     (type _lornebex._tcp, TXT code / host / room). A multicast lock is held while hosting.
 *   • The roster lists the host first, then the guests in join order. Every roster change
 *     goes to all guests as a `state` frame, then a `presence` frame.
 *   • Guest frames other than hello / ping / pong / bye / answers are stamped with the
 *     sender's id and the next room seq, handed to the listener and relayed to every guest,
 *     the sender included, except draw_sync and draw_state (the host's drawing answers those).
 *   • One reader and one writer thread per guest; only the writer writes, from a bounded
 *     queue. A guest that drops without `bye` keeps its place for a grace period, so its one
 *     reconnect finds the same id. Listener callbacks arrive on the main thread.
 */
public final class NearbyHost {

    public interface Listener {
        void onStarted(JSONObject info);
        void onGuestJoined(JSONObject member);
        void onGuestLeft(String userId);
        void onAnswers(String userId, JSONObject answers, int score);
        void onChat(JSONObject message);
        void onHostError(String message);
        void onCustom(JSONObject message);
    }

    /** The port a room listens on, and the one a manual join (connectManual) dials. */
    public static final int PORT = 47622;
    public static final String SERVICE_TYPE = "_lornebex._tcp";

    /** Frames are at most this many bytes of UTF-8 JSON. */
    static final int MAX_FRAME = 65536;
    private static final int QUEUE_CAP = 64;
    /** The empty frame tells a writer to close its socket once the frames before it are out. */
    private static final byte[] CLOSE = new byte[0];
    /** Heartbeat period, guest silence that ends its link, and the wait before a dropped guest
     *  leaves the roster. Not final so that tests can shorten them. */
    static long pingMs = 10_000, silenceMs = 35_000, graceMs = 10_000;

    /** The UTF-8 body of one frame (the caller writes the length); null when it is too long to send. */
    public static byte[] frame(JSONObject obj) {
        byte[] body = obj.toString().getBytes(StandardCharsets.UTF_8);
        return body.length > MAX_FRAME ? null : body;
    }

    /** One roster member; conn is null while a dropped guest waits out its grace period. */
    private final class Member {
        final JSONObject entry;
        Conn conn;
        Member(JSONObject entry) { this.entry = entry; }
        String id() { return entry.optString("user", ""); }
    }

    /** One guest socket with its writer queue. */
    private final class Conn {
        final Socket socket;
        final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>(QUEUE_CAP);
        volatile long lastHeardMs = System.currentTimeMillis();
        Member member;
        Conn(Socket s) { socket = s; }
    }

    private final Context appCtx;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "lornebex-nb-host-timer");
        t.setDaemon(true);
        return t;
    });
    /** Members and connections, host first; guarded by itself, as is the seq counter. */
    private final List<Member> members = new ArrayList<>();
    private final List<Conn> conns = new ArrayList<>();
    private int seq;
    private volatile Listener listener;
    private volatile boolean stopped;
    private String code = "";
    private String myId = "nb:host:me";
    private volatile ServerSocket server;
    private NsdManager nsd;
    private NsdManager.RegistrationListener registration;
    private WifiManager.MulticastLock multicastLock;

    public NearbyHost(Context context) { this.appCtx = context.getApplicationContext(); }

    /** Open the room: listen, then advertise. onStarted({code, port, service}) follows once the
     *  room is advertised; bind and NSD failures arrive as onHostError. */
    public void start(String roomCode, String roomName, String myName, String myAvatar, String myPid) {
        code = roomCode == null ? "" : roomCode;
        if (myPid != null && !myPid.isEmpty()) myId = "nb:host:" + myPid;
        JSONObject me = new JSONObject();
        try {
            me.put("user", myId);
            me.put("name", myName == null || myName.isEmpty() ? "Family" : myName);
            me.put("avatar", myAvatar == null || myAvatar.isEmpty() ? "star" : myAvatar);
        } catch (Exception ignored) {}
        synchronized (members) { members.add(new Member(me)); }
        final String room = roomName == null ? "" : roomName;
        Thread accept = new Thread(() -> acceptLoop(me.optString("name"), room), "lornebex-nb-accept");
        accept.setDaemon(true);
        accept.start();
        timer.scheduleWithFixedDelay(this::heartbeat, pingMs, pingMs, TimeUnit.MILLISECONDS);
    }

    private void acceptLoop(String myName, String roomName) {
        try {
            ServerSocket s = new ServerSocket();
            s.setReuseAddress(true);
            // The fixed port when it is free (manual joins dial it), else any port NSD can advertise.
            try { s.bind(new InetSocketAddress(PORT)); } catch (Exception busy) { s.bind(new InetSocketAddress(0)); }
            server = s;
            if (stopped) { s.close(); return; }
            register(myName, roomName, s.getLocalPort());
            while (!stopped) {
                Socket sock = s.accept();
                sock.setTcpNoDelay(true);
                Conn c = new Conn(sock);
                synchronized (members) { conns.add(c); }
                startThread(() -> readLoop(c), "lornebex-nb-host-reader");
                startThread(() -> writeLoop(c), "lornebex-nb-host-writer");
            }
        } catch (Exception e) {
            if (!stopped) postError("The room could not open on this phone. Check Wi-Fi and try again.");
        }
    }

    private static void startThread(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void register(String myName, String roomName, int port) {
        try {
            WifiManager wm = (WifiManager) appCtx.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                multicastLock = wm.createMulticastLock("lornebex-nsd-host");
                multicastLock.setReferenceCounted(false);
                multicastLock.acquire();
            }
        } catch (Exception ignored) {}
        final String service = "Lornebex-" + code.replace(' ', '-');
        final JSONObject info = new JSONObject();
        try { info.put("code", code); info.put("port", port); info.put("service", service); } catch (Exception ignored) {}
        nsd = (NsdManager) appCtx.getSystemService(Context.NSD_SERVICE);
        if (nsd == null) { postError("Other phones cannot see this room. Join it by its code."); return; }
        NsdServiceInfo si = new NsdServiceInfo();
        si.setServiceName(service);
        si.setServiceType(SERVICE_TYPE);
        si.setPort(port);
        si.setAttribute("code", code);
        si.setAttribute("host", myName);
        si.setAttribute("room", roomName);
        registration = new NsdManager.RegistrationListener() {
            @Override public void onServiceRegistered(NsdServiceInfo s) {
                final Listener l = listener;
                if (l != null) main.post(() -> l.onStarted(info));
            }
            @Override public void onRegistrationFailed(NsdServiceInfo s, int err) {
                postError("Other phones cannot see this room. Join it by its code.");
            }
            @Override public void onServiceUnregistered(NsdServiceInfo s) {}
            @Override public void onUnregistrationFailed(NsdServiceInfo s, int err) {}
        };
        try { nsd.registerService(si, NsdManager.PROTOCOL_DNS_SD, registration); }
        catch (Exception e) { registration = null; postError("Other phones cannot see this room. Join it by its code."); }
    }

    private void postError(String msg) {
        final Listener l = listener;
        if (l != null) main.post(() -> l.onHostError(msg));
    }

    // ─── Per-guest I/O ───

    private void writeLoop(Conn c) {
        try {
            DataOutputStream out = new DataOutputStream(c.socket.getOutputStream());
            while (true) {
                byte[] f = c.queue.take();
                if (f == CLOSE) break;
                out.writeInt(f.length); out.write(f); out.flush();
            }
        } catch (Exception ignored) {}
        try { c.socket.close(); } catch (Exception ignored) {}
    }

    private void readLoop(Conn c) {
        boolean bye = false;
        try {
            DataInputStream in = new DataInputStream(c.socket.getInputStream());
            while (!stopped) {
                int len = in.readInt();
                if (len < 0 || len > MAX_FRAME) break;
                byte[] buf = new byte[len];
                in.readFully(buf);
                JSONObject msg = new JSONObject(new String(buf, StandardCharsets.UTF_8));
                c.lastHeardMs = System.currentTimeMillis();
                String t = msg.optString("t", "");
                if ("bye".equals(t)) { bye = true; break; }
                if ("hello".equals(t)) { onHello(c, msg); continue; }
                if (c.member == null) continue;        // nothing counts before the hello
                if ("ping".equals(t)) { enqueue(c, plain("pong")); continue; }
                if ("pong".equals(t)) continue;
                final Listener l = listener;
                final String from = c.member.id();
                if ("answers".equals(t)) {
                    JSONObject a = msg.optJSONObject("answers");
                    int score = msg.optInt("score", 0);
                    if (l != null) main.post(() -> l.onAnswers(from, a == null ? new JSONObject() : a, score));
                    continue;
                }
                // draw_sync and draw_state are answered by the host's drawing alone: relayed, a
                // stale guest's replay would clear everyone's canvas.
                boolean relay = !"draw_sync".equals(t) && !"draw_state".equals(t);
                msg.put("from", from);
                stampAndSend(msg, relay);
                if (l != null) main.post(() -> {
                    if ("chat".equals(t)) l.onChat(msg); else l.onCustom(msg);
                });
            }
        } catch (Exception ignored) {
            // socket closed or an unreadable frame
        }
        dropped(c, bye);
    }

    private void onHello(Conn c, JSONObject hello) {
        String want = norm(code), got = norm(hello.optString("code", ""));
        if (!want.equals(got)) {
            // A wrong code gets a bye, so the guest reports the room gone instead of retrying.
            enqueue(c, plain("bye"));
            enqueue(c, CLOSE);
            return;
        }
        String pid = hello.optString("pid", "");
        String name = hello.optString("name", "Family");
        String addr = String.valueOf(c.socket.getInetAddress());
        JSONObject joined;
        synchronized (members) {
            Member m = null;
            String id = pid.isEmpty() ? "" : "nb:" + pid;
            for (Member x : members) {
                if (x == members.get(0)) continue;
                // A pid-less guest coming back within its grace period is known by name and address.
                boolean same = !id.isEmpty() ? id.equals(x.id())
                        : x.conn == null && name.equals(x.entry.optString("name")) && addr.equals(x.entry.optString("addr"));
                if (same) { m = x; break; }
            }
            if (id.isEmpty()) id = m != null ? m.id() : "nb:g" + UUID.randomUUID().toString().substring(0, 8);
            JSONObject entry = new JSONObject();
            try {
                entry.put("user", id);
                entry.put("name", name);
                entry.put("avatar", hello.optString("avatar", "star"));
            } catch (Exception ignored) {}
            if (m == null) { m = new Member(entry); members.add(m); }
            else {
                Conn old = m.conn;
                if (old != null && old != c) { old.member = null; enqueue(old, CLOSE); }
                try { m.entry.put("name", name); m.entry.put("avatar", entry.optString("avatar")); } catch (Exception ignored) {}
            }
            try { m.entry.put("addr", addr); } catch (Exception ignored) {}
            m.conn = c;
            c.member = m;
            JSONObject welcome = plain("welcome");
            try { welcome.put("you", id); welcome.put("state", roomState()); } catch (Exception ignored) {}
            enqueue(c, welcome);                       // always the first frame a guest gets
            broadcastRoster(id, "joined");
            joined = publicEntry(m);
        }
        final Listener l = listener;
        if (l != null) main.post(() -> l.onGuestJoined(joined));
    }

    private static String norm(String code) {
        return code.trim().toLowerCase(Locale.US).replace('-', ' ');
    }

    /** A link ended. A bye, a silent guest or a stopped room leaves at once; a drop keeps the
     *  member for graceMs, in case the guest's one reconnect brings it back. */
    private void dropped(Conn c, boolean now) {
        Member m;
        synchronized (members) {
            conns.remove(c);
            m = c.member;
            if (m != null && m.conn == c) m.conn = null; else m = null;
        }
        // After stop() the writer closes the socket itself, once the bye is out.
        if (stopped) return;
        try { c.socket.close(); } catch (Exception ignored) {}
        c.queue.offer(CLOSE);
        if (m == null) return;
        final Member gone = m;
        if (now) leave(gone);
        else try { timer.schedule(() -> { if (gone.conn == null) leave(gone); }, graceMs, TimeUnit.MILLISECONDS); }
        catch (Exception ignored) {}   // the room stopped meanwhile
    }

    private void leave(Member m) {
        final String id = m.id();
        synchronized (members) {
            if (!members.remove(m)) return;
            broadcastRoster(id, "left");
        }
        final Listener l = listener;
        if (l != null && !stopped) main.post(() -> l.onGuestLeft(id));
    }

    /** Pings every guest and closes the links of guests silent for longer than silenceMs. */
    private void heartbeat() {
        List<Conn> all;
        synchronized (members) { all = new ArrayList<>(conns); }
        long now = System.currentTimeMillis();
        for (Conn c : all) {
            if (now - c.lastHeardMs > silenceMs) dropped(c, true);
            else if (c.member != null) enqueue(c, plain("ping"));
        }
    }

    // ─── Sending ───

    private static JSONObject plain(String t) {
        JSONObject o = new JSONObject();
        try { o.put("v", 1); o.put("t", t); } catch (Exception ignored) {}
        return o;
    }

    private void enqueue(Conn c, JSONObject frame) {
        byte[] f = frame(frame);
        if (f != null) enqueue(c, f);
    }

    private void enqueue(Conn c, byte[] f) {
        // A guest whose queue is full is stalled: its socket is closed, which ends its reader.
        if (!c.queue.offer(f)) try { c.socket.close(); } catch (Exception ignored) {}
    }

    private void sendToGuests(byte[] f) {
        if (f == null) return;
        for (Member m : members) if (m.conn != null) enqueue(m.conn, f);
    }

    /** Stamps the next seq on the frame and, when relay is set, queues it to every guest, all
     *  under one lock so that every guest gets the frames in seq order. Returns the seq, or -1
     *  when the frame cannot be sent. */
    private int stampAndSend(JSONObject msg, boolean relay) {
        synchronized (members) {
            try { msg.put("seq", ++seq); } catch (Exception e) { return -1; }
            byte[] f = frame(msg);
            if (f == null) return -1;
            if (relay) sendToGuests(f);
            return seq;
        }
    }

    private JSONObject publicEntry(Member m) {
        JSONObject o = new JSONObject();
        try {
            o.put("user", m.id());
            o.put("name", m.entry.optString("name"));
            o.put("avatar", m.entry.optString("avatar", "star"));
        } catch (Exception ignored) {}
        return o;
    }

    private JSONObject roomState() throws Exception {
        JSONObject s = new JSONObject();
        s.put("state", "lobby");
        s.put("roster", rosterSnapshot());
        return s;
    }

    /** Call with the members lock held. */
    private void broadcastRoster(String user, String event) {
        try {
            JSONObject state = plain("state");
            state.put("state", "lobby");
            state.put("roster", rosterSnapshot());
            sendToGuests(frame(state));
            JSONObject presence = plain("presence");
            presence.put("roster", rosterSnapshot());
            presence.put("user", user);
            presence.put("event", event);
            sendToGuests(frame(presence));
        } catch (Exception ignored) {}
    }

    // ─── What the stores call ───

    public String getMyUserId() { return myId; }

    /** A fresh copy of the members, the host first. */
    public JSONArray rosterSnapshot() {
        JSONArray out = new JSONArray();
        synchronized (members) { for (Member m : members) out.put(publicEntry(m)); }
        return out;
    }

    /** Stamps from = host and the next seq on a copy and queues it to every guest (not to the
     *  host's own listener). Returns that seq, or -1 when the frame cannot be sent. */
    public int broadcastCustom(JSONObject envelope) {
        try {
            JSONObject msg = new JSONObject(envelope.toString());
            msg.put("from", myId);
            return stampAndSend(msg, true);
        } catch (Exception e) {
            return -1;
        }
    }

    public void setListener(Listener l) { listener = l; }

    /** Ends the room: bye to every guest (from the writer threads), then every socket closes,
     *  the advertisement goes and the heartbeat stops. Safe to call more than once. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        synchronized (members) {
            byte[] bye = frame(plain("bye"));
            for (Conn c : conns) { enqueue(c, bye); enqueue(c, CLOSE); }
        }
        timer.shutdownNow();
        try { if (server != null) server.close(); } catch (Exception ignored) {}
        try { if (nsd != null && registration != null) nsd.unregisterService(registration); } catch (Exception ignored) {}
        try { if (multicastLock != null && multicastLock.isHeld()) multicastLock.release(); } catch (Exception ignored) {}
    }
}
