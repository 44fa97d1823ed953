package com.lornebex.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shared family drawing. Every call goes one of three ways:
 *  - a nearby room is open: the canvas is mirrored in memory and ops travel
 *    over the room's custom messages,
 *  - the account is not in a family room: the work runs against
 *    LocalDrawingStore on a single background worker,
 *  - otherwise: the family server's drawing routes under /api/families/{id},
 *    authorized with the account's bearer token.
 *
 * Results and failures are always delivered on the main thread through
 * PbClient.Cb.
 */
public final class DrawingSync {

    /** The drawing palette as ARGB ints. */
    public static final int[] PALETTE = {
        0xFF7C3AED,
        0xFFF472B6,
        0xFFFB923C,
        0xFFFACC15,
        0xFF3DBE6C,
        0xFF38BDF8,
        0xFFB08968,
        0xFF232033,
        0xFFEF4444,
        0xFF2DD4BF,
        0xFF7DD3FC,
        0xFFA3E635,
        0xFFD946EF,
        0xFF9CA3AF,
        0xFFFFFFFF,
        0xFFF1C27D
    };

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Serial worker for the local family drawing store. */
    private static final ExecutorService LOCAL_EXEC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "lornebex-local-drawing");
        // As a daemon thread, the worker never holds the process open on its own.
        t.setDaemon(true);
        return t;
    });

    private interface LocalWork<T> {
        T run() throws Exception;
    }

    private DrawingSync() {}

    /** True when neither a nearby room nor a family room is in use. */
    public static boolean isLocal(Context ctx) {
        return !NearbyRoom.isActive() && !PbClient.inRoom(ctx);
    }

    public static String localMyId(Context ctx) {
        return LocalDrawingStore.userId(ctx);
    }

    public static String localMyName(Context ctx) {
        return LocalDrawingStore.userName(ctx);
    }

    public static String localMyAvatar(Context ctx) {
        return LocalDrawingStore.userAvatar(ctx);
    }

    public static Map<String, String> localNameMap(Context ctx) {
        return LocalDrawingStore.nameMap(ctx);
    }

    public static Map<String, String> localAvatarMap(Context ctx) {
        return LocalDrawingStore.avatarMap(ctx);
    }

    // ------------------------------------------------------------------
    // READ: GET /api/families/{family_id}/drawing
    // ------------------------------------------------------------------

    /** FetchCurrent hands back the current canvas with its ops. */
    public static void fetchCurrent(Context ctx, PbClient.Cb<JSONObject> cb) {
        // The nearby room is checked first, so an open nearby room takes every call even when the
        // account is in a family room.
        if (nbOpen(ctx)) { nbFetchCurrent(cb); return; }
        if (isLocal(ctx)) { localFetchCurrent(ctx, cb); return; }
        request(ctx, "GET", base(ctx) + "/drawing", null, cb);
    }

    // ------------------------------------------------------------------
    // READ: GET /api/families/{family_id}/drawing/ops?after=<op_id>
    // ------------------------------------------------------------------

    /**
     * FetchOpsAfter asks the current canvas for just the ops with an id
     * greater than afterOpId.
     */
    public static void fetchOpsAfter(Context ctx, long afterOpId,
                                     PbClient.Cb<JSONObject> cb) {
        if (nbOpen(ctx)) { nbFetchOpsAfter(afterOpId, cb); return; }
        if (isLocal(ctx)) { localFetchOpsAfter(ctx, afterOpId, cb); return; }
        request(ctx, "GET", base(ctx) + "/drawing/ops?after=" + afterOpId, null, cb);
    }

    // ------------------------------------------------------------------
    // WRITE: POST /api/families/{family_id}/drawing/ops
    // ------------------------------------------------------------------

    /**
     * PostOp appends one op to the current canvas. The body is
     *   {"op":<op>, "stroke_id":<strokeId>, "data":{...}} .
     */
    public static void postOp(Context ctx, String op, String strokeId, JSONObject data,
                              PbClient.Cb<JSONObject> cb) {
        if (nbOpen(ctx)) { nbPostOp(op, strokeId, data, cb); return; }
        if (isLocal(ctx)) { localPostOp(ctx, op, strokeId, data, cb); return; }
        try {
            JSONObject body = new JSONObject();
            body.put("op", op);
            body.put("stroke_id", strokeId);
            // Null data is sent as an empty object.
            body.put("data", data == null ? new JSONObject() : data);
            request(ctx, "POST", base(ctx) + "/drawing/ops", body, cb);
        } catch (Exception e) {
            cb.onFail(new PbClient.Fail(PbClient.FAIL_SERVER, "Something went wrong. Try again."));
        }
    }

    // ------------------------------------------------------------------
    // WRITE: POST /api/families/{family_id}/drawing/presence
    // ------------------------------------------------------------------

    /** PingPresence is the "who is drawing here" heartbeat. */
    public static void pingPresence(Context ctx, PbClient.Cb<JSONObject> cb) {
        if (nbOpen(ctx)) { nbPingPresence(cb); return; }
        if (isLocal(ctx)) { localPingPresence(ctx, cb); return; }
        request(ctx, "POST", base(ctx) + "/drawing/presence", new JSONObject(), cb);
    }

    // ------------------------------------------------------------------
    // WRITE: POST /api/families/{family_id}/drawing/fresh
    // ------------------------------------------------------------------

    /** FreshCanvas starts a blank canvas. */
    public static void freshCanvas(Context ctx, PbClient.Cb<JSONObject> cb) {
        if (nbOpen(ctx)) { nbFreshCanvas(cb); return; }
        if (isLocal(ctx)) { localFreshCanvas(ctx, cb); return; }
        request(ctx, "POST", base(ctx) + "/drawing/fresh", new JSONObject(), cb);
    }

    // ------------------------------------------------------------------
    // WRITE: POST /api/families/{family_id}/drawing/save
    // ------------------------------------------------------------------

    /** SaveDrawing keeps the current canvas as a saved page. */
    public static void saveDrawing(Context ctx, PbClient.Cb<JSONObject> cb) {
        if (NearbyRoom.isActive()) {
            // Saving needs the internet, so it is refused while playing nearby.
            MAIN.post(() -> cb.onFail(new PbClient.Fail(PbClient.FAIL_DENIED,
                "Our drawings needs internet, so saving is off while you play nearby. This page stays on the canvas while the room is open.")));
            return;
        }
        if (isLocal(ctx)) { localSaveDrawing(ctx, cb); return; }
        request(ctx, "POST", base(ctx) + "/drawing/save", new JSONObject(), cb);
    }

    // ------------------------------------------------------------------
    // READ: GET /api/families/{family_id}/drawings
    // ------------------------------------------------------------------

    /**
     * FetchGallery lists the family's saved pages and hands back the
     * "drawings" array (empty while nearby).
     */
    public static void fetchGallery(Context ctx, PbClient.Cb<JSONArray> cb) {
        if (NearbyRoom.isActive()) { MAIN.post(() -> cb.onOk(new JSONArray())); return; }
        if (isLocal(ctx)) { localFetchGallery(ctx, cb); return; }
        request(ctx, "GET", base(ctx) + "/drawings", null, new PbClient.Cb<JSONObject>() {
            @Override public void onOk(JSONObject data) {
                // A missing "drawings" gives an empty array, never null.
                JSONArray drawings = data.optJSONArray("drawings");
                cb.onOk(drawings == null ? new JSONArray() : drawings);
            }
            @Override public void onFail(PbClient.Fail fail) { cb.onFail(fail); }
        });
    }

    // ------------------------------------------------------------------
    // WRITE: DELETE /api/families/{family_id}/drawings/{drawing_no}
    // ------------------------------------------------------------------

    /** DeletePage removes one gallery page. */
    public static void deletePage(Context ctx, int drawingNo,
                                  PbClient.Cb<JSONObject> cb) {
        if (NearbyRoom.isActive()) {
            MAIN.post(() -> cb.onFail(new PbClient.Fail(PbClient.FAIL_DENIED,
                "There is no gallery while you play nearby.")));
            return;
        }
        if (isLocal(ctx)) { localDeletePage(ctx, drawingNo, cb); return; }
        request(ctx, "DELETE", base(ctx) + "/drawings/" + drawingNo, null, cb);
    }

    // ------------------------------------------------------------------
    // WRITE: POST /api/families/{family_id}/drawing/discard
    // ------------------------------------------------------------------

    /**
     * DiscardCurrent starts a blank canvas without saving the current one;
     * while nearby it is the same as FreshCanvas.
     */
    public static void discardCurrent(Context ctx, PbClient.Cb<JSONObject> cb) {
        // While nearby there is no saved copy to skip, so discarding is the same as starting a
        // fresh page.
        if (nbOpen(ctx)) { nbFreshCanvas(cb); return; }
        if (isLocal(ctx)) { localDiscardCurrent(ctx, cb); return; }
        request(ctx, "POST", base(ctx) + "/drawing/discard", new JSONObject(), cb);
    }

    // ------------------------------------------------------------------
    // READ: GET /api/families/{family_id}/drawings/{drawing_no}
    // ------------------------------------------------------------------

    /** FetchDrawing loads one saved page with its ops for replay. */
    public static void fetchDrawing(Context ctx, int drawingNo,
                                    PbClient.Cb<JSONObject> cb) {
        if (nbOpen(ctx)) { nbFetchDrawing(drawingNo, cb); return; }
        if (isLocal(ctx)) { localFetchDrawing(ctx, drawingNo, cb); return; }
        request(ctx, "GET", base(ctx) + "/drawings/" + drawingNo, null, cb);
    }

    // ------------------------------------------------------------------
    // READ: GET /api/families/{family_id}/album
    // ------------------------------------------------------------------

    /**
     * FetchAlbum lists the family's Album pictures and hands back the
     * "album" array (empty while nearby).
     */
    public static void fetchAlbum(Context ctx, PbClient.Cb<JSONArray> cb) {
        if (NearbyRoom.isActive()) { MAIN.post(() -> cb.onOk(new JSONArray())); return; }
        if (isLocal(ctx)) { localFetchAlbum(ctx, cb); return; }
        request(ctx, "GET", base(ctx) + "/album", null, new PbClient.Cb<JSONObject>() {
            @Override public void onOk(JSONObject data) {
                JSONArray album = data.optJSONArray("album");
                cb.onOk(album == null ? new JSONArray() : album);
            }
            @Override public void onFail(PbClient.Fail fail) { cb.onFail(fail); }
        });
    }

    // ------------------------------------------------------------------
    // WRITE: POST /api/families/{family_id}/album
    // ------------------------------------------------------------------

    /**
     * KeepInAlbum stores a picture in the Family Album by handing over its
     * name, ops, artists and the page's timestamp (page_at).
     */
    public static void keepInAlbum(Context ctx, String pageName, JSONArray ops,
                                   JSONArray artists, String pageAt,
                                   PbClient.Cb<JSONObject> cb) {
        if (NearbyRoom.isActive()) {
            MAIN.post(() -> cb.onFail(new PbClient.Fail(PbClient.FAIL_DENIED,
                "The Family Album lives in your family room, so keeping is off while you play nearby.")));
            return;
        }
        if (isLocal(ctx)) {
            localKeepInAlbum(ctx, pageName, ops, artists, pageAt, cb);
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("name", pageName);
            body.put("ops", ops);
            body.put("artists", artists);
            body.put("page_at", pageAt);
            request(ctx, "POST", base(ctx) + "/album", body, cb);
        } catch (Exception e) {
            cb.onFail(new PbClient.Fail(PbClient.FAIL_SERVER, "Something went wrong. Try again."));
        }
    }

    // ------------------------------------------------------------------
    // UPDATE: PATCH /api/families/{family_id}/album/{entry_id}
    // ------------------------------------------------------------------

    /** RenameAlbumEntry names one Album picture. */
    public static void renameAlbumEntry(Context ctx, long entryId, String name,
                                        PbClient.Cb<JSONObject> cb) {
        if (NearbyRoom.isActive()) {
            MAIN.post(() -> cb.onFail(new PbClient.Fail(PbClient.FAIL_DENIED,
                "There is no album while you play nearby.")));
            return;
        }
        if (isLocal(ctx)) { localRenameAlbumEntry(ctx, entryId, name, cb); return; }
        try {
            JSONObject body = new JSONObject();
            body.put("name", name);
            request(ctx, "PATCH", base(ctx) + "/album/" + entryId, body, cb);
        } catch (Exception e) {
            cb.onFail(new PbClient.Fail(PbClient.FAIL_SERVER, "Something went wrong. Try again."));
        }
    }

    // ------------------------------------------------------------------
    // DELETE: /api/families/{family_id}/album/{entry_id}
    // ------------------------------------------------------------------

    /** RemoveFromAlbum deletes one Album picture. */
    public static void removeFromAlbum(Context ctx, long entryId,
                                       PbClient.Cb<JSONObject> cb) {
        if (NearbyRoom.isActive()) {
            MAIN.post(() -> cb.onFail(new PbClient.Fail(PbClient.FAIL_DENIED,
                "There is no album while you play nearby.")));
            return;
        }
        if (isLocal(ctx)) { localRemoveFromAlbum(ctx, entryId, cb); return; }
        request(ctx, "DELETE", base(ctx) + "/album/" + entryId, null, cb);
    }

    // ------------------------------------------------------------------

    /** The family segment every drawing route hangs off: /api/families/{id}. */
    private static String base(Context ctx) {
        return "/api/families/" + PbClient.familyId(ctx);
    }

    /**
     * Work runs one job at a time on LOCAL_EXEC, so local calls finish in the order they were
     * made. An IllegalArgumentException maps to code 3 and any other exception to code 5. The
     * result, even null, is delivered on the main thread.
     */
    private static <T> void localRun(PbClient.Cb<T> cb, LocalWork<T> work) {
        LOCAL_EXEC.execute(() -> {
            T ok = null;
            PbClient.Fail fail = null;
            try {
                ok = work.run();
            } catch (IllegalArgumentException e) {
                fail = new PbClient.Fail(PbClient.FAIL_BAD_INPUT, "That drawing change was not understood.");
            } catch (Exception e) {
                fail = new PbClient.Fail(PbClient.FAIL_SERVER, "Something went wrong. Try again.");
            }
            final T done = ok;
            final PbClient.Fail failed = fail;
            MAIN.post(() -> {
                if (failed != null) cb.onFail(failed);
                else cb.onOk(done);
            });
        });
    }

    private static void localFetchCurrent(Context ctx, PbClient.Cb<JSONObject> cb) {
        localRun(cb, () -> LocalDrawingStore.fetchCurrent(ctx));
    }

    private static void localFetchOpsAfter(Context ctx, long afterOpId,
                                           PbClient.Cb<JSONObject> cb) {
        localRun(cb, () -> LocalDrawingStore.fetchOpsAfter(ctx, afterOpId));
    }

    /** Appends a copy of the op's data to the local store. */
    private static void localPostOp(Context ctx, String op, String strokeId,
                                    JSONObject data, PbClient.Cb<JSONObject> cb) {
        JSONObject body;
        try {
            // The data is copied through a JSON round trip before the handoff, so the caller may
            // change its object while the worker runs.
            body = data == null ? new JSONObject() : new JSONObject(data.toString());
        } catch (Exception e) {
            cb.onFail(new PbClient.Fail(PbClient.FAIL_SERVER, "Something went wrong. Try again."));
            return;
        }
        localRun(cb, () -> LocalDrawingStore.append(ctx, op, strokeId, body));
    }

    private static void localPingPresence(Context ctx, PbClient.Cb<JSONObject> cb) {
        localRun(cb, () -> LocalDrawingStore.presence(ctx));
    }

    private static void localFreshCanvas(Context ctx, PbClient.Cb<JSONObject> cb) {
        localRun(cb, () -> LocalDrawingStore.fresh(ctx));
    }

    private static void localSaveDrawing(Context ctx, PbClient.Cb<JSONObject> cb) {
        localRun(cb, () -> LocalDrawingStore.save(ctx));
    }

    private static void localFetchGallery(Context ctx, PbClient.Cb<JSONArray> cb) {
        localRun(cb, () -> LocalDrawingStore.gallery(ctx));
    }

    private static void localDeletePage(Context ctx, int drawingNo,
                                        PbClient.Cb<JSONObject> cb) {
        localRun(cb, () -> LocalDrawingStore.deletePage(ctx, drawingNo));
    }

    private static void localDiscardCurrent(Context ctx, PbClient.Cb<JSONObject> cb) {
        localRun(cb, () -> LocalDrawingStore.discardCurrent(ctx));
    }

    private static void localFetchDrawing(Context ctx, int drawingNo,
                                          PbClient.Cb<JSONObject> cb) {
        localRun(cb, () -> LocalDrawingStore.drawing(ctx, drawingNo));
    }

    private static void localFetchAlbum(Context ctx, PbClient.Cb<JSONArray> cb) {
        localRun(cb, () -> LocalDrawingStore.albumList(ctx));
    }

    /** KeepInAlbum against the local store, with copies of ops and artists. */
    private static void localKeepInAlbum(Context ctx, String pageName, JSONArray ops,
                                         JSONArray artists, String pageAt,
                                         PbClient.Cb<JSONObject> cb) {
        JSONArray opsCopy, artistsCopy;
        try {
            // Ops and artists are copied the same way; null gives empty arrays.
            opsCopy = ops == null ? new JSONArray() : new JSONArray(ops.toString());
            artistsCopy = artists == null ? new JSONArray() : new JSONArray(artists.toString());
        } catch (Exception e) {
            cb.onFail(new PbClient.Fail(PbClient.FAIL_SERVER, "Something went wrong. Try again."));
            return;
        }
        localRun(cb, () -> LocalDrawingStore.albumKeep(ctx, pageName, opsCopy, artistsCopy, pageAt));
    }

    private static void localRenameAlbumEntry(Context ctx, long entryId, String name,
                                              PbClient.Cb<JSONObject> cb) {
        localRun(cb, () -> LocalDrawingStore.albumRename(ctx, entryId, name));
    }

    private static void localRemoveFromAlbum(Context ctx, long entryId,
                                             PbClient.Cb<JSONObject> cb) {
        localRun(cb, () -> LocalDrawingStore.albumRemove(ctx, entryId));
    }

    // ------------------------------------------------------
    // NEARBY ROOM DRAWING
    //
    // Every member keeps the same in-memory mirror of the current page. A
    // guest adds its own op to the mirror at once and sends it to the host;
    // the host rebroadcasts ops to the room with a sequence number, which
    // becomes the op's id. When a guest sees the echo of its own op it
    // adopts that id and answers the waiting post callback. The gallery,
    // saving and the album are refused while a nearby room is open.

    /** The session is up right now (either role). */
    public static boolean nearbyActive() {
        return NearbyRoom.isActive();
    }

    /** This device's id in the nearby room ("" while no room is open). */
    public static String nearbyMyId() {
        if (!NearbyRoom.isActive()) return "";
        NearbyHost host = NearbyRoom.host();
        NearbyClient client = NearbyRoom.client();
        // Returns "" when the role's host or client object is missing.
        return NearbyRoom.isHost()
                ? (host == null ? "" : host.getMyUserId())
                : (client == null ? "" : client.getMyUserId());
    }

    /**
     * User id to chosen name for whoever is currently nearby: the host's
     * roster snapshot on the host, the last room state's roster on a guest.
     */
    public static Map<String, String> nearbyNameMap() {
        Map<String, String> out = new java.util.HashMap<>();
        JSONArray roster = nbRoster();
        if (roster == null) return out;
        for (int i = 0; i < roster.length(); i++) {
            JSONObject m = roster.optJSONObject(i);
            if (m == null) continue;
            String uid = m.optString("user", "");
            // Entries without a "user" are skipped. A later entry for the same user replaces the
            // earlier name.
            if (!uid.isEmpty()) out.put(uid, m.optString("name", ""));
        }
        return out;
    }

    /** User id to avatar id, like nearbyNameMap. */
    public static Map<String, String> nearbyAvatarMap() {
        Map<String, String> out = new java.util.HashMap<>();
        JSONArray roster = nbRoster();
        if (roster == null) return out;
        for (int i = 0; i < roster.length(); i++) {
            JSONObject m = roster.optJSONObject(i);
            if (m == null) continue;
            String uid = m.optString("user", "");
            // Members without an avatar get "star".
            if (!uid.isEmpty()) out.put(uid, m.optString("avatar", "star"));
        }
        return out;
    }

    private static JSONArray nbRoster() {
        if (NearbyRoom.isHost()) {
            NearbyHost host = NearbyRoom.host();
            // The host reads its live roster snapshot. A guest only knows the roster in the last
            // room state it received.
            return host == null ? null : host.rosterSnapshot();
        }
        NearbyClient client = NearbyRoom.client();
        JSONObject state = client == null ? null : client.lastRoomState();
        return state == null ? null : state.optJSONArray("roster");
    }

    // ---- the nearby canvas mirror (identical on host and guests) --------

    /** True when this device hosts the nearby room. */
    private static boolean nbIsHost;
    /** Throttles for sync asks and replays. */
    private static long nbLastAskMs, nbLastReplayMs;

    /**
     * Every nearby verb calls this first. It refreshes the role and this device's id, then
     * registers this class as the room listener for that role. It returns false when no room is
     * open or the role's object is missing.
     */
    private static boolean nbEnsure() {
        if (!NearbyRoom.isActive()) return false;
        nbIsHost = NearbyRoom.isHost();
        nbMyId = nearbyMyId();
        if (nbIsHost) {
            NearbyHost host = NearbyRoom.host();
            if (host == null) return false;
            host.setListener(new NearbyHost.Listener() {
                @Override public void onGuestJoined(JSONObject member) { }
                @Override public void onGuestLeft(String userId) { }
                @Override public void onCustom(JSONObject message) { nbHostCustom(message); nbPassOn(message); }
                @Override public void onAnswers(String u, JSONObject a, int p) { }
                @Override public void onStarted(JSONObject s) { }
                @Override public void onChat(JSONObject m) { }
                @Override public void onHostError(String m) { }
            });
        } else {
            NearbyClient client = NearbyRoom.client();
            if (client == null) return false;
            client.setListener(new NearbyClient.Listener() {
                @Override public void onFoundChanged(List<NearbyClient.FoundRoom> r) { }
                // The host is gone, so the room ends here too.
                @Override public void onDisconnected(String why) { NearbyDuelStore.endRoom(client); }
                // A guest asks for a replay as soon as it connects, so it picks up the host's
                // current page.
                @Override public void onConnected(String h, JSONObject w) { nbAskSync(); }
                @Override public void onMessage(JSONObject envelope) { nbGuestMessage(envelope); nbPassOn(envelope); }
                @Override public void onHostGone() { NearbyDuelStore.endRoom(client); }
            });
        }
        return true;
    }

    /** The app context, kept for handing duel and trade wires on to their stores. */
    private static Context nbApp;

    /** True while a nearby room is open; keeps the caller's app context for nbPassOn. */
    private static boolean nbOpen(Context ctx) {
        if (!NearbyRoom.isActive()) return false;
        nbApp = ctx.getApplicationContext();
        return true;
    }

    /** The room has one listener slot: duel and trade wires that reach this class's listener go
     *  on to their stores. */
    private static void nbPassOn(JSONObject m) {
        if (nbApp == null) return;
        NearbyDuelStore.onPassiveWire(nbApp, m);
        NearbyTradeStore.onPassiveWire(nbApp, m);
    }

    /** Drawing wires delivered through another room listener (NearbyDuelStore.hook's). */
    static void onPassiveWire(Context ctx, JSONObject m) {
        if (!m.optString("t", "").startsWith("draw_") || !nbOpen(ctx)) return;
        nbIsHost = NearbyRoom.isHost();
        nbMyId = nearbyMyId();
        if (nbIsHost) nbHostCustom(m); else nbGuestMessage(m);
    }

    /** Asks the room for a replay, at most once every 15 seconds. */
    private static void nbAskSync() {
        long now = System.currentTimeMillis();
        // The first call always sends, because the stamp starts at 0.
        if (now - nbLastAskMs < 15000) return;
        nbLastAskMs = now;
        try {
            JSONObject env = new JSONObject();
            env.put("v", 1); env.put("t", "draw_sync");
            nbSendControl(env);
        } catch (Exception ignored) { }
    }

    /** Replays the mirror (state, then each op), at most once every 8 seconds. */
    private static void nbReplay() {
        long now = System.currentTimeMillis();
        // This is throttled apart from sync asks, so several draw_sync messages within 8 seconds
        // get a single replay.
        if (now - nbLastReplayMs < 8000) return;
        nbLastReplayMs = now;
        try {
            JSONObject state = new JSONObject();
            state.put("v", 1); state.put("t", "draw_state");
            state.put("drawing_no", nbDrawingNo);
            // last_op_id is 0 for an empty mirror.
            state.put("last_op_id", nbMaxId());
            nbSendControl(state);
            // The loop walks a copy of the list while each op is sent.
            for (JSONObject o : new ArrayList<>(NB_OPS)) {
                JSONObject env = new JSONObject();
                env.put("v", 1); env.put("t", "draw_op");
                env.put("page", nbDrawingNo);
                // Each op goes out as a copy, so no mirror object is placed inside an outgoing
                // envelope.
                env.put("op", new JSONObject(o.toString()));
                nbSendControl(env);
            }
        } catch (Exception ignored) { }
    }

    /** A control envelope out: host to its room, guest to the host only. */
    private static void nbSendControl(JSONObject envelope) {
        // nbIsHost is the role seen at the last nbEnsure call.
        if (nbIsHost) {
            NearbyHost host = NearbyRoom.host();
            if (host != null) host.broadcastCustom(envelope);
        } else {
            NearbyClient client = NearbyRoom.client();
            if (client != null) client.post(envelope);
        }
    }

    /** HOST: a guest sent something (draw_op, draw_fresh_req or draw_sync). */
    private static void nbHostCustom(JSONObject message) {
        // Only these three kinds are handled; any other "t" is ignored.
        String t = message.optString("t", "");
        if ("draw_op".equals(t)) {
            JSONObject op = message.optJSONObject("op");
            if (op == null) return;
            // The author is the sender the message names, not a field inside the op.
            try { op.put("user_id", message.optString("from", "")); }
            catch (Exception ignored) { }
            // The guest's "seq" becomes the stored id. A missing seq stores 0, which a later copy
            // carrying a number can fill in.
            nbIngest(op, message.optLong("seq", 0));
        } else if ("draw_fresh_req".equals(t)) {
            nbHostFresh();
        } else if ("draw_sync".equals(t)) {
            nbReplay();
        }
    }

    /** GUEST: the host's room push (draw_op/draw_state/draw_fresh/draw_sync). */
    private static void nbGuestMessage(JSONObject envelope) {
        String t = envelope.optString("t", "");
        if ("draw_op".equals(t)) {
            JSONObject op = envelope.optJSONObject("op");
            if (op == null) return;
            // A missing "page" counts as the current page. Ops for a newer page clear the mirror
            // and switch to that page. Ops for an older page are dropped.
            int page = envelope.optInt("page", nbDrawingNo);
            if (page > nbDrawingNo) {
                NB_OPS.clear(); nbDrawingNo = page;
            } else if (page < nbDrawingNo) {
                return;
            }
            nbIngest(op, envelope.optLong("seq", 0));
        } else if ("draw_state".equals(t)) {
            // A state for any other page, older or newer, clears the mirror. The draw_op messages
            // that follow a replay refill it.
            int page = envelope.optInt("drawing_no", nbDrawingNo);
            if (page != nbDrawingNo) {
                NB_OPS.clear(); nbDrawingNo = page;
            }
        } else if ("draw_fresh".equals(t)) {
            NB_OPS.clear();
            // Without a drawing_no, the guest moves to the next page number.
            nbDrawingNo = envelope.optInt("drawing_no", nbDrawingNo + 1);
        } else if ("draw_sync".equals(t)) {
            // A guest answers a sync by replaying its own mirror, which goes only to the host.
            nbReplay();
        }
    }

    /** Dedupe identity of an op: its kind and stroke id. */
    private static String nbKey(JSONObject op) {
        // Missing fields default to "stroke" and "". Two ops of one kind with no stroke id
        // therefore share a key and count as one.
        return op.optString("op", "stroke") + "|" + op.optString("stroke_id", "");
    }

    /**
     * Appends one op to the mirror under the given id. An op already held
     * under the same key is not added again; if it still has id 0, it takes
     * the new id and the post waiting on that key is answered.
     */
    private static void nbIngest(JSONObject op, long id) {
        // Ops are matched by nbKey alone, so the first op held under a key wins. Later ops with
        // that key are dropped whatever their id. A held op with id 0 gains an id only from a
        // later copy whose id is above 0.
        String key = nbKey(op);
        for (JSONObject o : NB_OPS) {
            if (nbKey(o).equals(key)) {
                // Only a placeholder (id 0) takes a new id. An op that already has a real id keeps
                // it, so a replayed copy changes nothing.
                if (o.optLong("id", 0) == 0 && id > 0) {
                    // The echo of our own op: adopt the id and wake the waiting post.
                    try { o.put("id", id); } catch (Exception ignored) { }
                    PbClient.Cb<JSONObject> pending = NB_PENDING.remove(key);
                    if (pending != null) {
                        JSONObject ok = new JSONObject();
                        try { ok.put("id", id); ok.put("drawing_no", nbDrawingNo); }
                        catch (Exception ignored) { }
                        // The waiting callback is always run on the main thread, whichever thread
                        // delivered the echo.
                        MAIN.post(() -> pending.onOk(ok));
                    }
                }
                return;
            }
        }
        // New ops go to the end, so the mirror keeps arrival order, not id order.
        try { op.put("id", id); } catch (Exception ignored) { }
        NB_OPS.add(op);
    }

    private static boolean nbHasKey(String key) {
        for (JSONObject o : NB_OPS) if (nbKey(o).equals(key)) return true;
        return false;
    }

    private static long nbMaxId() {
        long max = 0;
        for (JSONObject o : NB_OPS) max = Math.max(max, o.optLong("id", 0));
        return max;
    }

    private static JSONArray nbOpsJson(long afterOpId) {
        JSONArray out = new JSONArray();
        for (JSONObject o : NB_OPS) {
            // The bound is exclusive. Ops still waiting for an id (0) are left out even when the
            // bound is 0.
            if (o.optLong("id", 0) <= afterOpId) continue;
            // Copies are handed out, so callers never hold the mirror's own objects.
            try { out.put(new JSONObject(o.toString())); } catch (Exception ignored) { }
        }
        return out;
    }

    private static String nbNow() {
        // A new formatter is made per call, since SimpleDateFormat instances are not thread-safe.
        // The 'Z' is a literal, which is why the zone is set to UTC.
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.SSS'Z'", java.util.Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date());
    }

    private static String nbNameFor(String userId) {
        String n = nearbyNameMap().get(userId);
        // Unknown or blank names show as "Family member".
        return n == null || n.isEmpty() ? "Family member" : n;
    }

    // ---- nearby mirror state and verbs ----------------------------------

    private static final List<JSONObject> NB_OPS = new ArrayList<>();
    private static int nbDrawingNo = 1;
    private static String nbMyId = "";
    /** Post callbacks waiting on their echo, keyed by the op's dedupe key. */
    private static final Map<String, PbClient.Cb<JSONObject>> NB_PENDING
            = new java.util.HashMap<>();

    private static JSONObject nbWireOp(String op, String strokeId, JSONObject data) {
        JSONObject o = new JSONObject();
        try {
            o.put("op", op);
            o.put("stroke_id", strokeId);
            o.put("user_id", nbMyId);
            o.put("created_at", nbNow());
            o.put("data", data == null ? new JSONObject() : data);
        } catch (Exception ignored) { }
        return o;
    }

    /** Halves a stroke's points until the op's JSON fits in 60000 characters. */
    private static void nbFitToFrame(JSONObject op) {
        // Only "stroke" ops with a "pts" array are thinned. The thinned array is written back into
        // the op's own data object.
        try {
            if (!"stroke".equals(op.optString("op", ""))) return;
            JSONObject data = op.optJSONObject("data");
            if (data == null) return;
            JSONArray pts = data.optJSONArray("pts");
            if (pts == null) return;
            // Keep every other point (and the last one), never going below 8 points.
            while (pts.length() > 8 && op.toString().length() > 60000) {
                // Each pass keeps the even indices, plus the last point when the count is even.
                // For example, 20 points give indices 0,2,...,18 and 19, so 11 points, and 21
                // points give 0,2,...,20, also 11. The loop stops at 60000 characters or fewer, or
                // at 8 points or fewer, so a stroke can stay above the limit.
                JSONArray keep = new JSONArray();
                for (int i = 0; i < pts.length(); i += 2) keep.put(pts.get(i));
                if (pts.length() % 2 == 0) keep.put(pts.get(pts.length() - 1));
                data.put("pts", keep);
                pts = keep;
            }
        } catch (Exception ignored) { }
    }

    private static void nbFetchCurrent(PbClient.Cb<JSONObject> cb) {
        nbEnsure();
        // Every read of the current page also asks the room for a replay, subject to the 15 second
        // throttle.
        nbAskSync();
        JSONObject out = new JSONObject();
        try {
            out.put("drawing_no", nbDrawingNo);
            out.put("ops", nbOpsJson(0));
            out.put("last_op_id", nbMaxId());
            // last_author_name and last_at come from the most recently added op. Both are left out
            // for an empty page.
            if (!NB_OPS.isEmpty()) {
                JSONObject last = NB_OPS.get(NB_OPS.size() - 1);
                out.put("last_author_name", nbNameFor(last.optString("user_id", "")));
                out.put("last_at", last.optString("created_at", ""));
            }
        } catch (Exception ignored) { }
        MAIN.post(() -> cb.onOk(out));
    }

    private static void nbFetchOpsAfter(long afterOpId,
                                        PbClient.Cb<JSONObject> cb) {
        nbEnsure();
        JSONObject out = new JSONObject();
        try {
            out.put("drawing_no", nbDrawingNo);
            out.put("ops", nbOpsJson(afterOpId));
        } catch (Exception ignored) { }
        MAIN.post(() -> cb.onOk(out));
    }

    private static void nbFetchDrawing(int drawingNo,
                                       PbClient.Cb<JSONObject> cb) {
        nbEnsure();
        // Only the page this mirror holds has ops; any other page replays empty.
        JSONObject out = new JSONObject();
        try {
            out.put("drawing_no", drawingNo);
            // Only the page this mirror holds has ops; any other page number comes back with an
            // empty list.
            out.put("ops", drawingNo == nbDrawingNo ? nbOpsJson(0) : new JSONArray());
        } catch (Exception ignored) { }
        MAIN.post(() -> cb.onOk(out));
    }

    /**
     * On the host, the op is numbered by broadcasting it and the callback is answered at once. On
     * a guest, the op is shown with id 0 and sent to the host. The callback is answered when the
     * echo arrives, or after four seconds.
     */
    private static void nbPostOp(String op, String strokeId, JSONObject data,
                                 PbClient.Cb<JSONObject> cb) {
        if (!nbEnsure()) {
            MAIN.post(() -> cb.onFail(new PbClient.Fail(PbClient.FAIL_NETWORK,
                "The nearby room has ended.")));
            return;
        }
        JSONObject o = nbWireOp(op, strokeId, data);
        // Thinning comes before the key is taken and before anything is sent, so the mirror, the
        // echo and the wire all hold the same points.
        nbFitToFrame(o);
        String key = nbKey(o);
        if (nbIsHost) {
            // The host broadcasts its own op and takes the broadcast's number as its id.
            NearbyHost host = NearbyRoom.host();
            JSONObject env = new JSONObject();
            int id = -1;
            try {
                env.put("v", 1);
                env.put("t", "draw_op");
                env.put("page", nbDrawingNo);
                env.put("op", o);
                if (host != null) id = host.broadcastCustom(env);
            } catch (Exception ignored) { }
            // The number returned by broadcastCustom becomes the id. With no host or an exception
            // the id stays -1 and is stored and answered as 0.
            nbIngest(o, Math.max(id, 0));
            JSONObject ok = new JSONObject();
            try { ok.put("id", Math.max(id, 0)); ok.put("drawing_no", nbDrawingNo); }
            catch (Exception ignored) { }
            MAIN.post(() -> cb.onOk(ok));
            return;
        }
        // A repeat post under a key the mirror already holds is not added twice.
        if (!nbHasKey(key)) {
            // Shown at once; the host's echo later supplies the id.
            nbIngest(o, 0);
        }
        NearbyClient client = NearbyRoom.client();
        // The op was already added to the mirror above, so it stays on this canvas even when this
        // failure is reported.
        if (client == null || !client.isConnected()) {
            MAIN.post(() -> cb.onFail(new PbClient.Fail(PbClient.FAIL_NETWORK,
                "The nearby room is not connected right now.")));
            return;
        }
        // The callback is keyed like the op, so nbIngest can find it when the host's echo comes
        // back.
        NB_PENDING.put(key, cb);
        try {
            JSONObject env = new JSONObject();
            env.put("v", 1);
            env.put("t", "draw_op");
            env.put("page", nbDrawingNo);
            // A copy is sent, so the mirror's object, which later takes the host's id, is never
            // placed inside the envelope.
            env.put("op", new JSONObject(o.toString()));
            client.post(env);
        } catch (Exception ignored) { }
        // Without an echo within four seconds, answer with id 0 so the caller
        // is not left waiting; a late echo still sets the real id in the mirror.
        MAIN.postDelayed(() -> {
            // This runs on the main thread, so calling the callback directly keeps the main-thread
            // delivery rule.
            PbClient.Cb<JSONObject> waiting = NB_PENDING.remove(key);
            if (waiting != null) {
                JSONObject ok = new JSONObject();
                try { ok.put("id", 0); ok.put("drawing_no", nbDrawingNo); }
                catch (Exception ignored) { }
                waiting.onOk(ok);
            }
        }, 4000);
    }

    private static void nbPingPresence(PbClient.Cb<JSONObject> cb) {
        nbEnsure();
        // Presence is the room itself: everyone currently on the roster.
        JSONObject out = new JSONObject();
        try {
            JSONArray present = new JSONArray();
            JSONArray members = nbRoster();
            if (members != null) {
                long now = System.currentTimeMillis();
                for (int i = 0; i < members.length(); i++) {
                    JSONObject m = members.optJSONObject(i);
                    if (m == null) continue;
                    JSONObject row = new JSONObject();
                    row.put("user_id", m.optString("user", ""));
                    row.put("name", m.optString("name", ""));
                    row.put("avatar", m.optString("avatar", "star"));
                    // Every listed member gets the same stamp, in epoch milliseconds.
                    row.put("at", now);
                    present.put(row);
                }
            }
            out.put("present", present);
        } catch (Exception ignored) { }
        MAIN.post(() -> cb.onOk(out));
    }

    private static void nbFreshCanvas(PbClient.Cb<JSONObject> cb) {
        if (!nbEnsure()) {
            MAIN.post(() -> cb.onFail(new PbClient.Fail(PbClient.FAIL_NETWORK,
                "The nearby room has ended.")));
            return;
        }
        if (nbIsHost) {
            // The host answers with the new page number, read after the increment.
            int newNo = nbHostFresh();
            JSONObject out = new JSONObject();
            try { out.put("drawing_no", newNo); } catch (Exception ignored) { }
            MAIN.post(() -> cb.onOk(out));
            return;
        }
        NearbyClient client = NearbyRoom.client();
        if (client == null || !client.isConnected()) {
            MAIN.post(() -> cb.onFail(new PbClient.Fail(PbClient.FAIL_NETWORK,
                "The nearby room is not connected right now.")));
            return;
        }
        // A guest only asks; the new blank page arrives with the host's draw_fresh.
        try {
            JSONObject env = new JSONObject();
            env.put("v", 1);
            env.put("t", "draw_fresh_req");
            client.post(env);
        } catch (Exception ignored) { }
        // A guest answers with its current page number; the new number comes later with the host's
        // draw_fresh.
        JSONObject out = new JSONObject();
        try { out.put("drawing_no", nbDrawingNo); } catch (Exception ignored) { }
        MAIN.post(() -> cb.onOk(out));
    }

    /** Host: starts a new page, clears the mirror and tells the room. */
    private static int nbHostFresh() {
        // The number rises before the broadcast, so guests adopt the same number from draw_fresh.
        nbDrawingNo++;
        NB_OPS.clear();
        try {
            JSONObject env = new JSONObject();
            env.put("v", 1); env.put("t", "draw_fresh");
            env.put("drawing_no", nbDrawingNo);
            NearbyHost host = NearbyRoom.host();
            if (host != null) host.broadcastCustom(env);
        } catch (Exception ignored) { }
        return nbDrawingNo;
    }

    /**
     * Parses a "#RRGGBB" op color into an opaque ARGB int. Anything that is
     * not six hex digits returns the fallback instead of throwing.
     */
    public static int parseColor(String hex, int fallback) {
        // For example, "#FF8800", " ff8800 " and "FF8800" all give 0xFFFF8800, while "#F80" gives
        // the fallback.
        if (hex == null) return fallback;
        String h = hex.trim();
        if (h.startsWith("#")) h = h.substring(1);
        if (h.length() != 6) return fallback;
        try {
            // OR-ing 0xFF000000 forces full alpha, whatever the input.
            return 0xFF000000 | (int) Long.parseLong(h, 16);
        } catch (Exception e) {
            return fallback;
        }
    }

    /** color as "#RRGGBB" (alpha dropped) for the op wire shape. */
    public static String colorHex(int argb) {
        // %06X pads to six digits, so 0x800000FF gives "#0000FF".
        return String.format(java.util.Locale.US, "#%06X", argb & 0xFFFFFF);
    }

    /** A parsed wire op. */
    public static final class Op {
        public long id;
        public String kind = "stroke";
        public String strokeId = "";
        public String userId = "";
        public String createdAt = "";
        public int color = 0xFF7C3AED;
        public float width = 0.022f;
        public float[][] pts = new float[0][];
        public String target = "";              // data's "target"
        public JSONObject data;                 // the raw data

        /** An "undo" aimed at a "gx:" target whose data carries "g". */
        public boolean isGameEvent() {
            // All four conditions must hold; an undo with any other target, or without "g" in its
            // data, is a normal undo.
            return "undo".equals(kind) && target != null
                    && target.startsWith("gx:") && data != null && data.has("g");
        }

        /** This op in the wire shape {id,op,stroke_id,user_id,data,created_at}. */
        JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("id", id);
                o.put("op", kind);
                o.put("stroke_id", strokeId);
                o.put("user_id", userId);
                o.put("data", data == null ? new JSONObject() : data);
                o.put("created_at", createdAt);
            } catch (Exception ignored) { }
            return o;
        }

        /** Parses one op JSON; null gives null. */
        static Op fromJson(JSONObject o) {
            if (o == null) return null;
            Op op = new Op();
            op.id = o.optLong("id", 0);
            op.kind = o.optString("op", "stroke");
            op.strokeId = o.optString("stroke_id", "");
            op.userId = o.optString("user_id", "");
            op.createdAt = o.optString("created_at", "");
            JSONObject data = o.optJSONObject("data");
            op.data = data;
            if (data != null) {
                op.target = data.optString("target", "");
                // A missing or malformed "c" keeps the default color, and a missing "w" keeps
                // 0.022.
                op.color = parseColor(data.optString("c", ""), op.color);
                op.width = (float) data.optDouble("w", op.width);
                JSONArray pts = data.optJSONArray("pts");
                if (pts != null) {
                    // There is one entry per "pts" element, so indices stay aligned. A missing or
                    // short point becomes (0,0). A "pts" that is not an array keeps the empty
                    // default.
                    op.pts = new float[pts.length()][];
                    for (int i = 0; i < pts.length(); i++) {
                        JSONArray p = pts.optJSONArray(i);
                        if (p != null && p.length() >= 2) {
                            op.pts[i] = new float[] {
                                (float) p.optDouble(0, 0), (float) p.optDouble(1, 0) };
                        } else {
                            op.pts[i] = new float[] { 0f, 0f };
                        }
                    }
                }
            }
            return op;
        }
    }

    // ------------------------------------------------------------------

    private static void request(Context ctx, String method, String path, JSONObject body,
                                PbClient.Cb<JSONObject> cb) {
        // The base URL and token are read on the calling thread, before the worker starts.
        String base = PbClient.baseUrl(ctx);
        String tok = PbClient.token(ctx);
        // Each request gets a new thread; the callback still always comes back on the main thread.
        new Thread(() -> {
            HttpURLConnection conn = null;
            JSONObject result = null;
            PbClient.Fail fail = null;
            try {
                URL url = new URL(base + path);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod(method);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("Content-Type", "application/json");
                // An empty token sends no Authorization header.
                if (!tok.isEmpty()) {
                    conn.setRequestProperty("Authorization", "Bearer " + tok);
                }
                if (body != null) {
                    conn.setDoOutput(true);
                    // The body is UTF-8 JSON. GET and DELETE pass null and send no body.
                    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                    OutputStream os = conn.getOutputStream();
                    os.write(bytes); os.close();
                }
                int status = conn.getResponseCode();
                // Non-2xx statuses read the error stream, which may be null; readAll turns null
                // into "".
                String text = readAll(status >= 200 && status < 300
                        ? conn.getInputStream() : conn.getErrorStream());
                // Only 2xx counts as success. A 2xx body that is not JSON throws and is reported
                // below as a connection failure.
                if (status >= 200 && status < 300) {
                    // An empty success body becomes an empty object.
                    result = text == null || text.trim().isEmpty()
                            ? new JSONObject() : new JSONObject(text);
                } else {
                    fail = failFor(status);
                }
            } catch (Exception e) {
                // Any exception, including the 10 second connect and 15 second read timeouts, maps
                // to code 1.
                fail = new PbClient.Fail(PbClient.FAIL_NETWORK,
                        "Could not reach the family server. Check your connection, then try again.");
            } finally {
                if (conn != null) conn.disconnect();
            }
            final PbClient.Fail failed = fail;
            final JSONObject ok = result;
            MAIN.post(() -> {
                if (failed == null) cb.onOk(ok);
                else                cb.onFail(failed);
            });
        }).start();
    }

    /**
     * 401 maps to code 2, 403 to 4, 400 and 404 to 3. Every other non-2xx status, 3xx included,
     * maps to 5.
     */
    private static PbClient.Fail failFor(int status) {
        if (status == 401)
            return new PbClient.Fail(PbClient.FAIL_AUTH, "Your sign in has expired. Sign in again.");
        if (status == 403)
            return new PbClient.Fail(PbClient.FAIL_DENIED, "The family server did not allow that.");
        if (status == 400)
            return new PbClient.Fail(PbClient.FAIL_BAD_INPUT, "The family server could not accept that.");
        if (status == 404)
            return new PbClient.Fail(PbClient.FAIL_BAD_INPUT, "That could not be found on the family server.");
        return new PbClient.Fail(PbClient.FAIL_SERVER, "The family server had a problem. Try again in a bit.");
    }

    private static String readAll(InputStream in) throws Exception {
        if (in == null) return "";
        java.io.BufferedReader r =
                new java.io.BufferedReader(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        // Lines are joined without their breaks. Raw line breaks can only sit between JSON tokens
        // as whitespace, so valid JSON parses the same.
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) sb.append(line);
        r.close();
        return sb.toString();
    }
}
