/*
 * Runs a per-profile daily quest rotation kept in SharedPreferences. Each slot i stores a quest id
 * under "q"+i, its progress under "p"+i and a claimed flag under "c"+i, and "reset" holds the
 * local date the slots were set for. Every public reader, and each record method through
 * addProgress, calls ensureToday first, so the first access on a new date re-picks the three slots
 * and zeroes their progress and flags. Record methods add capped progress to whichever slot holds
 * the matching id, and claim pays a finished slot once through GemsStore.
 */
package com.lornebex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Fixed daily quests kept locally per profile.
 *
 * The pool is fixed; three quests are picked per day and their progress and claimed flags reset
 * when the day changes. This class supplies the titles, targets, and rewards.
 */
public final class QuestStore {
    private QuestStore() {}

    /** Number of quests offered per day. */
    public static final int QUESTS_PER_DAY = 3;

    /**
     * These ids are the values stored under the "q"+i keys, so a changed value no longer matches a
     * stored slot; until the next reset that slot shows an empty title and a target of 1.
     */
    public static final String Q_XP = "xp50";
    public static final String Q_LESSONS = "lessons2";
    public static final String Q_PERFECT = "perfect1";
    public static final String Q_WORDS = "words10";
    public static final String Q_MADNESS = "madness1";
    public static final String Q_STORY = "story1";

    /**
     * Order matters: each day takes three neighbours in this order, wrapping past the end.
     */
    private static final String POOL[] = {
        Q_XP, Q_LESSONS, Q_PERFECT, Q_WORDS, Q_MADNESS, Q_STORY
    };

    private static SharedPreferences qp(Context c, String pid) {
        return c.getSharedPreferences("lornebex_quests_" + pid, Context.MODE_PRIVATE);
    }

    /**
     * Unknown ids fall through to an empty title; targetOf and rewardOf likewise fall back to 1
     * and 5.
     */
    public static String titleOf(String id) {
        if (Q_XP.equals(id)) return "Earn 50 XP";
        if (Q_LESSONS.equals(id)) return "Finish 2 lessons";
        if (Q_PERFECT.equals(id)) return "Score 100% on a lesson";
        if (Q_WORDS.equals(id)) return "Practice 10 words";
        if (Q_MADNESS.equals(id)) return "Win a Match Madness run";
        if (Q_STORY.equals(id)) return "Read a story";
        return "";
    }

    public static int targetOf(String id) {
        if (Q_XP.equals(id)) return 50;
        if (Q_LESSONS.equals(id)) return 2;
        if (Q_PERFECT.equals(id)) return 1;
        if (Q_WORDS.equals(id)) return 10;
        if (Q_MADNESS.equals(id)) return 1;
        if (Q_STORY.equals(id)) return 1;
        return 1;
    }

    public static int rewardOf(String id) {
        if (Q_XP.equals(id)) return 10;
        if (Q_LESSONS.equals(id)) return 8;
        if (Q_PERFECT.equals(id)) return 10;
        if (Q_WORDS.equals(id)) return 5;
        if (Q_MADNESS.equals(id)) return 8;
        if (Q_STORY.equals(id)) return 6;
        return 5;
    }

    /** Deterministic daily pick -- no Random needed. */
    private static void ensureToday(Context c, String pid) {
        SharedPreferences sp = qp(c, pid);
        String today = day(0);
        String stamp = sp.getString("reset", null);
        if (today.equals(stamp)) return;
        // The rotation index counts whole UTC days since the epoch, while the reset stamp is the
        // local calendar date, so the two can change at different moments. Example: dayNum 20000
        // gives 20000 mod 6 = 2, so the slots get POOL[2], POOL[3], POOL[4] (perfect1, words10,
        // madness1); a start of 5 wraps to story1, xp50, lessons2.
        long dayNum = System.currentTimeMillis() / 86_400_000L;
        int n = POOL.length;
        int start = (int) Math.floorMod(dayNum, (long) n); // floor-mod: pre-1970 clocks still pick right
        // The new stamp and all three slots go through one editor and one apply, so they are
        // committed together.
        SharedPreferences.Editor ed = sp.edit().putString("reset", today);
        for (int i = 0; i < QUESTS_PER_DAY; i++) {
            ed.putString("q" + i, POOL[(start + i) % n]);
            ed.putInt("p" + i, 0);
            ed.putBoolean("c" + i, false);
        }
        ed.apply();
    }

    private static void addProgress(Context c, String pid, String id, int by) {
        // Zero or negative amounts are ignored, so progress never goes down.
        if (by <= 0) return;
        ensureToday(c, pid);
        SharedPreferences sp = qp(c, pid);
        int target = targetOf(id);
        for (int i = 0; i < QUESTS_PER_DAY; i++) {
            if (id.equals(sp.getString("q" + i, ""))) {
                int cur = sp.getInt("p" + i, 0);
                // Progress is capped at the target, e.g. xp50 at 40 plus 25 XP stores 50, not 65.
                // Only a slot holding this id changes; if today's pick lacks it, the call does
                // nothing beyond the daily reset.
                int next = Math.min(target, cur + by);
                sp.edit().putInt("p" + i, next).apply();
            }
        }
    }

    public static void recordXp(Context c, String pid, int xp) {
        addProgress(c, pid, Q_XP, xp);
    }

    public static void recordLessonComplete(Context c, String pid) {
        addProgress(c, pid, Q_LESSONS, 1);
    }

    public static void recordPerfectLesson(Context c, String pid) {
        addProgress(c, pid, Q_PERFECT, 1);
    }

    public static void recordWordsPracticed(Context c, String pid, int newWords) {
        addProgress(c, pid, Q_WORDS, newWords);
    }

    public static void recordMatchMadnessWin(Context c, String pid) {
        addProgress(c, pid, Q_MADNESS, 1);
    }

    public static void recordStoryRead(Context c, String pid) {
        addProgress(c, pid, Q_STORY, 1);
    }

    public static String questId(Context c, String pid, int index) {
        ensureToday(c, pid);
        // An index outside 0..2 has no stored key and falls back to POOL[0]; progress and claimed
        // likewise return 0 and false for it.
        return qp(c, pid).getString("q" + index, POOL[0]);
    }

    public static int progress(Context c, String pid, int index) {
        ensureToday(c, pid);
        return qp(c, pid).getInt("p" + index, 0);
    }

    public static boolean claimed(Context c, String pid, int index) {
        ensureToday(c, pid);
        return qp(c, pid).getBoolean("c" + index, false);
    }

    public static boolean isDone(Context c, String pid, int index) {
        String id = questId(c, pid, index);
        return progress(c, pid, index) >= targetOf(id);
    }

    /** Claims a finished, unclaimed quest and grants its moonies. Returns the result of GemsStore.earnGems, or 0. */
    public static int claim(Context c, String pid, int index) {
        // The daily reset runs before the checks, so a slot left over from yesterday is cleared
        // and reads as unfinished here.
        ensureToday(c, pid);
        SharedPreferences sp = qp(c, pid);
        if (index < 0 || index >= QUESTS_PER_DAY) return 0;
        if (sp.getBoolean("c" + index, false)) return 0;
        String id = sp.getString("q" + index, "");
        if (sp.getInt("p" + index, 0) < targetOf(id)) return 0;
        int reward = rewardOf(id);
        // The claimed flag is set before the payout, and apply updates the in-memory preferences
        // at once, so a second tap sees it and returns 0.
        sp.edit().putBoolean("c" + index, true).apply();
        return GemsStore.earnGems(c, pid, reward);
    }

    public static boolean allDoneToday(Context c, String pid) {
        // Claiming is not required: this only checks that every slot has reached its target.
        for (int i = 0; i < QUESTS_PER_DAY; i++) {
            if (!isDone(c, pid, i)) return false;
        }
        return true;
    }

    private static String day(int offsetDays) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, offsetDays);
        // Locale.US keeps the stamp in ASCII digits whatever the device language, so it compares
        // equal after a locale change. The offset counts local calendar days; only 0 is passed
        // here.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());
    }
}
