/*
 * Exercises the quest and "Today at home" cards on Home. The test writes today's quest set into
 * the profile's quest prefs, adds XP, and pauses and resumes Home so the cards are rebuilt. It
 * then claims the finished quest's reward and marks the family's day.
 */
package com.lornebex.app;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Daily quests and "Today at home", on Home. */
@RunWith(RobolectricTestRunner.class)
public class HomeCardsTest {

    @Test
    public void aDoneQuestIsClaimedOnceAndTheDayIsMarkedFromHome() {
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = c.get();
        String pid = Store.activeId(home);
        // The quest file is keyed by profile id. A "reset" date of today keeps these three quests
        // from being replaced.
        home.getSharedPreferences("lornebex_quests_" + pid, 0).edit()
                .putString("reset", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()))
                .putString("q0", QuestStore.Q_XP).putString("q1", QuestStore.Q_LESSONS)
                .putString("q2", QuestStore.Q_WORDS).commit();
        QuestStore.recordXp(home, pid, 50);
        // Pausing and resuming makes Home redraw its cards with the new progress.
        c.pause().resume();
        View root = home.getWindow().getDecorView();

        String claim = "CLAIM +" + QuestStore.rewardOf(QuestStore.Q_XP);
        ShellTest.find(root, claim).performClick();
        // A claim pays earnAmount of the quest's reward. Its button is then swapped for "Done", so
        // it cannot be claimed twice.
        assertEquals(GemsStore.earnAmount(QuestStore.rewardOf(QuestStore.Q_XP)), GemsStore.getBalance(home, pid));
        assertNull(ShellTest.find(root, claim));
        assertNotNull(ShellTest.find(root, "Done"));

        ShellTest.find(root, "We did it").performClick();
        // Marking the day adds 10 to the week's XP. After another resume the button is replaced by
        // a thank-you line.
        assertEquals(10, LeaderboardStore.weeklyXp(home, pid));
        c.pause().resume();
        assertNull(ShellTest.find(home.getWindow().getDecorView(), "We did it"));
        assertNotNull(ShellTest.find(home.getWindow().getDecorView(), "Done. The family quest thanks you."));
    }
}
