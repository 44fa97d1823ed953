package com.lornebex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Badges per profile (R.drawable.ic_badge_&lt;id&gt;), earned once each from the words and phrases
 * heard, the practice games played, and the lesson, streak and XP counts of Store.
 */
public final class BadgeStore {

    private static final String[] IDS = {"first_steps", "word_explorer", "word_collector", "phrasebook",
            "arcade_rookie", "game_master", "streak_keeper", "thousand"};
    private static final String[] NAMES = {"First Steps", "Word Explorer", "Word Collector", "Phrasebook",
            "Arcade Rookie", "Game Master", "Streak Keeper", "Thousand"};
    private static final int[] ICONS = {R.drawable.ic_badge_first_steps, R.drawable.ic_badge_word_explorer,
            R.drawable.ic_badge_word_collector, R.drawable.ic_badge_phrasebook, R.drawable.ic_badge_arcade_rookie,
            R.drawable.ic_badge_game_master, R.drawable.ic_badge_streak_keeper, R.drawable.ic_badge_thousand};

    private BadgeStore() {}

    private static SharedPreferences prefs(Context c, String profileId) {
        return c.getSharedPreferences("lornebex_badges_" + profileId, Context.MODE_PRIVATE);
    }

    private static Set<String> set(SharedPreferences p, String key) {
        return new HashSet<>(p.getStringSet(key, new HashSet<String>()));
    }

    /** A word or phrase heard on the Words screen; each one first heard today counts for the daily quest. */
    public static void recordWordPlay(Context c, String profileId, String word, boolean phrase) {
        if (profileId == null || word == null) return;
        String key = word.toLowerCase(Locale.US).trim();
        SharedPreferences p = prefs(c, profileId);
        String kind = phrase ? "phrases" : "words";
        Set<String> heard = set(p, kind);
        heard.add(key);
        String today = EngagementStore.todayStamp();
        Set<String> todays = today.equals(p.getString("day", "")) ? set(p, "day_heard") : new HashSet<>();
        boolean firstToday = todays.add(key);
        p.edit().putStringSet(kind, heard).putString("day", today).putStringSet("day_heard", todays).apply();
        if (firstToday) QuestStore.recordWordsPracticed(c, profileId, 1);
    }

    /** A finished practice game round. */
    public static void recordGamePlayed(Context c, String profileId, String gameId) {
        if (profileId == null) return;
        SharedPreferences p = prefs(c, profileId);
        Set<String> games = set(p, "games");
        games.add(gameId);
        p.edit().putInt("rounds", p.getInt("rounds", 0) + 1).putStringSet("games", games).apply();
    }

    /** Badges earned now and never before; each is stored with its time and returned only once. */
    public static List<String> checkMilestones(Context c, String profileId) {
        List<String> fresh = new ArrayList<>();
        if (profileId == null) return fresh;
        SharedPreferences p = prefs(c, profileId);
        SharedPreferences.Editor ed = p.edit();
        for (String id : IDS) {
            if (p.contains("earned_" + id) || !earned(c, p, profileId, id)) continue;
            ed.putLong("earned_" + id, System.currentTimeMillis());
            fresh.add(id);
        }
        ed.apply();
        return fresh;
    }

    private static boolean earned(Context c, SharedPreferences p, String profileId, String id) {
        switch (id) {
            case "first_steps": return Store.lessonsDone(c, profileId) >= 1;
            case "word_explorer": return set(p, "words").size() >= 10;
            case "word_collector": return set(p, "words").size() >= 30;
            case "phrasebook": return set(p, "phrases").size() >= 5;
            case "arcade_rookie": return p.getInt("rounds", 0) >= 1;
            case "game_master": return set(p, "games").containsAll(Arrays.asList(PracticeActivity.GAME_IDS));
            case "streak_keeper": return Store.streak(c, profileId) >= 7;
            case "thousand": return Store.xp(c, profileId) >= 1000;
            default: return false;
        }
    }

    /** Shows the new badges in a dialog, which outlives the page the caller rebuilds; none shows nothing. */
    public static void announce(Activity a, List<String> newlyEarned) {
        if (newlyEarned == null || newlyEarned.isEmpty() || a.isFinishing()) return;
        LinearLayout list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(a, 20);
        list.setPadding(pad, Ui.dp(a, 8), pad, 0);
        for (String id : newlyEarned) {
            int i = Arrays.asList(IDS).indexOf(id);
            if (i < 0) continue;
            LinearLayout row = Ui.row(a);
            ImageView icon = new ImageView(a);
            icon.setImageResource(ICONS[i]);
            row.addView(icon, new LinearLayout.LayoutParams(Ui.dp(a, 48), Ui.dp(a, 48)));
            TextView name = Ui.tv(a, NAMES[i], 18, 0xFF232033, true);
            name.setPadding(Ui.dp(a, 12), 0, 0, 0);
            row.addView(name);
            list.addView(row);
        }
        new AlertDialog.Builder(a).setTitle(newlyEarned.size() == 1 ? "New badge!" : "New badges!")
                .setView(list).setPositiveButton("Nice", null).show();
    }
}
