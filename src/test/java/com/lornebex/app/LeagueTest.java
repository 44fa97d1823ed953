/*
 * Tests for the weekly league, the moonies wallet and its shop items, the engagement records, and
 * the week's role totals. Each test reads and writes the stores through the application context
 * and a freshly added profile. Where a test needs a past state, it writes that state straight into
 * the stores' shared preferences.
 */
package com.lornebex.app;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** League, gems store, engagement store, and the week's role totals. */
@RunWith(RobolectricTestRunner.class)
public class LeagueTest {

    private Context c;

    @Before
    public void setUp() { c = RuntimeEnvironment.getApplication(); }

    /**
     * Today shifted by offset days, in the yyyy-MM-dd form the profile prefs keep in "last_day".
     */
    private static String day(int offset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());
    }

    /**
     * The profile is added but not made active.
     */
    private String profile(String name) { return Store.addProfile(c, name, "#5AD1A5").optString("id"); }

    @Test
    public void leagueRanksThisWeeksLocalProfilesWithMovementAndLastWeek() throws Exception {
        String mia = profile("Mia"), ben = profile("Ben");
        Store.setActive(c, mia);
        // last week, Mia led: the first call of this week moves the old tallies to "last week"
        Calendar mon = Calendar.getInstance();
        // The week key parses as a date, and going back 7 days gives last week's key.
        mon.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(LeaderboardStore.currentWeekKey(c)));
        mon.add(Calendar.DAY_OF_YEAR, -7);
        String lastKey = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(mon.getTime());
        // The tallies are stored under "tally_<week>_<pid>". Marking last week as active makes the
        // leaderboard's first read this week move them to LAST WEEK.
        c.getSharedPreferences("lornebex_leaderboard", 0).edit().putString("active_week", lastKey)
                .putInt("tally_" + lastKey + "_" + mia, 50).putInt("tally_" + lastKey + "_" + ben, 10).commit();
        // Ben's 30 XP beats Mia's 20 this week, so Ben rises from second to first (▲1) and Mia
        // falls (▼1).
        Store.grantBonusXp(c, ben, 30);
        EngagementStore.awardMatchXp(c, mia, 20);
        // Ben's last day is today, so his streak of 4 is shown. Mia's last day is long past, so
        // her 9 is not shown.
        c.getSharedPreferences("lornebex_profile_" + ben, 0).edit().putInt("streak", 4).putString("last_day", day(0)).commit();
        c.getSharedPreferences("lornebex_profile_" + mia, 0).edit().putInt("streak", 9).putString("last_day", "2000-01-01").commit();

        LeaderboardActivity a = Robolectric.buildActivity(LeaderboardActivity.class).setup().get();
        List<String> t = ShellTest.texts(a.getWindow().getDecorView(), new ArrayList<>());
        int week = t.indexOf("THIS WEEK"), last = t.indexOf("LAST WEEK");
        // Each row reads: rank, initial, name, LEADER on the top row only, the streak when live,
        // the movement arrow, then XP.
        assertEquals(List.of("1", "B", "Ben", "LEADER", "4 day streak", "\u25b21", "30 XP",
                "2", "M", "Mia", "\u25bc1", "20 XP"), t.subList(week + 1, week + 13));
        // Last week's rows carry no arrows.
        assertEquals(List.of("1", "M", "Mia", "LEADER", "50 XP", "2", "B", "Ben", "4 day streak", "10 XP"),
                t.subList(last + 1, last + 11));
        assertFalse("a streak with a missed day is over", t.contains("9 day streak"));
    }

    @Test
    public void gemsStoreWalletFreezesWardrobeBoostsAndPerks() {
        String p = profile("Ana");
        // earnGems returns what it paid, which is earnAmount of the amount asked for.
        assertEquals(GemsStore.earnAmount(10), GemsStore.earnGems(c, p, 10));
        int bal = GemsStore.getBalance(c, p);
        // Spending one more than the balance is refused.
        assertFalse(GemsStore.spendGems(c, p, bal + 1));
        assertTrue(GemsStore.spendGems(c, p, 5));
        assertEquals(bal - 5, GemsStore.getBalance(c, p));

        // a freeze bridges missed days: the streak counts again, once
        c.getSharedPreferences("lornebex_profile_" + p, 0).edit().putInt("streak", 5).putString("last_day", day(-3)).commit();
        // A 5-day streak whose last day was three days ago reads as 0.
        assertEquals(0, Store.streak(c, p));
        GemsStore.addFreeze(c, p);
        // The freeze brings the 5 back and is used up, so a second call finds no freeze and
        // returns false.
        assertTrue(GemsStore.applyStreakFreezeIfNeeded(c, p));
        assertEquals(5, Store.streak(c, p));
        assertEquals(0, GemsStore.freezeCount(c, p));
        assertFalse(GemsStore.applyStreakFreezeIfNeeded(c, p));

        GemsStore.grantOutfit(c, p, "tophat");
        GemsStore.grantOutfit(c, p, "g_medal");
        assertTrue(GemsStore.ownsHat(c, p, "tophat"));
        assertTrue(GemsStore.ownsOutfit(c, p, "g_medal"));
        // "g_medal" counts as owned outfit but not as a hat.
        assertFalse(GemsStore.ownsHat(c, p, "g_medal"));
        // "bowtie" is written straight into the "extra_equipped" pref and reads back as the neck
        // slot.
        c.getSharedPreferences("lornebex_gems_" + p, 0).edit().putString("extra_equipped", "bowtie").commit();
        assertEquals("bowtie", GemsStore.equippedInSlot(c, p, GemsStore.SLOT_NECK));
        GemsStore.setEquippedExtra(c, p, "shades");
        assertEquals("shades", GemsStore.equippedExtra(c, p));
        // Equipping "shades" as the extra leaves the neck slot on "bowtie".
        assertEquals("bowtie", GemsStore.equippedInSlot(c, p, GemsStore.SLOT_NECK));
        // A new profile starts with the star buddy active and owned.
        assertEquals(GemsStore.BUDDY_STAR, GemsStore.activeBuddy(c, p));
        assertTrue(GemsStore.ownsBuddy(c, p, GemsStore.BUDDY_STAR));

        long before = System.currentTimeMillis();
        GemsStore.grantDoubleXp(c, p);
        GemsStore.grantDoubleXp(c, p);
        long until = c.getSharedPreferences("lornebex_gems_" + p, 0).getLong("xp_boost_until", 0);
        // Two grants stack, so the boost runs at least two days past the time taken before them.
        assertTrue(GemsStore.doubleXpActive(c, p) && until >= before + 2 * GemsStore.DAY_MS);
        assertFalse(GemsStore.gemRushActive(c, p));

        GemsStore.grantHeartCap(c, p);
        Store.loseHeart(c, p);
        GemsStore.refillHearts(c, p);
        // After the heart-cap grant, a refill reaches 6 even though a heart was lost.
        assertEquals(6, Store.hearts(c, p));
        GemsStore.setProfileName(c, p, "Annie");
        GemsStore.setProfileColor(c, p, "#C97BD8");
        // The new name and color are written into the profile's own row.
        JSONObject row = Store.profileById(c, p);
        assertEquals("Annie", row.optString("name"));
        assertEquals("#C97BD8", row.optString("color"));
    }

    @Test
    public void engagementStoreXpBestsPracticeHourAndReminders() {
        String p = profile("Ben"), q = profile("Cat");
        // Match XP goes into both the total and the weekly tally.
        assertEquals(12, EngagementStore.awardMatchXp(c, p, 12));
        assertEquals(12, Store.xp(c, p));
        assertEquals(12, LeaderboardStore.weeklyXp(c, p));
        assertTrue(EngagementStore.recordGameScore(c, p, "listendash", 7));
        // A score counts as a new best only when it beats the old one, so a repeat of 7 returns
        // false.
        assertFalse(EngagementStore.recordGameScore(c, p, "listendash", 7));
        assertEquals(7, EngagementStore.gameBest(c, p, "listendash"));
        // For "shadow" lower is better: 0 is refused, 40 sets the first best, 50 is worse, and 30
        // is a new best.
        assertFalse(EngagementStore.recordGameScoreLow(c, p, "shadow", 0));
        assertTrue(EngagementStore.recordGameScoreLow(c, p, "shadow", 40));
        assertFalse(EngagementStore.recordGameScoreLow(c, p, "shadow", 50));
        assertTrue(EngagementStore.recordGameScoreLow(c, p, "shadow", 30));
        assertTrue(EngagementStore.recordMatchScore(c, p, 3));
        assertEquals(3, EngagementStore.matchBest(c, p));

        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // With no practice recorded the hour is -1. After the awards it is the current hour.
        assertEquals(-1, EngagementStore.usualPracticeHour(c, p));
        EngagementStore.awardMatchXp(c, p, 1);
        EngagementStore.awardMatchXp(c, p, 1);
        assertEquals(hour, EngagementStore.usualPracticeHour(c, p));

        EngagementStore.setReminders(c, p, true);
        EngagementStore.setRemindersAsked(c, p);
        assertTrue(EngagementStore.remindersOn(c, p) && EngagementStore.remindersAsked(c, p));
        // Reminder flags are per profile, so Cat's stay off.
        assertFalse(EngagementStore.remindersOn(c, q) || EngagementStore.remindersAsked(c, q));
        // The notification-denied flag takes no profile id.
        EngagementStore.setNotifDenied(c, true);
        assertTrue(EngagementStore.notifDenied(c));
        assertFalse(EngagementStore.trainedToday(c, p));
        Store.completeLesson(c, p, "u1_l1", 10, 0);
        // A finished lesson marks the profile as trained today.
        assertTrue(EngagementStore.trainedToday(c, p));
    }

    @Test
    public void roleTotalsCountThisWeeksListeningSpeakingAndReading() throws Exception {
        String p = profile("Dee");
        assertArrayEquals(new int[3], RoleXp.weekTotals(c, p));
        MemoryStore.record(c, p, "lumi", false, MemoryStore.OUT_SUCCESS);      // Listening Dash
        MemoryStore.record(c, p, "teska", false, MemoryStore.OUT_LAPSE);
        MemoryStore.record(c, p, "kela oreli", true, MemoryStore.OUT_HALF);    // Shadow
        MemoryStore.record(c, p, "kela nuvo", true, MemoryStore.OUT_SEEN);     // only heard on the Words tab
        Store.completeLesson(c, p, "u1_l1", 10, 0);
        // Both Listening Dash records, the lapse included, count in the first slot.
        assertArrayEquals(new int[]{2, 1, 1}, RoleXp.weekTotals(c, p));
        // a word last met before this Monday belongs to an earlier week
        String raw = c.getSharedPreferences("lornebex_memory", 0).getString(p, "");
        JSONObject bank = new JSONObject(raw);
        bank.getJSONObject("lumi").put("last", 1000L);
        c.getSharedPreferences("lornebex_memory", 0).edit().putString(p, bank.toString()).commit();
        assertArrayEquals(new int[]{1, 1, 1}, RoleXp.weekTotals(c, p));
    }
}
