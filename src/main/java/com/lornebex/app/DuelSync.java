/*
 * Keeps the shared state for two-player card duels on a session server and the matching local
 * bookkeeping. Deck checks feed both the readiness beacon that publishBeacon keeps in the
 * "sessions" list and the deck answers written by createChallenge and acceptChallenge. Session
 * rows come from listSessions newest first, and beaconsOf and records read them to show who is
 * ready and the head-to-head tallies from finish or claim moves. One private preferences file
 * holds the beacon state, the per-profile sets of paid duel and nearby ids, and the nearby win and
 * loss counters, so each reward or result is counted only once per id.
 */
package com.lornebex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared bits for Duel cards. One "sessions" record (kind "game") is one duel;
 * each player's answers.duel = { deck, known, moves[] }.
 */
public final class DuelSync {

    /** Gems credited once per finished duel or nearby match. */
    public static final int PURSE = 10;

    /** Age after which an unfinished duel is treated as over. */
    public static final long STALE_MS = 10 * 60_000L;

    private DuelSync() {}

    private static SharedPreferences prefs(Context c) {
        // One private file holds the last beacon state per user, the paid-purse sets per profile
        // key, and the nearby win, loss and seen-match entries.
        return c.getSharedPreferences("lornebex_duels", Context.MODE_PRIVATE);
    }

    // ── Deck ──

    /** The saved deck's card ids — 40 long when the deck is ready. */
    public static List<String> savedDeckIds(Context ctx, String key) {
        return Cards.deck(ctx, key);
    }

    /** True when the saved deck holds exactly 40 known card ids, each within its copy limit and owned count. */
    public static boolean savedDeckReady(Context ctx, String key) {
        List<String> ids = savedDeckIds(ctx, key);
        // Any other length, shorter or longer, fails before any card lookup.
        if (ids.size() != 40) return false;
        Map<String, Integer> counts = new HashMap<>();
        for (String id : ids) {
            // An id with no card behind it makes the whole deck not ready.
            Cards.Card card = Cards.byId(ctx, id);
            if (card == null) return false;
            int c = (counts.containsKey(id) ? counts.get(id) : 0) + 1;
            // The running count for this id must not pass the smaller of the copy limit and the
            // owned count; with a limit of 3 but only 2 owned, the third copy returns false.
            if (c > Math.min(card.copyLimit(), Cards.count(ctx, key, id))) return false;
            counts.put(id, c);
        }
        return true;
    }

    /**
     * Keeps each distinct deck id once, in order of first appearance, and only when its card
     * exists and Cards.isKnown accepts it for this profile key.
     */
    public static List<String> knownIds(Context ctx, String key, List<String> deck) {
        List<String> known = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String id : deck) {
            // Set.add returns false for a repeat, so duplicate copies are skipped.
            if (!seen.add(id)) continue;
            Cards.Card c = Cards.byId(ctx, id);
            if (c != null && Cards.isKnown(ctx, key, c)) known.add(id);
        }
        return known;
    }

    public static JSONArray idsJson(List<String> ids) {
        JSONArray a = new JSONArray();
        for (String id : ids) a.put(id);
        return a;
    }

    /**
     * A null array gives an empty list, and empty entries are dropped, so the result holds only
     * non-empty ids.
     */
    public static List<String> idsList(JSONArray a) {
        List<String> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            String s = a.optString(i, "");
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    // ── Session discovery ──

    public static boolean isDuelRow(JSONObject row) {
        // Both row tests need kind "game"; only payload.game tells a duel ("duel") from a
        // readiness beacon ("duel-beacon").
        if (row == null || !"game".equals(row.optString("kind", ""))) return false;
        JSONObject p = row.optJSONObject("payload");
        return p != null && "duel".equals(p.optString("game", ""));
    }

    public static boolean isBeaconRow(JSONObject row) {
        if (row == null || !"game".equals(row.optString("kind", ""))) return false;
        JSONObject p = row.optJSONObject("payload");
        return p != null && "duel-beacon".equals(p.optString("game", ""));
    }

    /**
     * Asks for this family's session rows sorted by "-created", so callers such as beaconsOf can
     * rely on newest-first order; at most 100 rows per page are requested.
     */
    public static void listSessions(Context ctx, PbClient.Cb<JSONArray> cb) {
        Map<String, String> q = new HashMap<>();
        q.put("filter", "family = " + filterLiteral(PbClient.familyId(ctx)));
        q.put("sort", "-created");
        q.put("perPage", "100");
        PbClient.listRecords(ctx, "sessions", q, cb);
    }

    /** Quotes a value as a single-quoted filter string literal. */
    private static String filterLiteral(String value) {
        String s = String.valueOf(value);
        // Backslashes are doubled before quotes are escaped; the other order would double the
        // backslash just added for each quote, so it's becomes 'it\'s' only in this order. A null
        // value becomes the text null through String.valueOf.
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    public static void fetchSession(Context ctx, String id, PbClient.Cb<JSONObject> cb) {
        Map<String, String> q = new HashMap<>();
        q.put("filter", "id = " + filterLiteral(id));
        q.put("perPage", "1");
        PbClient.listRecords(ctx, "sessions", q, new PbClient.Cb<JSONArray>() {
            @Override public void onOk(JSONArray items) {
                // An empty result gives null, not a failure, so callers must handle a missing
                // session.
                cb.onOk(items.length() > 0 ? items.optJSONObject(0) : null);
            }
            @Override public void onFail(PbClient.Fail f) { cb.onFail(f); }
        });
    }

    /**
     * Keep a standing beacon record of whether this player's deck is ready,
     * written when its state changes and at most once a minute otherwise.
     */
    private static long lastBeaconMs = 0;
    /**
     * This pair is process-wide and remembers the last state tried, in the form "true:40" or
     * "false:12", and when it was tried.
     */
    private static String lastBeaconState = "";

    public static void publishBeacon(Context ctx, String key) {
        // Outside a room nothing is published and the throttle state is left untouched.
        if (!PbClient.inRoom(ctx)) return;
        boolean ready = savedDeckReady(ctx, key);
        int count = savedDeckIds(ctx, key).size();
        String state = ready + ":" + count;
        long now = System.currentTimeMillis();
        // The same state within 60 seconds of the last attempt in this process is skipped.
        if (state.equals(lastBeaconState) && now - lastBeaconMs < 60_000) return;
        // The state last confirmed on the server for this user, read from prefs, also skips, but
        // only inside that same 60-second window, because the time comes from the in-memory field.
        if (state.equals(prefs(ctx).getString("beacon_" + PbClient.userId(ctx), ""))
                && now - lastBeaconMs < 60_000) return;
        // Stored before the network call, so a failed write is not retried for a minute unless
        // ready or count changes.
        lastBeaconState = state;
        lastBeaconMs = now;
        // The async callbacks keep the application context, not ctx.
        final Context app = ctx.getApplicationContext();
        listSessions(app, new PbClient.Cb<JSONArray>() {
            @Override public void onOk(JSONArray rows) {
                JSONObject mine = null;
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i);
                    // Rows arrive newest first, so the first beacon hosted by this user is taken
                    // as the current one.
                    if (isBeaconRow(row) && PbClient.userId(app).equals(row.optString("host", ""))) {
                        mine = row; break;
                    }
                }
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("game", "duel-beacon");
                    payload.put("deckReady", ready);
                    payload.put("deckCount", count);
                    payload.put("name", PbClient.displayName(app));
                    if (mine != null) {
                        JSONObject have = mine.optJSONObject("payload");
                        // When the server copy already shows the same ready flag and count, only
                        // the local confirmation is saved and no write is sent.
                        if (have != null && have.optBoolean("deckReady", false) == ready
                                && have.optInt("deckCount", -1) == count) {
                            prefs(app).edit().putString("beacon_" + PbClient.userId(app), state).apply();
                            return; // still true — nothing to say
                        }
                        // An existing beacon is patched in place, so each user keeps one standing
                        // beacon and does not gain a new row per change.
                        SessionSync.patchSession(app, mine.optString("id", ""), "active", payload,
                                new PbClient.Cb<JSONObject>() {
                            @Override public void onOk(JSONObject r) {
                                prefs(app).edit().putString("beacon_" + PbClient.userId(app), state).apply();
                            }
                            // Write failures are dropped; the prefs entry is then left as it was.
                            @Override public void onFail(PbClient.Fail f) {}
                        });
                    } else {
                        SessionSync.createSessionOfKind(app, "game", payload, "active",
                                new PbClient.Cb<JSONObject>() {
                            @Override public void onOk(JSONObject r) {
                                prefs(app).edit().putString("beacon_" + PbClient.userId(app), state).apply();
                            }
                            @Override public void onFail(PbClient.Fail f) {}
                        });
                    }
                } catch (Exception ignored) {}
            }
            @Override public void onFail(PbClient.Fail f) {}
        });
    }

    /** Each rival's freshest beacon — rows newest-first, so first hit per host wins. */
    public static Map<String, JSONObject> beaconsOf(JSONArray rows) {
        Map<String, JSONObject> out = new HashMap<>();
        if (rows == null) return out;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (!isBeaconRow(row)) continue;
            String host = row.optString("host", "");
            // Because rows are newest first, the first payload seen per host is kept and older
            // beacons from that host are ignored; rows with no host are skipped.
            if (host.isEmpty() || out.containsKey(host)) continue;
            out.put(host, row.optJSONObject("payload"));
        }
        return out;
    }

    // ── Challenge lifecycle ──

    /**
     * Challenger's half of a new duel. Creates the shared session ("waiting"
     * until the peer joins), then writes the challenger's own deck answers.
     */
    public static void createChallenge(Context ctx, String key, String toUserId,
            String toName, PbClient.Cb<JSONObject> cb) {
        // Deck and known ids are read once here and captured, so both the payload and the later
        // answers write use the same lists.
        final List<String> deck = savedDeckIds(ctx, key);
        final List<String> known = knownIds(ctx, key, deck);
        final String myName = PbClient.displayName(ctx);
        try {
            JSONObject payload = new JSONObject();
            payload.put("game", "duel");
            payload.put("phase", "waiting");
            payload.put("challenger", PbClient.userId(ctx));
            payload.put("challengerName", myName);
            payload.put("opponent", toUserId);
            payload.put("opponentName", toName);
            payload.put("deckA", idsJson(deck));
            payload.put("knownA", idsJson(known));
            // Mixes the current time with the opponent id's hash; the product is taken in long
            // arithmetic before the XOR.
            payload.put("seed", System.currentTimeMillis() ^ (long) toUserId.hashCode() * 2654435761L);

            SessionSync.createSessionOfKind(ctx, "game", payload, "active",
                    new PbClient.Cb<JSONObject>() {
                @Override public void onOk(JSONObject session) {
                    // A null session or one without an id is reported as a failure, since the
                    // answers write needs that id.
                    String id = session != null ? session.optString("id", "") : "";
                    if (id.isEmpty()) { cb.onFail(new PbClient.Fail(PbClient.FAIL_SERVER, "Something went wrong. Try again.")); return; }
                    try {
                        JSONObject mine = new JSONObject();
                        mine.put("deck", idsJson(deck));
                        mine.put("known", idsJson(known));
                        mine.put("moves", new JSONArray());
                        JSONObject answers = new JSONObject();
                        answers.put("duel", mine);
                        // The second step writes the challenger's own answers with an empty move
                        // list; cb.onOk gets the session record, not the answers record.
                        SessionSync.createAnswers(ctx, id, answers, 0, new PbClient.Cb<JSONObject>() {
                            @Override public void onOk(JSONObject r) { cb.onOk(session); }
                            @Override public void onFail(PbClient.Fail f) { cb.onFail(f); }
                        });
                    } catch (Exception e) {
                        cb.onFail(new PbClient.Fail(PbClient.FAIL_SERVER, "Something went wrong. Try again."));
                    }
                }
                @Override public void onFail(PbClient.Fail f) { cb.onFail(f); }
            });
        } catch (Exception e) {
            cb.onFail(new PbClient.Fail(PbClient.FAIL_SERVER, "Something went wrong. Try again."));
        }
    }

    /** Joiner's accept: write this player's deck answers to the session. */
    public static void acceptChallenge(Context ctx, String key, String sessionId,
            PbClient.Cb<JSONObject> cb) {
        try {
            List<String> deck = savedDeckIds(ctx, key);
            JSONObject mine = new JSONObject();
            mine.put("deck", idsJson(deck));
            mine.put("known", idsJson(knownIds(ctx, key, deck)));
            mine.put("moves", new JSONArray());
            JSONObject answers = new JSONObject();
            answers.put("duel", mine);
            // The caller's callback is passed through, so it sees the createAnswers result itself.
            SessionSync.createAnswers(ctx, sessionId, answers, 0, cb);
        } catch (Exception e) {
            cb.onFail(new PbClient.Fail(PbClient.FAIL_SERVER, "Something went wrong. Try again."));
        }
    }

    /** Joiner backs out of a waiting duel. */
    public static void declineChallenge(Context ctx, String sessionId, PbClient.Cb<JSONObject> cb) {
        try {
            // A decline writes a declined flag and an empty move list but no deck.
            JSONObject mine = new JSONObject();
            mine.put("declined", true);
            mine.put("moves", new JSONArray());
            JSONObject answers = new JSONObject();
            answers.put("duel", mine);
            SessionSync.createAnswers(ctx, sessionId, answers, 0, cb);
        } catch (Exception e) {
            cb.onFail(new PbClient.Fail(PbClient.FAIL_SERVER, "Something went wrong. Try again."));
        }
    }

    // ── Move records ──

    public static JSONObject duelOf(JSONObject session) {
        if (session == null) return null;
        JSONObject a = session.optJSONObject("answers");
        return a != null ? a.optJSONObject("duel") : null;
    }

    /**
     * Reads answers.duel.moves of the given record and never returns null: any missing level gives
     * a new empty array.
     */
    public static JSONArray movesOf(JSONObject session) {
        JSONObject d = duelOf(session);
        JSONArray m = d == null ? null : d.optJSONArray("moves");
        return m == null ? new JSONArray() : m;
    }

    /**
     * Returns the first row whose "user" equals uid, or null; uid must not be null.
     */
    public static JSONObject rowForUser(JSONArray answers, String uid) {
        if (answers == null) return null;
        for (int i = 0; i < answers.length(); i++) {
            JSONObject row = answers.optJSONObject(i);
            if (row != null && uid.equals(row.optString("user", ""))) return row;
        }
        return null;
    }

    /** Winner named by the last {t:"finish"} or {t:"claim"} move, or "" when none. */
    public static String finishWinner(JSONArray moves) {
        if (moves == null) return "";
        String w = "";
        for (int i = 0; i < moves.length(); i++) {
            JSONObject m = moves.optJSONObject(i);
            if (m == null) continue;
            String t = m.optString("t", "");
            // A later finish or claim overrides an earlier one, so claim by one player then finish
            // by another yields the second. A matching move with no winner keeps the value already
            // found.
            if ("finish".equals(t) || "claim".equals(t)) w = m.optString("winner", w);
        }
        return w;
    }

    /** Head-to-head across finished (or stale) duels.
     *  Maps opponentUserId -> {myWins, theirWins}. Fires one listAnswers per
     *  qualifying row. */
    public interface RecordsCb { void onOk(Map<String, int[]> records); }

    /**
     * Builds the head-to-head map asynchronously; cb fires once with the totals, at once when no
     * row needs its answers opened.
     */
    public static void records(Context ctx, JSONArray rows, final RecordsCb cb) {
        final Map<String, int[]> out = new HashMap<>();
        final String me = PbClient.userId(ctx);
        final List<JSONObject> todo = new ArrayList<>();
        if (rows != null) for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (!isDuelRow(row)) continue;
            JSONObject p = row.optJSONObject("payload");
            if (p == null) continue;
            String host = p.optString("challenger", "");
            String opp = p.optString("opponent", "");
            // Only duels where this user is challenger or opponent count.
            if (!me.equals(host) && !me.equals(opp)) continue;
            // A winner already in the payload is counted without opening the answers.
            String direct = p.optString("winner", "");
            if (!direct.isEmpty()) {
                addResult(out, me, host, opp, direct);
                continue;
            }
            // Without a payload winner, a duel is opened if the row state or phase marks it
            // finished or live, or if it was created more than STALE_MS (ten minutes) ago.
            boolean over = "finished".equals(row.optString("state", ""))
                    || "live".equals(p.optString("phase", ""))
                    || "finished".equals(p.optString("phase", ""))
                    || (System.currentTimeMillis() - PbClient.parseDateMs(row.optString("created", "")) > STALE_MS);
            if (over) todo.add(row);
        }
        if (todo.isEmpty()) { cb.onOk(out); return; }
        // A one-element array works as a mutable countdown shared by the anonymous callbacks.
        final int[] left = { todo.size() };
        for (final JSONObject row : todo) {
            SessionSync.listAnswers(ctx, row.optString("id", ""), new PbClient.Cb<JSONArray>() {
                @Override public void onOk(JSONArray answers) {
                    JSONObject p = row.optJSONObject("payload");
                    String host = p.optString("challenger", "");
                    String opp = p.optString("opponent", "");
                    // Check every answer row; the last winner found counts.
                    String winner = "";
                    // Each answer row's moves are scanned in turn, and a non-empty winner from a
                    // later row replaces one from an earlier row.
                    for (int i = 0; i < answers.length(); i++) {
                        String w = finishWinner(movesOf(answers.optJSONObject(i)));
                        if (!w.isEmpty()) winner = w;
                    }
                    if (!winner.isEmpty()) addResult(out, me, host, opp, winner);
                    // Both success and failure count down, so cb fires when the last reply
                    // arrives; a failed lookup just adds no result.
                    if (--left[0] <= 0) cb.onOk(out);
                }
                @Override public void onFail(PbClient.Fail f) { if (--left[0] <= 0) cb.onOk(out); }
            });
        }
    }

    private static void addResult(Map<String, int[]> out, String me, String host,
            String opp, String winnerId) {
        String other = me.equals(host) ? opp : host;
        int[] counts = out.get(other);
        if (counts == null) { counts = new int[]{0, 0}; out.put(other, counts); }
        if (me.equals(winnerId)) counts[0]++; else counts[1]++;
    }

    public static String recordLine(int me, int them, String theirName) {
        // A 0 to 0 record gives an empty string so callers can hide the line; 3 and 1 gives "You
        // lead 3 to 1".
        if (me == 0 && them == 0) return "";
        if (me > them) return "You lead " + me + " to " + them;
        if (them > me) return theirName + " leads " + them + " to " + me;
        return "Tied " + me + " to " + them;
    }

    /**
     * Like recordLine, but meFirst tells whether the first count is the
     * player's own or the other player's.
     */
    public static String recordLineFor(int first, int second, String theirName,
            boolean meFirst) {
        if (first == 0 && second == 0) return "";
        if (first > second) {
            // With first 2, second 5 and meFirst true, the second branch yields theirName + "
            // leads 5 to 2"; the larger count is always printed first.
            String leader = meFirst ? "You lead " : theirName + " leads ";
            return leader + first + " to " + second;
        }
        if (second > first) {
            String leader = meFirst ? theirName + " leads " : "You lead ";
            return leader + second + " to " + first;
        }
        return "Tied " + first + " to " + second;
    }

    // ── Purse — once-per-duel, per-profile ──

    public static boolean pursePaid(Context ctx, String key, String duelId) {
        if (duelId == null || duelId.isEmpty()) return true; // defensive: never mint
        // Paid ids are kept as "duel_" + id inside the profile's "paid_" + key set, the same set
        // the nearby purse uses with a "nearby_" prefix.
        return prefs(ctx).getStringSet("paid_" + key, new HashSet<String>()).contains("duel_" + duelId);
    }

    /** Credit the purse once per duel id; repeats return 0. */
    public static int creditPurseOnce(Context ctx, String key, String duelId) {
        // Missing key or id pays nothing and records nothing.
        if (key == null || key.isEmpty() || duelId == null || duelId.isEmpty()) return 0;
        SharedPreferences p = prefs(ctx);
        // The stored set is copied into a new HashSet, and the edited copy is written back whole.
        Set<String> paid = new HashSet<>(p.getStringSet("paid_" + key, new HashSet<String>()));
        String tag = "duel_" + duelId;
        if (paid.contains(tag)) return 0;
        // Gems are earned before the tag is saved, and the value earnGems returns is passed back
        // to the caller.
        int n = GemsStore.earnGems(ctx, key, PURSE);
        paid.add(tag);
        p.edit().putStringSet("paid_" + key, paid).apply();
        return n;
    }

    /** Credit the purse once per nearby match id; repeats return 0. */
    public static int creditPurseNearbyOnce(Context ctx, String key, String matchId) {
        if (key == null || key.isEmpty() || matchId == null || matchId.isEmpty()) return 0;
        SharedPreferences p = prefs(ctx);
        Set<String> paid = new HashSet<>(p.getStringSet("paid_" + key, new HashSet<String>()));
        // The "nearby_" prefix keeps a nearby match id from colliding with a duel id of the same
        // text in the shared paid set.
        String tag = "nearby_" + matchId;
        if (paid.contains(tag)) return 0;
        int n = GemsStore.earnGems(ctx, key, PURSE);
        paid.add(tag);
        p.edit().putStringSet("paid_" + key, paid).apply();
        return n;
    }

    // ── Local nearby head-to-head records ──

    private static String nbRecKey(String opponentName) {
        // Case and outer spaces are ignored, so names that differ only in those share one record;
        // a null or blank name is filed under "someone".
        String clean = opponentName == null ? "" : opponentName.trim().toLowerCase(Locale.US);
        return clean.isEmpty() ? "someone" : clean;
    }

    public static int[] nearbyRecord(Context ctx, String opponentName) {
        SharedPreferences p = prefs(ctx);
        String key = nbRecKey(opponentName);
        // Index 0 is wins and index 1 is losses, both 0 when nothing is stored.
        return new int[] { p.getInt("nbrec_w_" + key, 0), p.getInt("nbrec_l_" + key, 0) };
    }

    /** Record one match once for a given opponent; seen match ids are kept locally. */
    public static int[] recordNearbyResult(Context ctx, String opponentName,
            String matchId, boolean iWon) {
        int[] record = nearbyRecord(ctx, opponentName);
        // A missing match id returns the current record without counting.
        if (matchId == null || matchId.isEmpty()) return record;
        SharedPreferences p = prefs(ctx);
        // Seen match ids are one set across all opponents, so an id already counted for any name
        // is not counted again.
        Set<String> seen = new HashSet<>(p.getStringSet("nbrec_done", new HashSet<String>()));
        if (seen.contains(matchId)) return record;
        seen.add(matchId);
        String key = nbRecKey(opponentName);
        // The seen set and the new counter go into one editor, so both are applied together; the
        // returned array already holds the updated count.
        SharedPreferences.Editor edit = p.edit().putStringSet("nbrec_done", seen);
        if (iWon) {
            edit.putInt("nbrec_w_" + key, record[0] + 1);
            record[0]++;
        } else {
            edit.putInt("nbrec_l_" + key, record[1] + 1);
            record[1]++;
        }
        edit.apply();
        return record;
    }
}
