package com.lornebex.app;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Guest (non-host) half of Lornebex Nearby.
 *
 *   • Discovery: on API 34+ uses registerServiceInfoCallback (NSD 2.0); below
 *     34 resolveService calls are serialized under a lock. A multicast lock is
 *     held while browsing and while connected. The room code comes from the
 *     TXT record, or is parsed from the mDNS service name.
 *   • An outbound write thread + bounded queue owns the socket's output (the
 *     heartbeat and every send enqueue; only the writer writes).
 *   • Heartbeat (ping/pong) detects a dead host; if the socket drops without
 *     the orderly `bye`, the client retries once after a short delay.
 */
public final class NearbyClient {

    /** NSD service type. */
    public static final String SERVICE_TYPE = "_lornebex._tcp.";

    /** Interval between pings sent to the host. */
    private static final long HEARTBEAT_MS = 10_000;
    /** Silence from the host longer than this (over two missed heartbeats)
     *  means the host is treated as gone. */
    private static final long HOST_SILENCE_MS = 25_000;
    private static final int CONNECT_TIMEOUT_MS = 6000;
    private static final long RECONNECT_DELAY_MS = 2000;
    private static final int WRITER_QUEUE_CAP = 64;

    /** A room seen on the network. */
    public static final class FoundRoom {
        public final String roomName;   // room name from TXT
        public final String code;       // room code (TXT, or parsed from the service name)
        public final String hostName;   // host's name (from TXT)
        public final InetAddress address;
        public final int port;
        FoundRoom(String roomName, String code, String hostName, InetAddress address, int port) {
            this.roomName = roomName; this.code = code; this.hostName = hostName;
            this.address = address; this.port = port;
        }
    }

    public interface Listener {
        void onFoundChanged(List<FoundRoom> rooms);
        void onConnected(String youUserId, JSONObject roomState);
        void onMessage(JSONObject frame);
        void onHostGone();      // host closed the room (clean `bye`)
        void onDisconnected(String reason);   // dropped after a failed reconnect
    }

    private final Context appCtx;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final AtomicInteger seq = new AtomicInteger();
    // Serializes resolveService calls on the pre-34 path — one in flight at a time.
    private final Object resolveLock = new Object();

    private NsdManager nsd;
    private NsdManager.DiscoveryListener discoveryListener;
    private Listener listener;
    private volatile boolean discovering;
    /** API 34+ NSD 2.0: per-service live-update callbacks, registered on
     *  discovery and unregistered on loss / stop. */
    private final Map<String, NsdManager.ServiceInfoCallback> infoCallbacks = new LinkedHashMap<>();
    private final Map<String, FoundRoom> found = new LinkedHashMap<>();

    private volatile Socket socket;
    private volatile DataOutputStream out;
    private volatile Thread writerThread, readerThread, heartbeatThread;
    private final BlockingQueue<byte[]> writeQueue = new LinkedBlockingQueue<>(WRITER_QUEUE_CAP);

    private volatile boolean connected, closed;
    private volatile long lastHeardMs;
    private volatile String myUserId = "";
    // Reconnect inputs: the last endpoint + room code, the last room state,
    // and the one-retry latch.
    private InetAddress lastAddress;
    private int lastPort;
    private String roomCode = "";
    private volatile JSONObject lastState;
    private boolean reconnectUsed;

    private String myName = "";
    private String myAvatar = "star";
    private String myPid = "";

    public NearbyClient(Context context) { this.appCtx = context.getApplicationContext(); }

    public void setListener(Listener l) { this.listener = l; }
    public boolean isConnected() { return connected; }
    public String getMyUserId() { return myUserId; }

    // ─── Discovery (NSD watches the WLAN; multicast lock while browsing) ───

    /** Begin live discovery. Found rooms are keyed by their mDNS service name.
     *  On API 34+ each found service is tracked with a
     *  registerServiceInfoCallback (live updates); below 34 resolution is
     *  serialized under a lock. No-op while already discovering. */
    public void startDiscovery() {
        if (discovering) return;
        nsd = (NsdManager) appCtx.getSystemService(Context.NSD_SERVICE);
        // Without NSD the UI still receives a list, which is empty or the current one.
        if (nsd == null) { postFoundChanged(); return; }
        acquireMulticastLock();
        discovering = true;
        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override public void onDiscoveryStarted(String type) {}
            @Override public void onServiceFound(NsdServiceInfo info) {
                if (Build.VERSION.SDK_INT >= 34) registerInfoCallback(info);
                else resolveSerialized(info);
            }
            @Override public void onServiceLost(NsdServiceInfo info) {
                String name = info.getServiceName();
                synchronized (found) { found.remove(name); }
                if (Build.VERSION.SDK_INT >= 34) unregisterInfoCallback(info);
                postFoundChanged();
            }
            @Override public void onDiscoveryStopped(String type) {}
            // Clearing the flag lets startDiscovery() be tried again.
            @Override public void onStartDiscoveryFailed(String t, int c) { discovering = false; releaseMulticastLockIfIdle(); }
            @Override public void onStopDiscoveryFailed(String t, int c) {}
        };
        try { nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener); }
        catch (Exception e) { discovering = false; releaseMulticastLockIfIdle(); }
    }

    public void stopDiscovery() {
        if (!discovering) return;
        discovering = false;
        if (Build.VERSION.SDK_INT >= 34) {
            List<NsdManager.ServiceInfoCallback> cbs;
            // Entries are copied and cleared under the lock. Unregistering happens outside it.
            synchronized (infoCallbacks) { cbs = new ArrayList<>(infoCallbacks.values()); infoCallbacks.clear(); }
            for (NsdManager.ServiceInfoCallback cb : cbs) {
                try { nsd.unregisterServiceInfoCallback(cb); } catch (Exception ignored) {}
            }
        }
        if (nsd != null && discoveryListener != null) {
            try { nsd.stopServiceDiscovery(discoveryListener); } catch (Exception ignored) {}
        }
        discoveryListener = null;
        synchronized (found) { found.clear(); }
        postFoundChanged();
        // Keep the lock while connected — only release when truly idle.
        if (!connected) releaseMulticastLock();
    }

    // ── API 34+: NSD 2.0 per-service info callbacks ──

    @TargetApi(34)
    private void registerInfoCallback(NsdServiceInfo info) {
        String name = info.getServiceName();
        // Repeated onServiceFound calls for a name that is already tracked are ignored.
        synchronized (infoCallbacks) { if (infoCallbacks.containsKey(name)) return; }
        NsdManager.ServiceInfoCallback cb = new NsdManager.ServiceInfoCallback() {
            @Override public void onServiceInfoCallbackRegistrationFailed(int e) {}
            @Override public void onServiceUpdated(NsdServiceInfo updated) { upsertFound(updated); }
            @Override public void onServiceLost() {
                synchronized (found) { found.remove(name); }
                postFoundChanged();
            }
            @Override public void onServiceInfoCallbackUnregistered() {}
        };
        // The callback is stored before registering so that a failed registration can remove it
        // again.
        synchronized (infoCallbacks) { infoCallbacks.put(name, cb); }
        // Runnable::run delivers callbacks on the NSD thread itself. The found map is guarded by
        // its own lock, and UI notification goes through the main handler.
        try { nsd.registerServiceInfoCallback(info, Runnable::run, cb); }
        catch (Exception e) { synchronized (infoCallbacks) { infoCallbacks.remove(name); } }
    }

    @TargetApi(34)
    private void unregisterInfoCallback(NsdServiceInfo info) {
        NsdManager.ServiceInfoCallback cb;
        synchronized (infoCallbacks) { cb = infoCallbacks.remove(info.getServiceName()); }
        if (cb != null && nsd != null) {
            try { nsd.unregisterServiceInfoCallback(cb); } catch (Exception ignored) {}
        }
    }

    /** Pre-API-34 path: resolves are serialized under a lock — one
     *  resolveService in flight at a time, each awaited by a short latch. */
    private void resolveSerialized(NsdServiceInfo svc) {
        threads.execute(() -> {
            // Only one resolveService call is in flight at a time. Before API 34, NsdManager
            // rejects overlapping resolves.
            synchronized (resolveLock) {
                final CountDownLatch done = new CountDownLatch(1);
                try {
                    nsd.resolveService(svc, new NsdManager.ResolveListener() {
                        @Override public void onResolveFailed(NsdServiceInfo s, int code) { done.countDown(); }
                        @Override public void onServiceResolved(NsdServiceInfo s) {
                            upsertFound(s);
                            done.countDown();
                        }
                    });
                    // The 4 s bound keeps a resolve that never calls back from holding the lock
                    // forever. A late callback can still upsert afterwards.
                    done.await(4, TimeUnit.SECONDS);
                } catch (Exception e) {
                    // Bounded wait; the next serialized resolve proceeds.
                }
            }
        });
    }

    /** Fold a resolved/updated service into the found set and notify the UI. */
    private void upsertFound(NsdServiceInfo svc) {
        InetAddress host = svc.getHost();
        // Services without an address or a positive port are not listed.
        if (host == null || svc.getPort() <= 0) return;
        String hostName = attr(svc, "host"), code = attr(svc, "code");
        String room = attr(svc, "room"); // host's room name
        String svcName = svc.getServiceName();
        // The name is parsed only when the TXT record has no code. Every hyphen becomes a space.
        if (code.isEmpty() && svcName != null && svcName.startsWith("Lornebex-")) {
            // "Lornebex-munan-34" → "munan 34"
            code = svcName.substring("Lornebex-".length()).replace('-', ' ').trim();
        }
        if (room.isEmpty()) room = "Family room";
        FoundRoom fr = new FoundRoom(room, code, hostName, host, svc.getPort());
        // Entries are keyed by service name, so an update replaces the entry and a loss removes
        // the same key.
        synchronized (found) { found.put(svcName, fr); }
        postFoundChanged();
    }

    private static String attr(NsdServiceInfo svc, String key) {
        try {
            Map<String, byte[]> a = svc.getAttributes();
            if (a == null) return "";
            byte[] v = a.get(key);
            return v == null ? "" : new String(v, StandardCharsets.UTF_8);
        } catch (Exception e) { return ""; }
    }

    private void postFoundChanged() {
        final Listener l = listener;
        if (l == null) return;
        final List<FoundRoom> snapshot;
        // The snapshot is copied under the lock, so the UI gets a list the NSD threads will not
        // change.
        synchronized (found) { snapshot = new ArrayList<>(found.values()); }
        main.post(() -> l.onFoundChanged(snapshot));
    }

    // holds the multicast lock while discovering - released on stopDiscovery when not connected.
    //
    // ─── Connect ───

    /** Join a room by its discovered endpoint, identified by its room code. */
    public void connect(FoundRoom room, String myName, String myAvatar, String myPid) {
        this.lastAddress = room.address; this.lastPort = room.port;
        this.roomCode = room.code;
        beginConnect(myName, myAvatar, myPid);
    }

    /** Join a given address and port with a manually-typed code. */
    public void connectManual(InetAddress host, int port, String code, String myName, String myAvatar, String myPid) {
        this.lastAddress = host; this.lastPort = port;
        this.roomCode = code == null ? "" : code;
        beginConnect(myName, myAvatar, myPid);
    }

    private void beginConnect(String myName, String myAvatar, String myPid) {
        // Null or empty names fall back to "Family", and avatars to "star". A null pid becomes "".
        this.myName = myName == null || myName.isEmpty() ? "Family" : myName;
        this.myAvatar = myAvatar == null || myAvatar.isEmpty() ? "star" : myAvatar;
        this.myPid = myPid == null ? "" : myPid;
        this.closed = false;
        this.reconnectUsed = false;
        // The socket is opened on a pool thread because Android forbids network I/O on the main
        // thread.
        threads.execute(this::openSocket);
    }

    private void openSocket() {
        // A reconnect reuses this method, so any earlier socket is closed first.
        closeSocketQuietly();
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(lastAddress, lastPort), CONNECT_TIMEOUT_MS);
            s.setTcpNoDelay(true);
            this.socket = s;
            this.out = new DataOutputStream(s.getOutputStream());
            this.connected = true;
            // Starting the silence clock now keeps the first heartbeat check from seeing stale
            // time from an earlier link.
            this.lastHeardMs = System.currentTimeMillis();
            // Frames queued for a previous link are discarded so they are not replayed on the new
            // one.
            this.writeQueue.clear();

            // The single-writer thread owns the socket's output stream. The last link's writer,
            // still waiting on the queue, is stopped first, so only one writer takes frames.
            if (writerThread != null) writerThread.interrupt();
            writerThread = new Thread(this::writerLoop, "lornebex-nb-writer");
            writerThread.setDaemon(true);
            writerThread.start();

            readerThread = new Thread(this::readerLoop, "lornebex-nb-reader");
            readerThread.setDaemon(true);
            readerThread.start();

            startHeartbeat();

            // hello: tell the host who we are and which code we used.
            JSONObject hello = base("hello");
            hello.put("name", myName); hello.put("avatar", myAvatar);
            hello.put("pid", myPid); hello.put("code", roomCode);
            send(hello);
        } catch (Exception e) {
            connected = false;
            if (!closed) scheduleReconnectOrFail("Could not reach that phone. Check the code and Wi-Fi.");
        }
    }

    // ─── Messaging ───

    public void postAnswers(JSONObject answers, int score) {
        try { JSONObject m = base("answers"); m.put("answers", answers); m.put("score", score); send(m); }
        catch (Exception e) { /* ignored */ }
    }

    public void postChat(String body) {
        try { JSONObject m = base("chat"); m.put("name", myName); m.put("body", body); m.put("ts", System.currentTimeMillis()); send(m); }
        catch (Exception e) { /* ignored */ }
    }

    /** Send a caller-built frame as is. */
    public void post(JSONObject frame) { send(frame); }

    // ─── Room-state retention ───

    /** A copy of the last room state this client received from the host, or
     *  null. Copied on read so callers can modify it without touching the
     *  retained state. */
    public JSONObject lastRoomState() {
        JSONObject s = lastState;
        if (s == null) return null;
        // The copy is made with a toString/parse round trip. A failed parse returns null.
        try { return new JSONObject(s.toString()); } catch (Exception e) { return null; }
    }

    private void retainState(JSONObject roomState) {
        // Stored as a copy so later edits to the caller's object do not reach the retained state.
        try { lastState = new JSONObject(roomState.toString()); } catch (Exception ignored) {}
    }

    // ─── Outbound write queue (single writer) ───

    private void send(final JSONObject obj) {
        if (!connected) return;
        final byte[] frame = NearbyHost.frame(obj);
        if (frame == null) return;
        // offer fails once WRITER_QUEUE_CAP (64) frames are waiting. Closing the socket makes the
        // reader fail, which turns a stalled host into a normal drop.
        if (!writeQueue.offer(frame)) closeSocketQuietly();   // backpressure → drop link
    }

    private void writerLoop() {
        try {
            while (connected) {
                byte[] frame = writeQueue.take();
                DataOutputStream o = out;
                if (o == null) break;
                // Each frame is a 4-byte big-endian length followed by the UTF-8 body. The lock on
                // the stream is shared with the direct `bye` write in disconnect(), so the two
                // never interleave.
                synchronized (o) { o.writeInt(frame.length); o.write(frame); o.flush(); }
            }
        } catch (Exception ignored) {}
    }

    // ─── Read loop ───

    private void readerLoop() {
        boolean orderlyBye = false;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (connected) {
                int len = in.readInt();
                // The length prefix is checked before allocating, so a negative or oversized value
                // ends the link instead of allocating a huge buffer. Leaving the loop this way
                // counts as a drop and goes to the reconnect path.
                if (len < 0 || len > 65536) break;
                byte[] buf = new byte[len];
                in.readFully(buf);
                JSONObject msg = new JSONObject(new String(buf, StandardCharsets.UTF_8));
                lastHeardMs = System.currentTimeMillis();
                String t = msg.optString("t", "");
                // The pong goes through the write queue like every other outbound frame.
                if ("ping".equals(t)) { send(base("pong")); continue; }
                // An orderly bye reports onHostGone and skips the reconnect attempt.
                if ("bye".equals(t)) { orderlyBye = true; break; }
                if ("welcome".equals(t)) {
                    myUserId = msg.optString("you", "");
                    JSONObject state = msg.optJSONObject("state");
                    // The copy is what is retained. onConnected receives the frame's own object,
                    // which may be null.
                    if (state != null) retainState(state);   // retain for lastRoomState()
                    final Listener l = listener;
                    if (l != null) {
                        final String me = myUserId;
                        main.post(() -> l.onConnected(me, state));
                    }
                    continue;
                }
                // `state` / `start` frames update the retained room state.
                if ("state".equals(t)) {
                    // A `state` frame replaces the whole retained state. `answers` is kept only
                    // when the frame carries it.
                    try {
                        JSONObject roomState = new JSONObject();
                        roomState.put("payload", msg.optJSONObject("payload"));
                        roomState.put("state", msg.optString("state", "active"));
                        roomState.put("roster", msg.optJSONArray("roster"));
                        if (msg.has("answers")) roomState.put("answers", msg.optJSONObject("answers"));
                        retainState(roomState);
                    } catch (Exception ignored) {}
                }
                else if ("start".equals(t)) {
                    try {
                        // A `start` frame edits a copy of the retained state: roster and answers
                        // stay, and payload and state are overwritten. The copy replaces the
                        // retained state, so a copy being read on another thread never changes.
                        JSONObject base = lastState != null ? new JSONObject(lastState.toString()) : new JSONObject();
                        base.put("payload", msg.optJSONObject("payload"));
                        base.put("state", "active");
                        lastState = base;
                    } catch (Exception ignored) {}
                }
                final Listener l = listener;
                // Every frame other than ping, bye and welcome reaches the listener, including
                // `state` and `start`.
                if (l != null) main.post(() -> l.onMessage(msg));
            }
        } catch (Exception ignored) {
            // socket died or a frame was unreadable
        }
        // Read before clearing: it records whether this link was live when the loop ended.
        boolean wasConnected = connected;
        connected = false;
        // closed is set only by disconnect(). A user-initiated close never reconnects or reports.
        if (closed) return;
        if (orderlyBye) {
            if (listener != null) main.post(listener::onHostGone);
        } else if (wasConnected || socket != null) {
            scheduleReconnectOrFail("The connection to the host phone dropped.");
        }
    }

    /** A drop (not an orderly bye) gets ONE reconnect attempt after a short
     *  delay, then surfaces a disconnect to the Activity. */
    private void scheduleReconnectOrFail(final String reason) {
        if (closed) return;
        // reconnectUsed is reset only in beginConnect(). Each connect call therefore gets one
        // retry in total, and a drop after a successful retry goes straight to onDisconnected.
        if (reconnectUsed) {
            final Listener l = listener;
            if (l != null) main.post(() -> l.onDisconnected(reason));
            releaseMulticastLockIfIdle();
            return;
        }
        reconnectUsed = true;
        threads.execute(() -> {
            // An interrupted wait abandons the retry.
            try { Thread.sleep(RECONNECT_DELAY_MS); } catch (InterruptedException e) { return; }
            if (closed) return;
            openSocket();
        });
    }

    /** Heartbeat + dead-host detection. Pings the host every HEARTBEAT_MS;
     *  silence past HOST_SILENCE_MS closes the socket so the reader unwinds
     *  into the reconnect-once → onDisconnected path. */
    private void startHeartbeat() {
        // Only one heartbeat runs at a time. A reconnect stops the previous one before starting
        // its own.
        if (heartbeatThread != null) heartbeatThread.interrupt();
        heartbeatThread = new Thread(() -> {
            while (connected && !closed) {
                // Sleeping first means the first ping goes out HEARTBEAT_MS (10 s) after
                // connecting.
                try { Thread.sleep(HEARTBEAT_MS); } catch (InterruptedException e) { return; }
                if (!connected || closed) return;
                // Checks run every 10 s against a 25 s limit. A silent host is caught on the first
                // tick past 25 s, so between 25 and 35 s after its last frame.
                if (System.currentTimeMillis() - lastHeardMs > HOST_SILENCE_MS) {
                    closeSocketQuietly();   // reader unwinds → reconnect-once → onDisconnected
                    return;
                }
                send(base("ping"));
            }
        }, "lornebex-nb-heartbeat");
        heartbeatThread.setDaemon(true);
        heartbeatThread.start();
    }

    // ─── Disconnect ───

    public void disconnect() {
        closed = true;
        // After disconnect, lastRoomState() returns null.
        lastState = null;
        final boolean wasConnected = connected;
        connected = false;
        if (heartbeatThread != null) heartbeatThread.interrupt();
        if (writerThread != null) writerThread.interrupt();
        // The bye and the close run on a pool thread: a socket write on the main thread throws,
        // which would lose the bye and make the host see a drop.
        threads.execute(() -> {
            if (wasConnected) {
                try {
                    byte[] f = NearbyHost.frame(base("bye"));
                    DataOutputStream o = out;
                    // The bye bypasses the queue so it is written before the socket closes just below.
                    if (f != null && o != null) synchronized (o) { o.writeInt(f.length); o.write(f); o.flush(); }
                } catch (Exception ignored) {}
            }
            closeSocketQuietly();
            releaseMulticastLockIfIdle();
        });
    }

    private void closeSocketQuietly() {
        try { if (socket != null) socket.close(); } catch (Exception ignored) {}
        socket = null;
    }

    // ─── Multicast lock + helpers ───

    private WifiManager.MulticastLock multicastLock;

    /** Hold a MulticastLock while scanning and playing so Android delivers
     *  the multicast packets it otherwise filters out. */
    private void acquireMulticastLock() {
        // If the lock is already held, no second lock is created.
        if (multicastLock != null && multicastLock.isHeld()) return;
        try {
            WifiManager wm = (WifiManager) appCtx.getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return;
            multicastLock = wm.createMulticastLock("lornebex-nsd-join");
            // With reference counting off, a single release() frees the lock however many times
            // acquire() ran.
            multicastLock.setReferenceCounted(false);
            multicastLock.acquire();
        } catch (Exception ignored) {}
    }

    /** Release the lock once we are neither scanning nor connected to a host. */
    private void releaseMulticastLockIfIdle() { if (!discovering && !connected) releaseMulticastLock(); }

    private void releaseMulticastLock() {
        try { if (multicastLock != null && multicastLock.isHeld()) multicastLock.release(); } catch (Exception ignored) {}
        multicastLock = null;
    }

    private JSONObject base(String type) {
        JSONObject o = new JSONObject();
        // seq is shared by all frames from this client and starts at 1.
        try { o.put("v", 1); o.put("t", type); o.put("seq", seq.incrementAndGet()); }
        catch (Exception ignored) {}
        return o;
    }

    /** Gateway address of the current Wi-Fi network, or null. */
    public static InetAddress gatewayAddress(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return null;
            android.net.DhcpInfo d = wm.getDhcpInfo();
            if (d == null) return null;
            int gw = d.gateway;
            // Zero means no gateway is known, so null is returned instead of 0.0.0.0.
            if (gw == 0) return null;
            // DhcpInfo stores the address with the first octet in the low byte. For example,
            // 0x012BA8C0 becomes the bytes C0 A8 2B 01, which is 192.168.43.1.
            byte[] b = new byte[] { (byte) (gw & 0xff), (byte) ((gw >> 8) & 0xff), (byte) ((gw >> 16) & 0xff), (byte) ((gw >> 24) & 0xff) };
            return InetAddress.getByAddress(b);
        } catch (Exception e) { return null; }
    }
}
