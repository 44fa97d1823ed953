package com.lornebex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Weekly leaderboard. Rankings are reset every week using real calendar weeks: each
 * profile accumulates XP earned from Monday through Sunday, then once a new week is
 * detected that tally is locked in as "last week's" result and a fresh week begins.
 *
 * Tallies are stored on the device; the rollover is detected by comparing the stored
 * active week with the current one, so it also happens when the week changed while the
 * app wasn't open.
 */
public final class LeaderboardStore {
    private static final String PREFS = "lornebex_leaderboard";

    private LeaderboardStore() {}

    /** Key of the current week: the date of this week's Monday, in the device's default time zone. */
    public static String currentWeekKey(Context ctx) {
        // setFirstDayOfWeek must run before the day is set, so that a Sunday belongs to the week
        // that began the Monday six days earlier and not the following one.
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        // Locale.US keeps the digits ASCII, so the same week always yields the same key string for
        // lookups.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());
    }

    /** Runs the weekly rollover if a new week has started since the active week was last stored. */
    public static void ensureRollover(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String active = p.getString("active_week", null);
        String now = currentWeekKey(ctx);
        // On the very first call, active is null and never equals now, so the code falls through
        // and only stores the current week.
        if (now.equals(active)) return;

        SharedPreferences.Editor ed = p.edit();
        if (active != null) {
            // Lock in the week that just ended as each profile's "last week" result.
            for (JSONObject profile : Store.profiles(ctx)) {
                String pid = profile.optString("id");
                // Only the last stored active week is carried over. If several weeks passed while
                // the app was closed, "last week" is that older week's tally, and a profile with
                // no XP in it gets 0.
                int tally = p.getInt("tally_" + active + "_" + pid, 0);
                ed.putInt("last_" + pid, tally);
                // Dropping the ended week's tally keeps stale per-week keys from piling up in the
                // preferences file.
                ed.remove("tally_" + active + "_" + pid);
            }
        }
        ed.putString("active_week", now);
        ed.apply();
    }

    /** Adds XP to the current week's tally. */
    public static void recordWeeklyXp(Context ctx, String profileId, int amount) {
        // Rollover runs first so XP earned in a new week never lands in the previous week's tally.
        ensureRollover(ctx);
        SharedPreferences p = prefs(ctx);
        String week = currentWeekKey(ctx);
        String key = "tally_" + week + "_" + profileId;
        p.edit().putInt(key, p.getInt(key, 0) + amount).apply();
        // Let the room sync know this profile's weekly total changed.
        RoomSync.onWeeklyXpChanged(ctx, profileId);
    }

    public static int weeklyXp(Context ctx, String profileId) {
        ensureRollover(ctx);
        return prefs(ctx).getInt("tally_" + currentWeekKey(ctx) + "_" + profileId, 0);
    }

    /** XP total last completed week (0 if there's no completed week yet). */
    public static int lastWeekXp(Context ctx, String profileId) {
        ensureRollover(ctx);
        return prefs(ctx).getInt("last_" + profileId, 0);
    }

    /** One row in the leaderboard, ranked by this week's XP. */
    public static class Entry {
        public JSONObject profile;
        public int weekXp;
        /** XP total from last completed week (0 if none). */
        public int lastWeekXp;
        public int streak;
        public int rank;
        /** >0 moved up vs. last week, <0 moved down, 0 = no change (or no last week yet). */
        public int movement;
    }

    /** Ranked (1 = top) entries for every profile on this device, this week's XP. */
    public static List<Entry> rankings(Context ctx) {
        ensureRollover(ctx);
        String week = currentWeekKey(ctx);
        List<Entry> entries = new ArrayList<>();
        for (JSONObject profile : Store.profiles(ctx)) {
            String pid = profile.optString("id");
            Entry e = new Entry();
            e.profile = profile;
            e.weekXp = prefs(ctx).getInt("tally_" + week + "_" + pid, 0);
            e.lastWeekXp = prefs(ctx).getInt("last_" + pid, 0);
            e.streak = Store.streak(ctx, pid);
            entries.add(e);
        }

        // lastWeekXp values of 0 count as no data, so if every profile had 0, every movement stays
        // 0.
        final boolean anyLastWeek = anyHasLastWeek(entries);
        // Order a copy by last week's XP so each entry's previous rank can be looked up
        // after the current-week sort reorders the list.
        List<Entry> byLastWeek = new ArrayList<>(entries);
        Collections.sort(byLastWeek, new Comparator<Entry>() {
            @Override public int compare(Entry a, Entry b) {
                int c = b.lastWeekXp - a.lastWeekXp;
                if (c != 0) return c;
                // Ties fall back to the name, ignoring case, and then to the id, so equal XP
                // always gives the same order.
                return nameCmp(a, b);
            }
        });

        // Rank 1 = the most XP this week, so sort descending by current week XP.
        Collections.sort(entries, new Comparator<Entry>() {
            @Override public int compare(Entry a, Entry b) {
                int c = b.weekXp - a.weekXp;
                if (c != 0) return c;
                return nameCmp(a, b);
            }
        });
        // Ranks follow list position, so tied profiles still get distinct ranks.
        for (int i = 0; i < entries.size(); i++) entries.get(i).rank = i + 1;

        // Movement: rank last week minus rank this week. Positive = improved (moved up).
        // Skipped if nobody has a last week.
        for (Entry e : entries) {
            if (!anyLastWeek) { e.movement = 0; continue; }
            // indexOf matches by identity here because both lists hold the same Entry objects. For
            // example, 3rd last week and 1st now gives a movement of 3 - 1 = 2.
            int lastRank = byLastWeek.indexOf(e) + 1;
            e.movement = lastRank - e.rank;
        }
        return entries;
    }

    private static String entryName(Entry e) {
        // A null profile sorts as an empty name.
        return e.profile != null ? e.profile.optString("name", "") : "";
    }
    private static String entryPid(Entry e) {
        return e.profile != null ? e.profile.optString("id", "") : "";
    }
    private static int nameCmp(Entry a, Entry b) {
        int c = entryName(a).compareToIgnoreCase(entryName(b));
        if (c != 0) return c;
        return entryPid(a).compareTo(entryPid(b));
    }

    private static boolean anyHasLastWeek(List<Entry> entries) {
        for (Entry e : entries) {
            if (e.lastWeekXp > 0) return true;
        }
        return false;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
