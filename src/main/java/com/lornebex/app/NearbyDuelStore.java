package com.lornebex.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Duel wire + duel state in the roster phase, carried over the Nearby
 *  transport (host broadcast / client post).
 *
 *  Wire states: {@link #IDLE} → challenger {@link #OUTGOING} /
 *  acceptor {@link #INCOMING} → (decline) acceptor back to IDLE, challenger
 *  {@link #DECLINED} / (accept) both sides build the same setup from the
 *  offer + answer and hold {@link #LIVE}; thereafter moves are streamed
 *  and merged into a log deduplicated by "n"; {@link #ENDED} once the
 *  match finishes.
 *
 *  Wire (all type {@code draw_duel}):
 *  <pre>
 *    hello   {name, ready, deckCount}
 *    sync                                          ⇒ retell
 *    challenge {duelId, to, fromName, seed, deckA, knownA}
 *    accept    {duelId, to, fromName, deckB, knownB}
 *    decline   {duelId, to, why}
 *    cancel    {duelId, to}                        — challenger walks away
 *    move      {duelId, move}
 *    log_req   {duelId}                            ⇒ one catch-up log
 *    log       {duelId, moves}                     — full snapshot
 *  </pre> */
public final class NearbyDuelStore {

    public static final String IDLE = "idle", OUTGOING = "outgoing",
            INCOMING = "incoming", LIVE = "live", DECLINED = "declined",
            ENDED = "ended";

    /** Wire type of every duel message. */
    public static final String WIRE_KIND = "draw_duel";

    /** Event bridge to the roster screen; cleared only by its own owner. */
    public interface Events { void onState(); void onPeerGone(); }
    private static Object eventsOwner;
    private static Events events;

    public static synchronized void setEvents(Object owner, Events e) {
        eventsOwner = owner; events = e;
    }

    public static synchronized void clearEvents(Object owner) {
        if (eventsOwner == owner) { eventsOwner = null; events = null; }
    }

    private static void fireState() {
        Events e; synchronized (NearbyDuelStore.class) { e = events; }
        if (e != null) e.onState();
    }

    private static void firePeerGone() {
        Events e; synchronized (NearbyDuelStore.class) { e = events; }
        if (e != null) e.onPeerGone();
    }

    private static String phase = IDLE;
    private static String duelId = "";
    /** The offer this phone declined or saw cancelled; its repeats still in flight stay shut. */
    private static String closedDuelId = "";
    /** Did I challenge (true) or accept (false)? Decides which side takes
     *  seat a and seat b in the setup. */
    private static boolean iAmChallenger;
    /** The opponent's transport id ("" when none) plus the display name. */
    private static String peerTid = "";
    private static String peerName = "";
    /** Last decline's reason. */
    private static String declineWhy = "";

    /** The agreed deal: both decks, known ids, seed and seat ids/names.
     *  Null until agreement. */
    private static JSONObject setup;

    /** The peer's latest hello facts. */
    private static boolean peerStateKnown;
    private static boolean peerReady;
    private static int peerDeckCount = -1;

    /** The move log — append-only, dedup by "n". */
    private static final List<JSONObject> log = new ArrayList<>();

    /** The challenger's offer, or after accepting the acceptor's answer;
     *  re-sent by {@link #retell}. */
    private static JSONObject pendingChallenge;
    private static long lastRetellMs;

    public static String phase() { return phase; }
    public static String duelId() { return duelId; }
    public static boolean iAmChallenger() { return iAmChallenger; }
    public static String peerTid() { return peerTid; }
    public static String peerName() { return peerName; }
    public static String declineWhy() { return declineWhy; }
    public static JSONObject setup() { return setup; }
    public static boolean peerStateKnown() { return peerStateKnown; }
    public static boolean peerReady() { return peerReady; }
    public static int peerDeckCount() { return peerDeckCount; }

    /** My own transport id for this session, by role ("" = no session). */
    public static String myTransportId() {
        if (!NearbyRoom.isActive()) return "";
        if (NearbyRoom.isHost()) {
            NearbyHost h = NearbyRoom.host();
            return h != null ? h.getMyUserId() : "";
        }
        NearbyClient c = NearbyRoom.client();
        return c != null ? c.getMyUserId() : "";
    }

    /** The roster as the local transport sees it — host: its own snapshot;
     *  guest: the latest room-state's roster. Null = no session. */
    public static JSONArray roster() {
        if (!NearbyRoom.isActive()) return null;
        if (NearbyRoom.isHost()) {
            NearbyHost h = NearbyRoom.host();
            return h != null ? h.rosterSnapshot() : null;
        }
        NearbyClient c = NearbyRoom.client();
        JSONObject rs = c != null ? c.lastRoomState() : null;
        return rs != null ? rs.optJSONArray("roster") : null;
    }

    /** The first roster member who is NOT me — the duel's default peer. */
    public static JSONObject firstOtherMember() {
        JSONArray roster = roster();
        if (roster == null) return null;
        String me = myTransportId();
        for (int i = 0; i < roster.length(); i++) {
            JSONObject m = roster.optJSONObject(i);
            if (m != null && !m.optString("user", "").equals(me)) return m;
        }
        return null;
    }

    /** How many roster members besides me. */
    public static int otherCount() {
        JSONArray roster = roster();
        if (roster == null) return 0;
        String me = myTransportId();
        int n = 0;
        for (int i = 0; i < roster.length(); i++) {
            JSONObject m = roster.optJSONObject(i);
            if (m != null && !m.optString("user", "").equals(me)) n++;
        }
        return n;
    }

    /** Is my designated peer still in this room? With no peer designated,
     *  whether anyone else is. */
    public static boolean peerInRoom() {
        if (peerTid.isEmpty()) return firstOtherMember() != null;
        JSONArray roster = roster();
        if (roster == null) return false;
        for (int i = 0; i < roster.length(); i++) {
            JSONObject m = roster.optJSONObject(i);
            if (m != null && peerTid.equals(m.optString("user", ""))) return true;
        }
        return false;
    }

    /** Point the designated peer at the first other member as roster news
     *  arrives. A duel in progress is never re-pointed. */
    public static void designatePeer() {
        if (OUTGOING.equals(phase) || INCOMING.equals(phase) || LIVE.equals(phase))
            return;
        JSONObject first = firstOtherMember();
        if (first == null) { peerTid = ""; peerName = ""; peerStateKnown = false;
            peerReady = false; peerDeckCount = -1; return; }
        String tid = first.optString("user", "");
        if (!tid.equals(peerTid)) {
            peerTid = tid; peerStateKnown = false; peerReady = false; peerDeckCount = -1;
        }
        String n = first.optString("name", "");
        if (n != null && !n.isEmpty()) peerName = n;
    }

    // ── outbound pump ───────────────────────────────────────────────────

    /** @return false when there is no usable session. Stamps v/t. */
    private static boolean send(JSONObject obj) {
        if (!NearbyRoom.isActive()) return false;
        try { obj.put("v", 1); obj.put("t", WIRE_KIND); } catch (Exception ignored) {}
        if (NearbyRoom.isHost()) {
            NearbyHost h = NearbyRoom.host();
            if (h == null) return false;
            h.broadcastCustom(obj);
        } else {
            NearbyClient c = NearbyRoom.client();
            if (c == null) return false;
            c.post(obj);
        }
        return true;
    }

    // ── lifecycle ───────────────────────────────────────────────────────

    /** (Re-)point the transport's events at this store. */
    public static void hook(Context ctx) {
        if (!NearbyRoom.isActive()) return;
        final Context app = ctx.getApplicationContext();
        if (NearbyRoom.isHost()) {
            NearbyHost h = NearbyRoom.host();
            if (h == null) return;
            h.setListener(new NearbyHost.Listener() {
                @Override public void onStarted(JSONObject m) {}
                @Override public void onGuestJoined(JSONObject m) {
                    designatePeer();
                    retell(app); fireState();
                }
                @Override public void onGuestLeft(String id) {
                    onTransportPeerGone(id);
                }
                @Override public void onAnswers(String id,
                        JSONObject a, int s) {}
                @Override public void onChat(JSONObject m) {}
                @Override public void onHostError(String msg) {}
                @Override public void onCustom(JSONObject m) {
                    String t = m.optString("t", "");
                    if (WIRE_KIND.equals(t)) onWire(app, m);
                    else if ("draw_trade".equals(t))
                        NearbyTradeStore.onPassiveWire(app, m);
                    else DrawingSync.onPassiveWire(app, m);
                }
            });
        } else {
            NearbyClient c = NearbyRoom.client();
            if (c == null) return;
            c.setListener(new NearbyClient.Listener() {
                @Override public void onFoundChanged(List<NearbyClient.FoundRoom> rooms) {}
                @Override public void onConnected(String id, JSONObject rs) {
                    sendHello(app); sendSync(); fireState();
                }
                @Override public void onMessage(JSONObject m) {
                    String t = m.optString("t", "");
                    if (WIRE_KIND.equals(t)) onWire(app, m);
                    else if ("draw_trade".equals(t))
                        NearbyTradeStore.onPassiveWire(app, m);
                    else if ("presence".equals(t)) { designatePeer(); fireState(); }
                    else DrawingSync.onPassiveWire(app, m);
                }
                // The host is gone, so the room ends here too.
                @Override public void onHostGone() { endRoom(c); onTransportPeerGone(""); }
                @Override public void onDisconnected(String r) { endRoom(c); onTransportPeerGone(""); }
            });
        }
    }

    /** Stops the room if this client is still the room's guest. */
    static void endRoom(NearbyClient c) {
        if (NearbyRoom.client() == c) NearbyRoom.stop();
    }

    /** Entry point for duel wires delivered through another listener. */
    public static void onPassiveWire(Context ctx, JSONObject m) {
        if (m != null && WIRE_KIND.equals(m.optString("t", "")))
            onWire(ctx.getApplicationContext(), m);
    }

    /** A roster member walked ("" = the whole connection). Only the duel
     *  peer (or an unnamed loss) touches the duel; anyone else is just
     *  roster news. */
    private static void onTransportPeerGone(String id) {
        boolean unnamed = id == null || id.isEmpty();
        boolean ours = unnamed || id.equals(peerTid);
        if (!ours) { fireState(); return; }
        if (LIVE.equals(phase)) { firePeerGone(); return; }
        // before LIVE the peer leaving ends the handshake
        phase = IDLE; duelId = ""; pendingChallenge = null; setup = null;
        log.clear();
        peerStateKnown = false; peerReady = false; peerDeckCount = -1;
        if (unnamed) { peerTid = ""; peerName = ""; }
        fireState();
    }

    // ── hello + recall ──────────────────────────────────────────────────

    public static void sendHello(Context ctx) {
        String pid = Store.activeId(ctx);
        JSONObject h = new JSONObject();
        try {
            h.put("kind", "hello");
            h.put("name", myDisplayName(ctx, pid));
            h.put("ready", DuelSync.savedDeckReady(ctx, pid));
            List<String> ids = DuelSync.savedDeckIds(ctx, pid);
            h.put("deckCount", ids.size());
        } catch (Exception ignored) {}
        send(h);
    }

    public static void sendSync() {
        JSONObject s = new JSONObject();
        try { s.put("kind", "sync"); } catch (Exception ignored) {}
        send(s);
    }

    /** Profile name, else the account display name, else "Me". */
    public static String myDisplayName(Context ctx, String pid) {
        String n = "";
        try {
            JSONObject me = Store.profileById(ctx, pid);
            if (me != null) n = me.optString("name", "");
        } catch (Exception ignored) {}
        if (n == null || n.isEmpty()) n = PbClient.displayName(ctx);
        if (n == null || n.isEmpty()) n = "Me";
        return n;
    }

    /** Throttled (2.5 s) re-send of hello, the pending offer or answer,
     *  and the live move log. */
    public static void retell(Context ctx) {
        long now = System.currentTimeMillis();
        if (now - lastRetellMs < 2500) return;
        lastRetellMs = now;
        sendHello(ctx);
        try {
            if (OUTGOING.equals(phase) && pendingChallenge != null)
                send(new JSONObject(pendingChallenge.toString()));
            else if (LIVE.equals(phase) && !iAmChallenger && pendingChallenge != null)
                send(new JSONObject(pendingChallenge.toString()));
            if (LIVE.equals(phase) && !log.isEmpty()) sendLog();
        } catch (Exception ignored) {}
    }

    public static void retellFromPassive(Context ctx) { retell(ctx.getApplicationContext()); }

    // ── the handshake verbs ─────────────────────────────────────────────

    /** Challenge the designated peer.
     *  @return the new duelId, or "" when there is no peer to challenge. */
    public static String sendChallenge(Context ctx, String pid) {
        designatePeer();
        if (peerTid.isEmpty()) return "";
        List<String> deckA = DuelSync.savedDeckIds(ctx, pid);
        List<String> knownA = DuelSync.knownIds(ctx, pid, deckA);
        duelId = UUID.randomUUID().toString();
        iAmChallenger = true;
        declineWhy = "";
        log.clear();
        setup = null;
        // the seed carried into the shared setup
        long seed = System.currentTimeMillis() ^ (peerTid.hashCode() * 2654435761L);
        JSONObject ch = new JSONObject();
        try {
            ch.put("kind", "challenge");
            ch.put("duelId", duelId);
            ch.put("to", peerTid);
            ch.put("fromName", myDisplayName(ctx, pid));
            ch.put("deckA", DuelSync.idsJson(deckA));
            ch.put("knownA", DuelSync.idsJson(knownA));
            ch.put("seed", seed);
        } catch (Exception e) { return ""; }
        pendingChallenge = ch;
        phase = OUTGOING;
        sendHello(ctx);
        send(ch);
        fireState();
        return duelId;
    }

    /** Answer the pending offer: build the setup, send ACCEPT, go LIVE.
     *  Returns the built setup (null on failure). */
    public static JSONObject acceptChallenge(Context ctx, String pid) {
        if (!INCOMING.equals(phase) || pendingChallenge == null) return null;
        List<String> deckB = DuelSync.savedDeckIds(ctx, pid);
        List<String> knownB = DuelSync.knownIds(ctx, pid, deckB);
        JSONObject ac = new JSONObject();
        try {
            ac.put("kind", "accept");
            ac.put("duelId", duelId);
            ac.put("to", peerTid);
            ac.put("fromName", myDisplayName(ctx, pid));
            ac.put("deckB", DuelSync.idsJson(deckB));
            ac.put("knownB", DuelSync.idsJson(knownB));
        } catch (Exception e) { return null; }
        log.clear();   // a new duel: the last one's moves must not fill its numbers
        buildSetup(pendingChallenge.optJSONArray("deckA"),
                pendingChallenge.optJSONArray("knownA"),
                DuelSync.idsJson(deckB), DuelSync.idsJson(knownB),
                pendingChallenge.optLong("seed", 12345L),
                pendingChallenge.optString("fromName", peerName),
                myDisplayName(ctx, pid));
        pendingChallenge = ac;
        phase = LIVE;
        send(ac);
        fireState();
        return setup;
    }

    /** Refuse the pending offer; a null reason is sent as "no". */
    public static void declineChallenge(String why) {
        if (!INCOMING.equals(phase)) return;
        JSONObject dec = new JSONObject();
        try {
            dec.put("kind", "decline");
            dec.put("duelId", duelId);
            dec.put("to", peerTid);
            dec.put("why", why == null ? "no" : why);
        } catch (Exception ignored) {}
        phase = IDLE;
        closedDuelId = duelId;
        duelId = "";
        pendingChallenge = null;
        send(dec);
        fireState();
    }

    /** The challenger withdrawing its offer so the other phone clears it. */
    public static void cancelChallenge() {
        if (!OUTGOING.equals(phase)) return;
        JSONObject c = new JSONObject();
        try { c.put("kind", "cancel"); c.put("duelId", duelId);
            c.put("to", peerTid); } catch (Exception ignored) {}
        phase = IDLE;
        duelId = "";
        pendingChallenge = null;
        send(c);
        fireState();
    }

    private static void buildSetup(JSONArray deckA, JSONArray knownA,
                                   JSONArray deckB, JSONArray knownB,
                                   long seed, String aName, String bName) {
        JSONObject s = new JSONObject();
        try {
            s.put("duelId", duelId);
            s.put("seed", seed);
            s.put("aTid", iAmChallenger ? myTransportId() : peerTid);
            s.put("bTid", iAmChallenger ? peerTid : myTransportId());
            s.put("aName", aName == null ? "" : aName);
            s.put("bName", bName == null ? "" : bName);
            s.put("deckA", deckA != null ? deckA : new JSONArray());
            s.put("knownA", knownA != null ? knownA : new JSONArray());
            s.put("deckB", deckB != null ? deckB : new JSONArray());
            s.put("knownB", knownB != null ? knownB : new JSONArray());
        } catch (Exception ignored) {}
        setup = s;
    }

    // ── the duel in motion ──────────────────────────────────────────────

    /** Append a move to the local log and stream it to the peer. No-op
     *  outside a LIVE duel. */
    public static void sendMove(JSONObject move) {
        if (!LIVE.equals(phase) || move == null) return;
        ingestMove(move);
        JSONObject m = new JSONObject();
        try {
            m.put("kind", "move");
            m.put("duelId", duelId);
            m.put("move", new JSONObject(move.toString()));
        } catch (Exception ignored) {}
        send(m);
    }

    /** Ask the peer for a full log snapshot. */
    public static void requestLog() {
        JSONObject r = new JSONObject();
        try { r.put("kind", "log_req"); r.put("duelId", duelId); } catch (Exception ignored) {}
        send(r);
    }

    /** One full log snapshot to the peer. */
    private static void sendLog() {
        JSONObject l = new JSONObject();
        try {
            l.put("kind", "log");
            l.put("duelId", duelId);
            JSONArray mv = new JSONArray();
            for (JSONObject m : movesSnapshot()) mv.put(m);
            l.put("moves", mv);
        } catch (Exception ignored) {}
        send(l);
    }

    private static void ingestMove(JSONObject move) {
        if (move == null) return;
        int n = move.optInt("n", 0);
        if (n <= 0) return;
        for (JSONObject m : log) if (m.optInt("n", 0) == n) return;
        try { log.add(new JSONObject(move.toString())); } catch (Exception ignored) {}
    }

    /** A copy of the log sorted by "n". */
    public static List<JSONObject> movesSnapshot() {
        List<JSONObject> out = new ArrayList<JSONObject>(log);
        Collections.sort(out, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return a.optInt("n", 0) - b.optInt("n", 0);
            }
        });
        return out;
    }

    /** A finished match (either side). */
    public static void markEnded() {
        if (LIVE.equals(phase)) phase = ENDED;
    }

    /** The setup, but only when it is for {@code dId}; else null. */
    public static JSONObject setupFor(String dId) {
        if (setup == null || dId == null) return null;
        return dId.equals(setup.optString("duelId", "")) ? setup : null;
    }

    // ── inbound wire ────────────────────────────────────────────────────

    private static void onWire(Context ctx, JSONObject m) {
        // never act on an echo of ourselves; unstamped senders ("") pass
        String from = m.optString("from", "");
        if (!from.isEmpty() && from.equals(myTransportId())) return;
        String kind = m.optString("kind", "");
        try {
            switch (kind) {
                case "hello": {
                    designatePeer();
                    if (!from.isEmpty() && !from.equals(peerTid))
                        break;  // not from my peer: ignore
                    if (from.isEmpty())
                        break;
                    peerTid = from;
                    String nm = m.optString("name", "");
                    if (!nm.isEmpty()) peerName = nm;
                    peerStateKnown = true;
                    peerReady = m.optBoolean("ready", false);
                    peerDeckCount = m.optInt("deckCount", -1);
                    fireState();
                    break;
                }
                case "challenge": {
                    String to = m.optString("to", "");
                    if (!to.isEmpty() && !to.equals(myTransportId()))
                        break;  // not for me
                    String dId = m.optString("duelId", "");
                    if (dId.isEmpty()) break;
                    if (INCOMING.equals(phase) && dId.equals(duelId)) break; // dupe
                    if (dId.equals(closedDuelId)) break; // declined or cancelled here
                    // only an idle, declined or ended phone opens a fresh offer
                    if (!IDLE.equals(phase) && !DECLINED.equals(phase)
                            && !ENDED.equals(phase)) break;
                    duelId = dId;
                    iAmChallenger = false;
                    peerTid = from;
                    String fn = m.optString("fromName", "");
                    if (!fn.isEmpty()) peerName = fn;
                    pendingChallenge = new JSONObject(m.toString());
                    phase = INCOMING;
                    declineWhy = "";
                    sendHello(ctx);
                    fireState();
                    break;
                }
                case "accept": {
                    String dId = m.optString("duelId", "");
                    if (!OUTGOING.equals(phase) || !dId.equals(duelId)) break;
                    if (pendingChallenge == null) break;
                    buildSetup(pendingChallenge.optJSONArray("deckA"),
                            pendingChallenge.optJSONArray("knownA"),
                            m.optJSONArray("deckB"), m.optJSONArray("knownB"),
                            pendingChallenge.optLong("seed", 12345L),
                            myDisplayName(ctx, Store.activeId(ctx)),
                            m.optString("fromName", peerName));
                    phase = LIVE;
                    fireState();
                    break;
                }
                case "decline": {
                    String dId = m.optString("duelId", "");
                    if (!OUTGOING.equals(phase) || !dId.equals(duelId)) break;
                    declineWhy = m.optString("why", "no");
                    phase = DECLINED;
                    pendingChallenge = null;
                    fireState();
                    break;
                }
                case "cancel": {
                    String dId = m.optString("duelId", "");
                    if (!INCOMING.equals(phase) || !dId.equals(duelId)) break;
                    phase = IDLE;
                    closedDuelId = duelId;
                    duelId = "";
                    pendingChallenge = null;
                    fireState();
                    break;
                }
                case "move": {
                    if (!LIVE.equals(phase)
                            || !m.optString("duelId", "").equals(duelId)) break;
                    JSONObject mv = m.optJSONObject("move");
                    if (mv == null) break;
                    ingestMove(mv);
                    fireState();
                    break;
                }
                case "log_req": {
                    String dId = m.optString("duelId", "");
                    if (LIVE.equals(phase) && dId.equals(duelId)) sendLog();
                    break;
                }
                case "log": {
                    if (!LIVE.equals(phase)
                            || !m.optString("duelId", "").equals(duelId)) break;
                    JSONArray mv = m.optJSONArray("moves");
                    if (mv != null) for (int i = 0; i < mv.length(); i++)
                        ingestMove(mv.optJSONObject(i));
                    fireState();
                    break;
                }
                case "sync": {
                    retell(ctx);
                    break;
                }
                default: break;
            }
        } catch (Exception ignored) {}
    }
}
