package com.lornebex.app;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Shared session data layer (PocketBase) for the "do it together" surfaces:
// sessions, their answers, and discovery of a still-running game.
public final class SessionSync {

    private SessionSync() {}

    /* ---------- Discovery ---------- */

    public static void listFamilySessions(Context ctx, PbClient.Cb<JSONArray> cb) {
        Map<String, String> q = new HashMap<>();
        // Only the ten newest family sessions are fetched, newest first, so a game older than
        // those ten is never found by findLiveGame.
        q.put("filter", "family = '" + PbClient.familyId(ctx) + "'");
        q.put("sort", "-created");
        q.put("perPage", "10");
        PbClient.listRecords(ctx, "sessions", q, cb);
    }

    /* ---------- Sessions ---------- */

    public static void createSession(Context ctx, JSONObject payload, String state,
                                     PbClient.Cb<JSONObject> cb) {
        createSessionOfKind(ctx, "quiz", payload, state, cb);
    }

    /** Session of a specific kind (e.g. "quiz" or "game"). The payload carries
     *  kind-specific fields; the schema's "kind" is just a string. */
    public static void createSessionOfKind(Context ctx, String kind, JSONObject payload,
                                           String state, PbClient.Cb<JSONObject> cb) {
        try {
            JSONObject body = new JSONObject();
            body.put("family", PbClient.familyId(ctx));
            body.put("host", PbClient.userId(ctx));
            body.put("kind", kind);
            body.put("state", state);
            body.put("payload", payload);
            PbClient.createRecord(ctx, "sessions", null, body, cb);
        } catch (Exception e) {
            // Any exception while building the body, or one thrown straight from createRecord,
            // reaches the caller as onFail instead of propagating.
            cb.onFail(new PbClient.Fail(PbClient.FAIL_SERVER, "Something went wrong. Try again."));
        }
    }

    /**
     * A null state or payload leaves that field as it is on the server; with both null the update
     * body is empty.
     */
    public static void patchSession(Context ctx, String sessionId, String state,
                                    JSONObject payloadOrNull, PbClient.Cb<JSONObject> cb) {
        try {
            JSONObject body = new JSONObject();
            if (state != null) body.put("state", state);
            if (payloadOrNull != null) body.put("payload", payloadOrNull);
            PbClient.updateRecord(ctx, "sessions", sessionId, body, cb);
        } catch (Exception e) {
            cb.onFail(new PbClient.Fail(PbClient.FAIL_SERVER, "Something went wrong. Try again."));
        }
    }

    /* ---------- Answers ---------- */

    public static void listAnswers(Context ctx, String sessionId,
                                   PbClient.Cb<JSONArray> cb) {
        Map<String, String> q = new HashMap<>();
        // Only the first 100 answers are returned, with the user record expanded into each row.
        q.put("filter", "session = '" + sessionId + "'");
        q.put("expand", "user");
        q.put("perPage", "100");
        PbClient.listRecords(ctx, "session_answers", q, cb);
    }

    /* ---------- Live-game discovery ---------- */

    /** A family-visible game someone started that is still in progress.
     *
     *  Filtering is done client-side: the family lists newest-first, so the FIRST
     *  row that is not finished, not lobby-only, and a together game is the
     *  joinable one. */
    public static final class LiveGame {
        public final JSONObject row;
        public final String sessionId;
        public final String hostId;
        public final String kind;
        public final String gameName;   // "Sentence Chain" / "Questions"
        public final boolean chain;

        LiveGame(JSONObject row) {
            this.row = row;
            this.sessionId = row.optString("id", "");
            this.hostId = row.optString("host", "");
            this.kind = row.optString("kind", "");
            JSONObject payload = row.optJSONObject("payload");
            // Only a payload mode of exactly "chain" counts; a missing payload or any other mode
            // is shown as "Questions".
            this.chain = payload != null && "chain".equals(payload.optString("mode", ""));
            this.gameName = chain ? "Sentence Chain" : "Questions";
        }
    }

    /** Finds the newest still-running together game, or null. Errors surface;
     *  "nothing live" is a clean null. */
    public static void findLiveGame(final Context ctx, final PbClient.Cb<LiveGame> cb) {
        listFamilySessions(ctx, new PbClient.Cb<JSONArray>() {
            @Override
            public void onOk(JSONArray sessions) {
                // Only the single newest candidate is checked for freshness; if it turns out
                // stale, the result is null and older rows are not tried.
                JSONObject candidate = newestStartedGame(sessions);
                if (candidate == null) { cb.onOk(null); return; }
                checkLiveFreshness(ctx, candidate, cb);
            }
            @Override public void onFail(PbClient.Fail fail) {
                cb.onFail(fail);
            }
        });
    }

    // An answer updated within this window counts as evidence the game is live.
    private static final long LIVE_FRESH_MS = 45000;
    // A session not updated within this window (and without fresh answers) is
    // treated as dead.
    private static final long LIVE_STALE_MS = 10 * 60 * 1000;

    /**
     * Depends on the newest-first sort from listFamilySessions, so the first row that passes every
     * check is the newest. Rows without a payload object are skipped.
     */
    private static JSONObject newestStartedGame(JSONArray sessions) {
        if (sessions == null) return null;
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject row = sessions.optJSONObject(i);
            if (row == null) continue;
            if ("finished".equals(row.optString("state", ""))) continue;
            JSONObject payload = row.optJSONObject("payload");
            if (payload == null || payload.optBoolean("lobby", false)) continue;
            if (!isTogetherGameRow(row, payload)) continue;
            return row;
        }
        return null;
    }

    /** The joinable-game predicate. "quiz" and "lobby" rows always qualify;
     *  "game" rows qualify only with "together" as the payload's game. */
    private static boolean isTogetherGameRow(JSONObject row, JSONObject payload) {
        String kind = row.optString("kind", "");
        // A "lobby" kind qualifies here, but a payload flagged lobby is already skipped by the
        // caller.
        if ("quiz".equals(kind)) return true;
        if ("lobby".equals(kind)) return true;
        return "game".equals(kind) && payload != null
                && "together".equals(payload.optString("game", ""));
    }

    private static void checkLiveFreshness(final Context ctx, final JSONObject candidate,
                                           final PbClient.Cb<LiveGame> cb) {
        listAnswers(ctx, candidate.optString("id", ""), new PbClient.Cb<JSONArray>() {
            @Override
            public void onOk(JSONArray answers) {
                long now = System.currentTimeMillis();
                boolean fresh = false;
                for (int i = 0; i < answers.length(); i++) {
                    JSONObject ans = answers.optJSONObject(i);
                    if (ans == null) continue;
                    long at = PbClient.parseDateMs(ans.optString("updated", ""));
                    if (at > 0 && now - at < LIVE_FRESH_MS) { fresh = true; break; }
                }
                // Fresh evidence joins; a session without a parsable date or one
                // updated within the stale window joins; anything older is dead.
                long at = PbClient.parseDateMs(candidate.optString("updated", ""));
                // A session updated 9 minutes ago joins, while one updated 11 minutes ago joins
                // only if some answer is under 45 s old.
                if (fresh || at <= 0 || now - at <= LIVE_STALE_MS) {
                    cb.onOk(new LiveGame(candidate));
                } else {
                    cb.onOk(null);
                }
            }
            @Override public void onFail(PbClient.Fail fail) {
                // Answers unreadable: join only if the session itself was updated
                // inside the stale window.
                long at = PbClient.parseDateMs(candidate.optString("updated", ""));
                long now = System.currentTimeMillis();
                // Unlike the success path, an unparsable or missing date does not join here.
                if (at > 0 && now - at <= LIVE_STALE_MS) {
                    cb.onOk(new LiveGame(candidate));
                } else {
                    cb.onOk(null);
                }
            }
        });
    }

    public static void createAnswers(Context ctx, String sessionId, JSONObject answersJson,
                                     int score, PbClient.Cb<JSONObject> cb) {
        try {
            JSONObject body = new JSONObject();
            body.put("family", PbClient.familyId(ctx));
            body.put("session", sessionId);
            body.put("user", PbClient.userId(ctx));
            body.put("answers", answersJson);
            body.put("score", score);
            PbClient.createRecord(ctx, "session_answers", null, body, cb);
        } catch (Exception e) {
            cb.onFail(new PbClient.Fail(PbClient.FAIL_SERVER, "Something went wrong. Try again."));
        }
    }

    /**
     * Only answers and score change; the family, session and user set at creation stay as they
     * are.
     */
    public static void patchAnswers(Context ctx, String answerId, JSONObject answersJson,
                                    int score, PbClient.Cb<JSONObject> cb) {
        try {
            JSONObject body = new JSONObject();
            body.put("answers", answersJson);
            body.put("score", score);
            PbClient.updateRecord(ctx, "session_answers", answerId, body, cb);
        } catch (Exception e) {
            cb.onFail(new PbClient.Fail(PbClient.FAIL_SERVER, "Something went wrong. Try again."));
        }
    }
}
