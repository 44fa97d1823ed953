/*
 * Keeps all saved player state in SharedPreferences. One shared file holds the profile list as a
 * JSON array string plus the active profile id, and each profile gets its own file for hearts, XP,
 * streak and finished lessons. Hearts are not ticked by a timer: every hearts read or change first
 * runs refill, which works out from the stored timestamp how many 30-minute periods have passed
 * and credits them up to the cap. Lesson completion writes the finished set, XP total, streak and
 * last lesson day in one edit, and also reports to LeaderboardStore and ProfileSync. Errors while
 * handling profile JSON are swallowed, so callers get an empty list, null or no change instead of
 * an exception.
 */
package com.lornebex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Saved: profiles list, and per-profile progress/hearts. */
public final class Store {
    private Store() {}

    private static SharedPreferences app(Context c) {
        return c.getSharedPreferences("lornebex", Context.MODE_PRIVATE);
    }

    /**
     * Each profile id gets its own preferences file, so hearts and progress are kept apart per
     * profile.
     */
    private static SharedPreferences prof(Context c, String id) {
        return c.getSharedPreferences("lornebex_profile_" + id, Context.MODE_PRIVATE);
    }

    // ---- profiles ----
    public static List<JSONObject> profiles(Context c) {
        List<JSONObject> out = new ArrayList<>();
        try {
            // If the stored string fails to parse, the result holds whatever was read before the
            // failure, which is empty when the array itself is bad.
            JSONArray arr = new JSONArray(app(c).getString("profiles", "[]"));
            for (int i = 0; i < arr.length(); i++) out.add(arr.getJSONObject(i));
        } catch (Exception ignored) {}
        return out;
    }

    public static JSONObject addProfile(Context c, String name, String color) {
        try {
            JSONArray arr = new JSONArray(app(c).getString("profiles", "[]"));
            JSONObject p = new JSONObject();
            // The id is the first 8 characters of a random UUID string; names and colours are not
            // checked for duplicates.
            p.put("id", UUID.randomUUID().toString().substring(0, 8));
            p.put("name", name);
            p.put("color", color);
            arr.put(p);
            app(c).edit().putString("profiles", arr.toString()).apply();
            return p;
        } catch (Exception e) { return null; }
    }

    public static void removeProfile(Context c, String id) {
        try {
            JSONArray arr = new JSONArray(app(c).getString("profiles", "[]"));
            JSONArray out = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                if (!id.equals(arr.getJSONObject(i).optString("id"))) out.put(arr.getJSONObject(i));
            }
            app(c).edit().putString("profiles", out.toString()).apply();
            // Clears the active id when the removed profile was the active one, so activeId does
            // not point at a profile that is gone.
            if (id.equals(activeId(c))) app(c).edit().remove("active_profile").apply();
        } catch (Exception ignored) {}
    }

    public static String activeId(Context c) { return app(c).getString("active_profile", null); }
    public static void setActive(Context c, String id) { app(c).edit().putString("active_profile", id).apply(); }

    public static JSONObject profileById(Context c, String id) {
        if (id == null) return null;
        for (JSONObject p : profiles(c)) if (id.equals(p.optString("id"))) return p;
        return null;
    }

    // ---- hearts ----
    public static final int MAX_HEARTS = 5;
    /**
     * 30 minutes, that is 1,800,000 ms per heart.
     */
    public static final long REFILL_MS = 30 * 60 * 1000L;

    /** The heart cap: MAX_HEARTS, or one more if the profile has the heart-cap upgrade in
     *  GemsStore. Every heart calculation goes through this cap. */
    public static int heartCap(Context c, String profileId) {
        int cap = MAX_HEARTS;
        // If the upgrade lookup throws, the plain cap is used.
        try {
            if (GemsStore.hasHeartCap(c, profileId)) cap = MAX_HEARTS + 1;
        } catch (Exception e) {}
        return cap;
    }

    private static void refill(Context c, String id) {
        SharedPreferences p = prof(c, id);
        long now = System.currentTimeMillis();
        int cap = heartCap(c, id);
        // First access for a profile seeds a full set of hearts, with the clock at now.
        if (!p.contains("hearts")) {
            p.edit().putInt("hearts", cap).putLong("hearts_ts", now).apply();
            return;
        }
        int h = p.getInt("hearts", cap);
        long ts = p.getLong("hearts_ts", now);
        // At or above the cap the timestamp is kept at now, so time spent full is never later
        // counted toward a refill.
        if (h >= cap) {
            if (ts != now) p.edit().putLong("hearts_ts", now).apply();
            return;
        }
        // Example: cap 5, 2 hearts, ts 75 minutes ago; 75 / 30 gives 2 whole periods, so hearts
        // become 4 and ts moves forward 60 minutes. That leaves 15 minutes already earned toward
        // the next heart, which setting ts to now would throw away.
        long earned = (now - ts) / REFILL_MS;
        if (earned > 0) {
            h = Math.min(cap, h + (int) earned);
            p.edit().putInt("hearts", h).putLong("hearts_ts", ts + earned * REFILL_MS).apply();
        }
    }

    public static int hearts(Context c, String id) { refill(c, id); return prof(c, id).getInt("hearts", heartCap(c, id)); }

    public static void loseHeart(Context c, String id) {
        refill(c, id);
        SharedPreferences p = prof(c, id);
        int cap = heartCap(c, id);
        int h = p.getInt("hearts", cap);
        // With no hearts left nothing changes, so the count never drops below zero.
        if (h <= 0) return;
        SharedPreferences.Editor ed = p.edit().putInt("hearts", h - 1);
        // Losing a heart from full starts the refill clock now; below full the running clock is
        // left alone so partial progress toward the next heart is kept.
        if (h == cap) ed.putLong("hearts_ts", System.currentTimeMillis());
        ed.apply();
    }

    public static long nextHeartMs(Context c, String id) {
        refill(c, id);
        SharedPreferences p = prof(c, id);
        // Returns 0 when hearts are full, so there is nothing to wait for.
        if (p.getInt("hearts", heartCap(c, id)) >= heartCap(c, id)) return 0;
        long ts = p.getLong("hearts_ts", System.currentTimeMillis());
        // In the refill example ts is 15 minutes ago after the update, so this returns 15 minutes;
        // Math.max keeps the result from going negative.
        return Math.max(0, REFILL_MS - (System.currentTimeMillis() - ts));
    }

    // ---- progress ----
    public static int xp(Context c, String id) { return prof(c, id).getInt("xp", 0); }
    /** The streak counts only while the last lesson day is today or yesterday; after a missed day it is 0. */
    public static int streak(Context c, String id) {
        String last = prof(c, id).getString("last_day", null);
        // With last_day two days back the stored streak is ignored and 0 is returned, although the
        // old value stays saved until the next completed lesson resets it.
        return day(0).equals(last) || day(-1).equals(last) ? prof(c, id).getInt("streak", 0) : 0;
    }
    public static boolean isDone(Context c, String id, String lessonId) {
        return prof(c, id).getStringSet("done", new HashSet<String>()).contains(lessonId);
    }
    public static int lessonsDone(Context c, String id) {
        return prof(c, id).getStringSet("done", new HashSet<String>()).size();
    }
    /** Mark a lesson done. */
    public static void markDone(Context c, String id, String lessonId) {
        SharedPreferences p = prof(c, id);
        // The set from getStringSet is copied before adding, because that set must not be changed
        // in place.
        Set<String> done = new HashSet<>(p.getStringSet("done", new HashSet<String>()));
        done.add(lessonId);
        p.edit().putStringSet("done", done).apply();
    }

    /** Mark a lesson done, award base+bonus XP and update the streak in one
     *  write. Returns int[]{earned, streakDays}. */
    public static int[] completeLesson(Context c, String id, String lessonId, int baseXp, int bonusXp) {
        SharedPreferences p = prof(c, id);
        Set<String> done = new HashSet<>(p.getStringSet("done", new HashSet<String>()));
        done.add(lessonId);
        int earned = baseXp + bonusXp;
        // Weekly XP is logged before the profile edit and counts base plus bonus together.
        LeaderboardStore.recordWeeklyXp(c, id, earned);
        int total = p.getInt("xp", 0) + earned;
        String today = day(0), yesterday = day(-1);
        String last = p.getString("last_day", null);
        int streak = p.getInt("streak", 0);
        // Last day today leaves the streak unchanged, yesterday adds one (4 becomes 5), and any
        // older or missing day restarts it at 1.
        if (last != null && (last.equals(today) || last.equals(yesterday))) {
            if (last.equals(yesterday)) streak += 1;
        } else { streak = 1; }
        p.edit().putStringSet("done", done).putInt("xp", total)
                .putInt("streak", streak).putString("last_day", today).apply();
        ProfileSync.recordEvent(c, id, "lesson", "");
        return new int[]{ earned, streak };
    }

    /** Adds extra XP to the total and the weekly log; ignores non-positive amounts. */
    public static void grantBonusXp(Context c, String id, int amount) {
        if (amount <= 0) return;
        SharedPreferences p = prof(c, id);
        p.edit().putInt("xp", p.getInt("xp", 0) + amount).apply();
        LeaderboardStore.recordWeeklyXp(c, id, amount);
    }

    /**
     * Local calendar date as yyyy-MM-dd; Locale.US keeps the digits ASCII so stored and computed
     * days compare equal as strings.
     */
    private static String day(int offset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());
    }
}
