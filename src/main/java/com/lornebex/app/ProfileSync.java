package com.lornebex.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-profile showcase bits kept in SharedPreferences: a short "recent events" feed, the chosen
 * hot-streak count and a small showcase caption. [addSummary] folds the local stores and these bits
 * into a plain JSONObject. Changes trigger RoomSync.pushFromResume.
 */
public final class ProfileSync {

    private ProfileSync() {}

    private static final String PREFS = "lornebex_profile_";

    /** The feed keeps at most this many events. */
    private static final int KEEP_EVENTS = 6;
    /** How many of the kept events go into the summary. */
    private static final int PUBLISH_EVENTS = 3;
    /** A repeat of the same event within this window only bumps its time. */
    private static final long COLLAPSE_MS = 10 * 60_000L;

    /** Event kinds the feed understands (the 'k' field). */
    public static final String LESSON = "lesson";
    public static final String QUEST = "quest";
    public static final String HUNT = "hunt";
    public static final String HUNT_CONFIRM = "huntc";
    public static final String PACK = "pack";
    public static final String FIRE = "fire";

    private static SharedPreferences prefs(Context c, String profileId) {
        String pid = (profileId == null || profileId.isEmpty()) ? "solo" : profileId;
        return c.getSharedPreferences(PREFS + pid, Context.MODE_PRIVATE);
    }

    // ---- The small "recent events" feed: a NEWEST-FIRST JSONArray, capped at KEEP_EVENTS. ----
    // "k" one of LESSON|QUEST|HUNT|HUNT_CONFIRM|PACK|FIRE, "w" a short label, "t" ms. The latest
    // PUBLISH_EVENTS go into the summary.

    /** Record a just-happened event. */
    public static void recordEvent(Context c, String profileId, String kind, String what) {
        if (c == null || profileId == null || profileId.isEmpty() || kind == null) return;
        try {
            String w = (what == null) ? "" : what;
            JSONArray cur = events(c, profileId);
            long now = System.currentTimeMillis();
            // Light de-dupe: if the newest entry is the same kind+what and within COLLAPSE_MS, just bump its time.
            JSONObject head = (cur.length() > 0) ? cur.optJSONObject(0) : null;
            if (head != null && kind.equals(head.optString("k", ""))
                    && w.equals(head.optString("w", ""))
                    && (now - head.optLong("t", 0)) < COLLAPSE_MS) {
                head.put("t", now);
            } else {
                JSONArray fresh = new JSONArray();
                JSONObject e = new JSONObject();
                e.put("k", kind);
                e.put("w", w);
                e.put("t", now);
                fresh.put(e);
                for (int i = 0; i < cur.length() && fresh.length() < KEEP_EVENTS; i++) {
                    JSONObject o = cur.optJSONObject(i); if (o != null) fresh.put(o);
                }
                cur = fresh;
            }
            prefs(c, profileId).edit().putString("events", cur.toString()).apply();
        } catch (Exception ignored) {
        }
        // Changed locally -> ask RoomSync to push.
        try { RoomSync.pushFromResume(c); } catch (Exception ignored) {}
    }

    /** The current kept feed, newest first (never null). */
    public static JSONArray events(Context c, String profileId) {
        String raw = prefs(c, profileId).getString("events", "");
        try { if (!raw.isEmpty()) return new JSONArray(raw); } catch (Exception ignored) {}
        return new JSONArray();
    }

    /** The latest PUBLISH_EVENTS, newest first, as a JSON string for the summary builder. */
    private static String latelyJson(Context c, String profileId) {
        JSONArray src = events(c, profileId);
        JSONArray out = new JSONArray();
        for (int i = 0; i < src.length() && i < PUBLISH_EVENTS; i++) {
            JSONObject o = src.optJSONObject(i); if (o != null) out.put(o);
        }
        return out.toString();
    }

    // ---- The chosen hot streak + small showcase caption. ----

    /** The stored showcase caption; empty if none. */
    public static String showcase(Context c, String profileId) {
        return prefs(c, profileId).getString("showcase", "");
    }

    public static void setShowcase(Context c, String profileId, String caption) {
        prefs(c, profileId).edit().putString("showcase", caption == null ? "" : caption).apply();
        try { RoomSync.pushFromResume(c); } catch (Exception ignored) {}
    }

    /** The stored hot-streak count; 0 if none. */
    public static int hotStreak(Context c, String profileId) {
        if (c == null || profileId == null || profileId.isEmpty()) return 0;
        return prefs(c, profileId).getInt("hot_streak", 0);
    }

    public static void setHotStreak(Context c, String profileId, int weeks) {
        if (c == null || profileId == null || profileId.isEmpty()) return;
        int w = Math.max(0, weeks);
        if (hotStreak(c, profileId) == w) return;
        prefs(c, profileId).edit().putInt("hot_streak", w).apply();
        // Value changed -> ask RoomSync to push.
        try { RoomSync.pushFromResume(c); } catch (Exception ignored) {}
    }

    // ---- Fold the local stores into a plain JSONObject. ----

    /**
     * Aggregate the per-profile local stores into {@code s} under the keys lessons, words, moonies,
     * cards, rares, packs, quests, hotStreak, showcase and lately. Each read is guarded so a failing
     * store contributes its default instead of crashing.
     */
    public static void addSummary(Context c, JSONObject s, String profileId) {
        int lessons = 0, words = 0, gems = 0, cards = 0, rares = 0, packs = 0, quests = 0, hot = 0;
        String show = "", lately = "[]";
        if (profileId != null && !profileId.isEmpty()) {
            try { lessons = Store.lessonsDone(c, profileId); } catch (Exception ignored) {}
            try { words = MemoryStore.knownCount(c, profileId); } catch (Exception ignored) {}
            try { gems = GemsStore.getBalance(c, profileId); } catch (Exception ignored) {}
            try { cards = Cards.distinctOwned(c, profileId); } catch (Exception ignored) {}
            // Rares = owned playable cards of rarity "rare".
            try {
                for (Cards.Card cd : Cards.allPlayable(c)) {
                    if ("rare".equals(cd.rarity) && Cards.count(c, profileId, cd.id) > 0) rares++;
                }
            } catch (Exception ignored) {}
            try { packs = Cards.packsOpened(c, profileId); } catch (Exception ignored) {}
            // Number of board quests credited on this device.
            try { quests = QuestSync.creditedCount(c); } catch (Exception ignored) {}
            try { hot = hotStreak(c, profileId); } catch (Exception ignored) {}
            try { show = showcase(c, profileId); } catch (Exception ignored) {}
            try { lately = latelyJson(c, profileId); } catch (Exception ignored) {}
        }
        try {
            s.put("lessons", lessons);
            s.put("words", words);
            s.put("moonies", gems);
            s.put("cards", cards);
            s.put("rares", rares);
            s.put("packs", packs);
            s.put("quests", quests);
            s.put("hotStreak", hot);
            s.put("showcase", show);
            s.put("lately", lately);
        } catch (Exception ignored) {}
    }
}
