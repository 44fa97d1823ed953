/*
 * Robolectric tests that drive the Practice tab, Listening Dash and Shadow screens through their
 * real views, then check what each round books: XP, moonies, badges, quest progress and personal
 * bests. Before each test a profile is added and made active, and its id is kept as pid so every
 * store read uses that profile. The helpers find views by their text, climb to a clickable parent,
 * and gather views by class name. They also answer options until the score rises, and move the
 * main looper past the 60-second round so its timer fires.
 */
package com.lornebex.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Practice tab, Listening Dash, Shadow, and the Arcade rewards and badges behind them. */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {

    Application app;
    String pid;

    /**
     * Each test starts from a fresh "Ada" profile made active, so the activities and the stores
     * read the same pid.
     */
    @Before
    public void profile() {
        app = RuntimeEnvironment.getApplication();
        pid = Store.addProfile(app, "Ada", "#7C3AED").optString("id");
        Store.setActive(app, pid);
    }

    static List<String> texts(Activity a) { return ShellTest.texts(WordsTest.root(a), new ArrayList<>()); }

    /**
     * Tapping a label climbs to the nearest clickable ancestor, so a tap on the text inside a card
     * or tab clicks the card or tab.
     */
    static void tapUp(Activity a, String text) {
        View v = ShellTest.find(WordsTest.root(a), text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    /**
     * Matching is on the exact simple class name, so a subclass with another name is not gathered.
     * The walk is depth first, parents before children.
     */
    static void collect(View v, List<View> out, String kind) {
        if (v.getClass().getSimpleName().equals(kind)) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out, kind);
    }

    /** Picks options until the score has risen by n; wrong picks on the way only fade. */
    static void answerRight(Activity a, int n) {
        // For each target score k from 1 to n, enabled option buttons are tried in tree order,
        // skipping the replay button, until a view shows the text k. For n = 8 the loop stops once
        // "8" is on screen.
        for (int k = 1; k <= n; k++) {
            List<View> options = new ArrayList<>();
            collect(WordsTest.root(a), options, "Button");
            for (View b : options) {
                if (((Button) b).getText().toString().equals("Hear it again") || !b.isEnabled()) continue;
                b.performClick();
                // The score label reading k is the only sign that the last pick was right. A miss
                // leaves the label unchanged, and the next button is tried.
                if (ShellTest.find(WordsTest.root(a), String.valueOf(k)) != null) break;
            }
        }
        assertTrue(ShellTest.find(WordsTest.root(a), String.valueOf(n)) != null);
    }

    /**
     * 61 seconds is one more than the "60s" round, so the round's end runs inside this idle.
     */
    static void timeUp() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); }

    @Test
    public void practiceTabStartsBothGames() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        tapUp(home, "Practice");
        // getNextStartedActivity takes the started intent off the queue, so each check sees only
        // the activity started by the tap just before it.
        assertEquals(PracticeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        PracticeActivity p = Robolectric.buildActivity(PracticeActivity.class).setup().get();
        tapUp(p, "Listening Dash");
        assertEquals(ListenDashActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        tapUp(p, "Shadow");
        assertEquals(ShadowActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listeningDashBooksTheRoundAndPlaysAgain() {
        // The controller is kept because "Play again" rebuilds the screen, and c.get() then
        // returns the new instance.
        ActivityController<ListenDashActivity> c = Robolectric.buildActivity(ListenDashActivity.class).setup();
        ListenDashActivity a = c.get();
        answerRight(a, 8);
        timeUp();
        assertTrue(texts(a).containsAll(Arrays.asList("Dash done.", "8 correct", "New best!", "Best: 8",
                "+13 XP   +" + GemsStore.earnAmount(2) + " moonies")));
        assertEquals(13, Store.xp(a, pid));
        assertEquals(GemsStore.earnAmount(2), GemsStore.getBalance(a, pid));
        // The first booked round brings up a badge dialog.
        assertEquals("New badge!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        WordsTest.click(a, "Play again");
        assertFalse(a.isFinishing());
        // After "Play again" the controller holds a different activity that is not finishing, so
        // the round restarted in place rather than closing the screen.
        ListenDashActivity again = c.get();
        assertNotSame(a, again);
        assertTrue(texts(again).containsAll(Arrays.asList("60s", "0", "Hear it again")));
        timeUp();
        assertTrue(texts(again).contains("0 correct"));
        WordsTest.click(again, "Arcade");
        assertTrue(again.isFinishing());
    }

    @Test
    public void listeningDashScoreSetsXpAndStarsAndFeedsTheXpQuestOnce() {
        // The date is written in the same yyyy-MM-dd form as the quest store's "reset" key, so
        // today's quests count as already set, with slot 0 pinned to the XP quest at 0.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        app.getSharedPreferences("lornebex_quests_" + pid, Context.MODE_PRIVATE).edit()
                .putString("reset", today).putString("q0", QuestStore.Q_XP).putInt("p0", 0).commit();
        ListenDashActivity a = Robolectric.buildActivity(ListenDashActivity.class).setup().get();
        timeUp();
        assertEquals(5, Store.xp(a, pid)); // nothing right: 5 XP, one star
        assertEquals(GemsStore.earnAmount(1), GemsStore.getBalance(a, pid));
        a = Robolectric.buildActivity(ListenDashActivity.class).setup().get();
        answerRight(a, 15);
        timeUp();
        assertEquals(5 + 15, Store.xp(a, pid)); // XP stops at 5 + 10; 15 right gives three stars
        assertEquals(GemsStore.earnAmount(1) + GemsStore.earnAmount(3), GemsStore.getBalance(a, pid));
        // 20 is the 5 XP of the first round plus the 15 of the second. Each round adds its XP to
        // the quest once.
        assertEquals(20, QuestStore.progress(a, pid, 0));

        // With no active profile the screen refuses to run: it finishes and shows a toast.
        Store.setActive(app, null);
        a = Robolectric.buildActivity(ListenDashActivity.class).setup().get();
        assertTrue(a.isFinishing());
        assertEquals("Pick a profile first.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shadowRecordsComparesAndBooksTheRound() throws Exception {
        // Granting the permission lets "My turn" record instead of asking for access.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowActivity a = Robolectric.buildActivity(ShadowActivity.class).setup().get();
        // takeFile is private, so it is read through reflection to get the path each take is
        // written to. The test fills that file and gives it a fake duration.
        Field take = ShadowActivity.class.getDeclaredField("takeFile");
        take.setAccessible(true);
        for (int i = 0; i < 6; i++) {
            WordsTest.click(a, "My turn");
            // In the first of six rounds two takes are made: a 250 ms take that is turned away as
            // too short, then a 1500 ms take. Every later round makes one 1500 ms take.
            for (String ms : i == 0 ? new String[]{"250", "1500"} : new String[]{"1500"}) {
                File f = (File) take.get(a);
                try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[4096]); }
                // The shadow retriever answers the duration query for this path, so the screen
                // judges the take by ms.
                ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, ms);
                List<View> ring = new ArrayList<>();
                collect(WordsTest.root(a), ring, "MicRingView");
                // A click on the mic ring is how the test ends each take.
                ring.get(0).performClick();
            }
            if (i == 0) assertEquals("That take was too short. Try again.", ShadowToast.getTextOfLatestToast());
            assertTrue(texts(a).containsAll(Arrays.asList("The voice", "You", "Got it")));
            WordsTest.click(a, "Got it");
        }
        assertTrue(texts(a).containsAll(Arrays.asList("Shadow done.", "6 of 6 Got it",
                "+11 XP   +" + GemsStore.earnAmount(3) + " moonies")));
        assertEquals(11, Store.xp(a, pid));
        assertEquals(GemsStore.earnAmount(3), GemsStore.getBalance(a, pid));
        assertEquals(6, EngagementStore.gameBest(a, pid, "shadow"));
    }
}
