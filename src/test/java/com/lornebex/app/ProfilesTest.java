/*
 * Checks local profiles and the lesson rules through Store, GemsStore, ExerciseCard and RampStore,
 * using LessonsTest's helpers for contexts, profiles, taps and dates. Several tests write a
 * profile's SharedPreferences directly through prof(), putting timestamps and days in the past
 * instead of waiting. They then check how the stores read those values back.
 */
package com.lornebex.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.lornebex.app.LessonsTest.ctx;
import static com.lornebex.app.LessonsTest.day;
import static com.lornebex.app.LessonsTest.profile;
import static com.lornebex.app.LessonsTest.tap;
import static com.lornebex.app.LessonsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Profiles, then the rules the lessons rest on: grading, hearts, XP, streak, the ramp offer. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    /**
     * The per-profile preferences file named after its id; mode 0 is MODE_PRIVATE, and the tests
     * write hearts_ts, last_day and streak keys here.
     */
    static SharedPreferences prof(String pid) { return ctx().getSharedPreferences("lornebex_profile_" + pid, 0); }

    // ---- profiles ----

    @Test
    public void profilesAreListedAddedPickedAndRemoved() {
        String ben = profile("Ben");
        String mia = profile("Mia");
        // Ben and Mia exist before the screen is built, so it lists both, with Ben marked Active.
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertTrue(texts(p).containsAll(Arrays.asList("Ben", "Mia", "Active")));
        LessonsTest.first(LessonsTest.root(p), EditText.class).setText("Lea");
        tap(p, "Add profile");
        // Adding a profile makes it the active one, so the active id is Lea's.
        String lea = Store.activeId(ctx());
        assertEquals("the new profile is active", "Lea", Store.profileById(ctx(), lea).optString("name"));
        tap(p, "Remove"); // the last row: Lea, the active one
        assertEquals(2, Store.profiles(ctx()).size());
        // With Lea gone, the active slot falls to Ben, the first remaining profile.
        assertEquals("another profile takes its place", ben, Store.activeId(ctx()));
        assertFalse(texts(p).contains("Lea"));
        tap(p, "Mia");
        assertEquals(mia, Store.activeId(ctx()));
        // Picking a profile row both activates it and finishes the screen.
        assertTrue(p.isFinishing());
    }

    // ---- grading (ExerciseCard) ----

    static Curriculum.Exercise ex(String type, String answer, String... words) {
        // Builds one exercise that fits every mode: answerIndex 1 makes the second word the
        // multiple-choice answer, and each word is paired with its uppercase form, so a matching
        // card has targets such as po and PO.
        Curriculum.Exercise e = new Curriculum.Exercise();
        e.type = type;
        e.answer = answer;
        e.answerIndex = 1;
        e.wordBank = Arrays.asList(words);
        e.choices = Arrays.asList(words);
        for (String w : words) e.pairs.add(new String[]{w, w.toUpperCase()});
        return e;
    }

    @Test
    public void exerciseCardGradesEachMode() {
        // CHECK sits beside the card's host inside one page, so a single tap() search over the
        // window finds both chips and the button.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout page = new LinearLayout(a), host = new LinearLayout(a);
        page.setOrientation(LinearLayout.VERTICAL);
        Button check = new Button(a);
        check.setText("CHECK");
        page.addView(host);
        page.addView(check);
        a.setContentView(page);
        List<String> got = new ArrayList<>();
        // Each graded attempt appends ok:answer, so got records verdicts in the order they were
        // given.
        ExerciseCard.Listener l = (ok, answer) -> got.add(ok + ":" + answer);

        Curriculum.Exercise tr = ex("selune_to_en", "hello mother", "hello", "mother", "moon");
        ExerciseCard.render(a, tr, host, check, new Handler(), l);
        // Chips tapped in the wrong order, mother then hello, give the first false entry.
        tap(a, "mother"); tap(a, "hello"); tap(a, "CHECK");
        ExerciseCard.render(a, tr, host, check, new Handler(), l);
        // Tapping moon twice takes that chip back out, leaving hello mother, which grades true.
        tap(a, "hello"); tap(a, "moon"); tap(a, "moon"); tap(a, "mother"); tap(a, "CHECK"); // a chip tapped goes back
        Curriculum.Exercise mc = ex("multiple_choice", null, "po", "vesa", "lumi");
        ExerciseCard.render(a, mc, host, check, new Handler(), l);
        // CHECK with no choice picked grades false; tapping vesa, at index 1, then grades true.
        tap(a, "CHECK");
        tap(a, "vesa"); tap(a, "CHECK");
        ExerciseCard.render(a, ex("cloze", "po", "po"), host, check, new Handler(), l);
        tap(a, "po"); tap(a, "CHECK");
        // Five verdicts from four renders: translate twice, multiple choice twice, cloze once.
        assertEquals(Arrays.asList("false:hello mother", "true:hello mother", "false:vesa", "true:vesa", "false:"), got);

        got.clear();
        ExerciseCard.render(a, ex("matching", null, "po", "lumi"), host, check, new Handler(), l);
        // Matching has no CHECK step, so the button is hidden and grading comes from the pairs
        // alone.
        assertEquals(View.GONE, check.getVisibility());
        tap(a, "po"); tap(a, "LUMI"); LessonsTest.idle(500);
        tap(a, "po"); tap(a, "PO"); tap(a, "lumi"); tap(a, "LUMI");
        // Even with every pair matched, nothing is reported right away; the single true verdict,
        // with a null answer, arrives only after the looper idles another 600 ms.
        assertTrue(got.isEmpty());
        LessonsTest.idle(600);
        assertEquals(Arrays.asList("true:null"), got);
    }

    // ---- hearts ----

    @Test
    public void heartsNeverGoBelowZeroAndComeBackEvery30Minutes() {
        String pid = profile("Mia");
        assertEquals(Store.MAX_HEARTS, Store.hearts(ctx(), pid));
        // Loses MAX_HEARTS + 1 hearts, one more than a full set, to show the count stops at zero.
        for (int i = 0; i <= Store.MAX_HEARTS; i++) Store.loseHeart(ctx(), pid);
        assertEquals(0, Store.hearts(ctx(), pid));
        // 75 minutes ago at 30 minutes a heart gives 2 hearts back.
        prof(pid).edit().putLong("hearts_ts", System.currentTimeMillis() - 75 * 60000L).apply();
        assertEquals(2, Store.hearts(ctx(), pid));
        // The next heart is due at 90 minutes, 15 minutes away; the lower bound leaves room for
        // time spent in the test.
        long left = Store.nextHeartMs(ctx(), pid);
        assertTrue(left > 14 * 60000L && left <= 15 * 60000L);
        GemsStore.grantHeartCap(ctx(), pid);
        // Granting a heart cap lifts the maximum by one.
        assertEquals(Store.MAX_HEARTS + 1, Store.heartCap(ctx(), pid));
    }

    // ---- completeLesson and the streak ----

    @Test
    public void completeLessonAwardsXpAndMarksTheLessonDone() {
        String pid = profile("Mia");
        int[] r = Store.completeLesson(ctx(), pid, "u2_l1", 12, 3);
        // r[0] is the XP awarded, 12 + 3 = 15; the second lesson adds 12 + 0, totalling 27, and
        // the weekly total matches.
        assertEquals(15, r[0]);
        Store.completeLesson(ctx(), pid, "u2_l2", 12, 0);
        assertEquals(27, Store.xp(ctx(), pid));
        assertEquals(27, LeaderboardStore.weeklyXp(ctx(), pid));
        assertTrue(Store.isDone(ctx(), pid, "u2_l1") && Store.isDone(ctx(), pid, "u2_l2"));
        assertFalse(Store.isDone(ctx(), pid, "u1_l1"));
        assertEquals(2, Store.lessonsDone(ctx(), pid));
    }

    @Test
    public void theStreakGrowsDailyAndDropsAfterAMissedDayUnlessFrozen() {
        String pid = profile("Mia");
        // A first lesson completion starts the streak at 1.
        assertEquals(1, Store.completeLesson(ctx(), pid, "u1_l1", 10, 0)[1]);
        // Sets last_day to yesterday with a streak of 4: it still shows 4 until today's lesson
        // lifts it to 5, and a second lesson the same day keeps 5.
        prof(pid).edit().putString("last_day", day(-1)).putInt("streak", 4).apply();
        assertEquals(4, Store.streak(ctx(), pid));
        assertEquals(5, Store.completeLesson(ctx(), pid, "u1_l2", 10, 0)[1]);
        assertEquals(5, Store.completeLesson(ctx(), pid, "u1_l3", 10, 0)[1]);

        prof(pid).edit().putString("last_day", day(-3)).apply();
        // Three days back breaks the streak to 0; a freeze reports it applied and restores 5, and
        // today's lesson then makes 6.
        assertEquals("a missed day breaks it", 0, Store.streak(ctx(), pid));
        GemsStore.addFreeze(ctx(), pid);
        assertTrue(GemsStore.applyStreakFreezeIfNeeded(ctx(), pid));
        assertEquals(5, Store.streak(ctx(), pid));
        assertEquals(6, Store.completeLesson(ctx(), pid, "u2_l1", 10, 0)[1]);

        prof(pid).edit().putString("last_day", "2000-01-01").apply();
        assertEquals(0, Store.streak(ctx(), pid));
        // After a long gap the streak reads 0 and the next lesson restarts it at 1.
        assertEquals(1, Store.completeLesson(ctx(), pid, "u2_l2", 10, 0)[1]);
    }

    // ---- the comeback ramp offer ----

    @Test
    public void theRampIsOfferedAfterFourDaysAwayUntilItIsDone() {
        String pid = profile("Mia");
        SharedPreferences ramp = ctx().getSharedPreferences("lornebex_ramp", 0);
        // A null profile, or one with no last_seen stored, is never offered the ramp.
        assertFalse(RampStore.shouldOffer(ctx(), null));
        assertFalse("never seen", RampStore.shouldOffer(ctx(), pid));
        // One minute short of GAP_MS is not enough; exactly GAP_MS away is.
        ramp.edit().putLong("last_seen_" + pid, System.currentTimeMillis() - RampStore.GAP_MS + 60000).apply();
        assertFalse(RampStore.shouldOffer(ctx(), pid));
        ramp.edit().putLong("last_seen_" + pid, System.currentTimeMillis() - RampStore.GAP_MS).apply();
        assertTrue(RampStore.shouldOffer(ctx(), pid));
        RampStore.updateLastSeen(ctx(), pid);
        // Updating last_seen does not withdraw the offer; only markDoneToday does.
        assertTrue("still offered after coming back", RampStore.shouldOffer(ctx(), pid));
        RampStore.markDoneToday(ctx(), pid);
        assertFalse(RampStore.shouldOffer(ctx(), pid));
    }
}
