package com.lornebex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Engagement bookkeeping: best scores, XP, practice hours, and the optional reminder pref.
 *  Scores and XP are per-profile; the reminder prefs live in the app-wide prefs but
 *  are keyed by profile. */
public final class EngagementStore {
    private EngagementStore() {}

    /**
     * App-wide file. Per-profile data lives in "lornebex_profile_" + profileId instead.
     */
    private static SharedPreferences app(Context c) {
        return c.getSharedPreferences("lornebex", Context.MODE_PRIVATE);
    }

    private static SharedPreferences prof(Context c, String profileId) {
        return c.getSharedPreferences("lornebex_profile_" + profileId, Context.MODE_PRIVATE);
    }

    // ---- best match score ----
    public static int matchBest(Context c, String profileId) { return prof(c, profileId).getInt("mm_best", 0); }

    /** returns true when this is a new best */
    public static boolean recordMatchScore(Context c, String profileId, int score) {
        int best = matchBest(c, profileId);
        // A tie is not a new best, and a score of 0 or below never beats the default 0.
        if (score > best) { prof(c, profileId).edit().putInt("mm_best", score).apply(); return true; }
        return false;
    }

    /** Add matchXp to the XP total, grow this week's ranking score by the same amount,
     *  and log the practice hour. Returns the new XP total. */
    public static int awardMatchXp(Context c, String profileId, int matchXp) {
        SharedPreferences p = prof(c, profileId);
        // XP is stored before the weekly score and practice hour are logged. The returned total
        // includes matchXp.
        int total = p.getInt("xp", 0) + matchXp;
        p.edit().putInt("xp", total).apply();
        LeaderboardStore.recordWeeklyXp(c, profileId, matchXp);
        // Count this run toward the time-of-day habit.
        recordPracticeHour(c, profileId);
        return total;
    }

    // ---- best scores (other games) ----
    // Keyed by a per-game id string. Higher-is-better variant below; for games where a
    // lower number is the win, use the *Low* helpers.
    public static int gameBest(Context c, String profileId, String gameId) {
        return prof(c, profileId).getInt("game_best_" + gameId, 0);
    }

    /** Record a score where HIGHER is better. Returns true when this is a new best. */
    public static boolean recordGameScore(Context c, String profileId, String gameId, int score) {
        if (score > gameBest(c, profileId, gameId)) {
            prof(c, profileId).edit().putInt("game_best_" + gameId, score).apply();
            return true;
        }
        return false;
    }

    // ---- best scores, LOWER is better ----
    // Stores the MIN seen. A 0 means "no run yet," so it never reads as a best.

    public static int gameBestLow(Context c, String profileId, String gameId) {
        return prof(c, profileId).getInt("game_bestlow_" + gameId, 0);
    }

    /** Record a score where LOWER is better. A non-positive score never counts (a 0 just
     *  means "no run yet"). Returns true when this is a new best. */
    public static boolean recordGameScoreLow(Context c, String profileId, String gameId, int score) {
        int best = gameBestLow(c, profileId, gameId);
        // The 0 sentinel is replaced by any positive score; after that only a strictly lower score
        // counts. With best 0, 42 is stored; then 50 returns false and 30 replaces 42.
        if (score > 0 && (best == 0 || score < best)) {
            prof(c, profileId).edit().putInt("game_bestlow_" + gameId, score).apply();
            return true;
        }
        return false;
    }

    // ---- daily streak ----
    public static String todayStamp() {
        // Local date in the device time zone. Locale.US keeps the digits ASCII, so stamps compare
        // as plain strings.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** True if they have already trained today. */
    public static boolean trainedToday(Context c, String profileId) {
        // A null profile reads as not trained, and a missing last_day never equals today.
        if (profileId == null) return false;
        String last = prof(c, profileId).getString("last_day", null);
        return todayStamp().equals(last);
    }

    // ---- time-of-day habit ----
    // Only the LOCAL hour a run finished is counted, stored on this device.

    /** Total runs that must be logged before a usual practice hour is reported. */
    private static final int MIN_HOUR_SAMPLES = 3;
    private static final String HOUR_KEY = "practice_hours";

    /** Stored as 24 comma-separated counters, one per local hour. */
    private static int[] hourCounts(Context c, String profileId) {
        int[] out = new int[24];
        String raw = prof(c, profileId).getString(HOUR_KEY, null);
        if (raw == null) return out;
        String[] parts = raw.split(",");
        // Entries past 24 are ignored, missing ones stay 0, and unparsable or negative ones read
        // as 0.
        for (int i = 0; i < parts.length && i < 24; i++) {
            try { out[i] = Math.max(0, Integer.parseInt(parts[i].trim())); }
            catch (Exception e) { out[i] = 0; }
        }
        return out;
    }

    /** Count one finished run against the hour it happened. Best-effort: failures
     *  are ignored. */
    public static void recordPracticeHour(Context c, String profileId) {
        if (c == null || profileId == null) return;
        try {
            int[] counts = hourCounts(c, profileId);
            // HOUR_OF_DAY runs 0 to 23, so it always indexes one of the 24 counters.
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            counts[hour]++;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < counts.length; i++) { if (i > 0) sb.append(','); sb.append(counts[i]); }
            // All 24 counters are rewritten on every call.
            prof(c, profileId).edit().putString(HOUR_KEY, sb.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** The median local hour of the logged runs, or -1 while fewer than
     *  MIN_HOUR_SAMPLES runs are logged. */
    public static int usualPracticeHour(Context c, String profileId) {
        if (c == null || profileId == null) return -1;
        try {
            int[] counts = hourCounts(c, profileId);
            int total = 0;
            for (int v : counts) total += v;
            if (total < MIN_HOUR_SAMPLES) return -1;
            // First hour at which the running count reaches half of all runs.
            int half = (total + 1) / 2;
            int running = 0;
            for (int i = 0; i < counts.length; i++) {
                running += counts[i];
                if (running >= half) return i;
            }
            return -1;
        } catch (Exception e) { return -1; }
    }

    // ---- reminder opt-in (app-wide pref, keyed by profile) ----
    public static boolean remindersOn(Context c, String profileId) { return app(c).getBoolean("reminders_on_" + profileId, false); }
    public static void setReminders(Context c, String profileId, boolean on) { app(c).edit().putBoolean("reminders_on_" + profileId, on).apply(); }

    // remindersAsked = the prompt was already shown once for this profile;
    // notifDenied = notification permission was denied.
    public static boolean remindersAsked(Context c, String profileId) { return app(c).getBoolean("reminders_asked_" + profileId, false); }
    public static void setRemindersAsked(Context c, String profileId) { app(c).edit().putBoolean("reminders_asked_" + profileId, true).apply(); }
    /**
     * The denied flag is one value for the whole app, not one per profile.
     */
    public static boolean notifDenied(Context c) { return app(c).getBoolean("notif_denied", false); }
    public static void setNotifDenied(Context c, boolean denied) { app(c).edit().putBoolean("notif_denied", denied).apply(); }
}
