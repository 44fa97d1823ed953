/*
 * Drives the first-run and lesson screens end to end under Robolectric: Welcome, the Home path,
 * the guidebook, lessons, the finish screen, placement, the comeback ramp and the buddy art.
 * Screens are built with Robolectric from the intents the previous screen started, so each test
 * follows the app's own navigation, with next checking and popping each started intent. Views are
 * reached by their shown text. tap climbs to the ancestor with a click listener, clicks it, and
 * runs the main looper. answer works each exercise type through its real controls, and results are
 * checked in Store, QuestStore, GemsStore and Cards.
 */
package com.lornebex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Welcome, path, guidebook, lesson, finish screen, placement, comeback ramp, buddy. */
@RunWith(RobolectricTestRunner.class)
public class LessonsTest {

    static Context ctx() { return RuntimeEnvironment.getApplication(); }

    /**
     * Adds the profile and makes it active, so the screens built afterwards use it.
     */
    static String profile(String name) {
        String id = Store.addProfile(ctx(), name, "#F5C96B").optString("id");
        Store.setActive(ctx(), id);
        return id;
    }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** The shown view with exactly this text (the last one in tree order), or null. */
    static View find(View v, String text) {
        View found = null;
        // Buttons are TextViews too, so they match. contentEquals also compares styled text, and
        // hidden views never match.
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) found = v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                // A later match overwrites an earlier one, which is how the last match in tree
                // order is kept.
                if (f != null) found = f;
            }
        return found;
    }

    static void tap(Activity a, String text) {
        View v = find(root(a), text);
        assertNotNull("no \"" + text + "\" on screen", v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent(); // a row or tab holding the text
        v.performClick();
        // idle(0) runs tasks already posted to the main looper, so the screen has updated before
        // the next step looks at it.
        idle(0);
    }

    static List<String> texts(Activity a) { return ShellTest.texts(root(a), new ArrayList<>()); }

    @SuppressWarnings("unchecked")
    static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = first(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        return null;
    }

    /**
     * Moves the main looper clock forward by ms and runs whatever falls due.
     */
    static void idle(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static Intent next(Activity a, Class<?> expected) {
        Intent in = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing started", in);
        assertEquals(expected.getName(), in.getComponent().getClassName());
        return in;
    }

    /**
     * setup takes the activity through create, start and resume and makes it visible.
     */
    static <T extends Activity> T start(Class<T> cls, Intent in) {
        return Robolectric.buildActivity(cls, in).setup().get();
    }

    /** Answers the exercise on screen through its real views, rightly or wrongly. */
    static void answer(Activity a, Curriculum.Exercise ex, boolean right) {
        switch (ex.type) {
            case "multiple_choice": case "listening":
                // A wrong pick takes the next choice round the list: with 4 choices and answer
                // index 3, the wrong tap is index 0.
                tap(a, ex.choices.get(right ? ex.answerIndex : (ex.answerIndex + 1) % ex.choices.size()));
                tap(a, "CHECK");
                break;
            case "matching": // grades itself once every pair is matched
                for (String[] p : ex.pairs) { tap(a, p[0]); tap(a, p[1]); }
                // 600 ms of looper time lets the self-grading that follows the last pair take
                // place.
                idle(600);
                break;
            default: // translation: the tokens in order; nothing built is wrong
                // A wrong answer presses CHECK with no tokens placed.
                if (right) for (String w : ex.answer.split(" ")) tap(a, w);
                tap(a, "CHECK");
        }
    }

    /** The round node above a lesson's title on the Home path. */
    static View node(Activity home, String title) {
        // The title sits in a column, and the first FrameLayout in that column is the node.
        LinearLayout col = (LinearLayout) find(root(home), title).getParent();
        return first(col, FrameLayout.class);
    }

    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    // ---- welcome ----

    @Test
    public void welcomeStepsAndItsWaysOut() {
        // The controller is kept so its state can be saved into a Bundle.
        ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity w = c.get();
        tap(w, "Pick a profile");
        next(w, ProfileActivity.class);
        // Opening profiles leaves Welcome open for the way back.
        assertFalse(w.isFinishing());
        tap(w, "Get started");
        assertTrue(texts(w).contains("Find your level"));
        Bundle saved = new Bundle();
        c.saveInstanceState(saved);
        // Building a new Welcome from the saved Bundle keeps the second step.
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup(saved).get();
        assertTrue("a recreated screen keeps its step", texts(again).contains("Find your level"));
        // Back from the second step returns to the first.
        w.onBackPressed();
        assertTrue(texts(w).contains("Welcome to Lornebex"));
        tap(w, "Get started");
        tap(w, "Not sure? Start at the beginning");
        // "Not sure?" goes Home with CLEAR_TOP and finishes Welcome.
        assertTrue((next(w, HomeActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(w.isFinishing());
        // The rebuilt copy is still on the level step, where "Start test" opens placement and
        // finishes.
        tap(again, "Start test");
        next(again, PlacementActivity.class);
        assertTrue(again.isFinishing());
    }

    // ---- first use and the path ----

    @Test
    public void firstUseOpensWelcomeOnceAndThePathShowsProgress() {
        HomeActivity first = start(HomeActivity.class, null);
        next(first, WelcomeActivity.class);
        // The first Home opens Welcome and leaves an active profile behind.
        String pid = Store.activeId(ctx());
        assertNotNull(pid);
        HomeActivity back = start(HomeActivity.class, null); // Welcome's CLEAR_TOP re-creates Home
        assertNull("no loop back to Welcome", shadowOf(back).getNextStartedActivity());

        // With u1_l1 and u1_l2 done, "Good night" is the open lesson, so its node's parent starts
        // with the START ribbon.
        Store.markDone(ctx(), pid, "u1_l1");
        Store.completeLesson(ctx(), pid, "u1_l2", 10, 0);
        back.onResume(); // the path is rebuilt on resume
        View open = node(back, "Good night");
        assertTrue(((ViewGroup) open.getParent()).getChildAt(0) instanceof StartRibbonView);
        assertNull("a done lesson has no START", first((View) node(back, "Hello").getParent(), StartRibbonView.class));
        FlameRing ring = first(root(back), FlameRing.class);
        assertNotNull(ring);
        List<String> seen = texts(back);
        // "10" is the XP from u1_l2 and "5" is a full set of hearts.
        assertTrue(seen.contains("10") && seen.contains("5")); // XP and hearts
        // performClick returns false when no click listener runs, so the locked node has none.
        assertFalse("a locked lesson does not start", node(back, "Parents").performClick());
        open.performClick();
        assertEquals("u1_l3", next(back, LessonActivity.class).getStringExtra("lesson_id"));
        tap(back, "Guidebook"); // the last unit's
        assertEquals("u3", next(back, GuidebookActivity.class).getStringExtra("unit_id"));
    }

    // ---- guidebook ----

    @Test
    public void guidebookShowsTheUnitOrItsEmptyState() {
        GuidebookActivity g = start(GuidebookActivity.class,
                new Intent(ctx(), GuidebookActivity.class).putExtra("unit_id", "u2"));
        List<String> seen = texts(g);
        assertTrue(seen.contains("Hevra") && seen.contains("Family"));
        assertTrue(seen.contains("Mae is mother and pao is father."));
        tap(g, "Done");
        assertTrue(g.isFinishing());
        GuidebookActivity none = start(GuidebookActivity.class,
                new Intent(ctx(), GuidebookActivity.class).putExtra("unit_id", "u9"));
        assertTrue(texts(none).contains("No guidebook for this unit yet."));
        tap(none, "<");
        assertTrue(none.isFinishing());
    }

    // ---- the whole first lesson from the launcher, with profiles, the path and the finish screen ----

    @Test
    public void fromTheLauncherALessonRunsToLessonDoneAndBackHome() {
        HomeActivity home = start(HomeActivity.class, null);
        // Welcome is built from the very intent Home started.
        WelcomeActivity welcome = start(WelcomeActivity.class, next(home, WelcomeActivity.class));
        tap(welcome, "Pick a profile");
        ProfileActivity profiles = start(ProfileActivity.class, next(welcome, ProfileActivity.class));
        first(root(profiles), EditText.class).setText("Mia");
        tap(profiles, "Add profile");
        // Tapping the new profile row picks it and closes the profile screen.
        tap(profiles, "Mia");
        assertTrue(profiles.isFinishing());
        String pid = Store.activeId(ctx());
        assertEquals("Mia", Store.profileById(ctx(), pid).optString("name"));
        // Today's quests are pinned: XP in slot 0, lessons in slot 1, perfect in slot 2.
        ctx().getSharedPreferences("lornebex_quests_" + pid, 0).edit().putString("reset", day(0))
                .putString("q0", QuestStore.Q_XP).putString("q1", QuestStore.Q_LESSONS)
                .putString("q2", QuestStore.Q_PERFECT).apply();

        home = start(HomeActivity.class, null);
        node(home, "Hello").performClick();
        LessonActivity lesson = start(LessonActivity.class, next(home, LessonActivity.class));
        List<Curriculum.Exercise> exs = Curriculum.loadLesson(ctx(), "u1_l1").exercises;
        // A wrong first answer costs one heart, 5 to 4. "GOT IT" closes the feedback. The loop
        // below then answers every exercise in list order from the first.
        answer(lesson, exs.get(0), false);
        assertEquals(4, Store.hearts(ctx(), pid));
        tap(lesson, "GOT IT");
        for (Curriculum.Exercise ex : exs) {
            answer(lesson, ex, true);
            tap(lesson, "CONTINUE");
        }
        Intent done = next(lesson, CompleteActivity.class);
        assertTrue(lesson.isFinishing());
        assertEquals(10, done.getIntExtra("xp", 0));
        assertEquals(1, done.getIntExtra("streak", 0));
        assertEquals(GemsStore.earnAmount(1), done.getIntExtra("gems", 0));
        // The earlier miss makes the lesson not perfect, so the perfect quest in slot 2 stays at
        // 0.
        assertFalse(done.getBooleanExtra("perfect", true));
        assertEquals("Hello", done.getStringExtra("title"));
        assertEquals("u1_l1", done.getStringExtra("lesson_id"));
        assertEquals(1, QuestStore.progress(ctx(), pid, 1));
        // The XP quest gets the lesson's 10 XP and the lessons quest gets 1.
        assertEquals(10, QuestStore.progress(ctx(), pid, 0));
        assertEquals(0, QuestStore.progress(ctx(), pid, 2));

        CompleteActivity complete = start(CompleteActivity.class, done);
        assertTrue(texts(complete).contains("Lesson done."));
        assertTrue(texts(complete).contains("10"));
        tap(complete, "CONTINUE");
        home = start(HomeActivity.class, next(complete, HomeActivity.class));
        assertTrue(Store.isDone(ctx(), pid, "u1_l1"));
        assertEquals(10, Store.xp(ctx(), pid));
        // With "Hello" done, the next lesson, "Thank you", carries the START ribbon.
        assertTrue(((ViewGroup) node(home, "Thank you").getParent()).getChildAt(0) instanceof StartRibbonView);
    }

    @Test
    public void noHeartsNoLesson() {
        String pid = profile("Ben");
        // Losing MAX_HEARTS hearts leaves none, so the lesson shows only the out-of-hearts state
        // with no CHECK.
        for (int i = 0; i < Store.MAX_HEARTS; i++) Store.loseHeart(ctx(), pid);
        LessonActivity l = start(LessonActivity.class,
                new Intent(ctx(), LessonActivity.class).putExtra("lesson_id", "u1_l1"));
        assertTrue(texts(l).contains("Out of hearts"));
        assertNull(find(root(l), "CHECK"));
    }

    // ---- finish screen ----

    @Test
    public void finishScreenShowsTheLessonAndGrantsOnePack() {
        String pid = profile("Mia");
        // The finish screen reads everything it shows from these extras.
        Intent in = new Intent(ctx(), CompleteActivity.class).putExtra("xp", 12).putExtra("streak", 3)
                .putExtra("gems", 2).putExtra("perfect", true).putExtra("title", "Good night").putExtra("lesson_id", "u1_l3");
        ActivityController<CompleteActivity> c = Robolectric.buildActivity(CompleteActivity.class, in).setup();
        List<String> seen = texts(c.get());
        for (String s : new String[]{"Good night", "12", "3", "+2", "MOONIES", "PERFECT", "TOMORROW'S WORD", "po pao"})
            assertTrue(s, seen.contains(s));
        List<DataSource> played = new ArrayList<>();
        // Each data source handed to the player is recorded. The clip is reported as 500 ms long
        // with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { played.add(ds); return new ShadowMediaPlayer.MediaInfo(500, 0); });
        tap(c.get(), "po pao"); // tomorrow's word (u2_l1's) plays its clip
        assertFalse("the clip was handed to the player", played.isEmpty());
        // Showing the screen grants one card pack, and recreate shows that a rebuilt screen grants
        // no second one.
        assertEquals(1, Cards.packs(ctx(), pid));
        c.recreate();
        assertEquals("a re-created screen grants no second pack", 1, Cards.packs(ctx(), pid));
        assertTrue(texts(c.get()).contains("You earned a card pack"));
        tap(c.get(), "See my packs");
        next(c.get(), MoonBattleActivity.class);
        tap(c.get(), "CONTINUE");
        assertTrue((next(c.get(), HomeActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(c.get().isFinishing());
    }

    // ---- placement ----

    @Test
    public void placementMarksTheLessonsBeforeTheFirstMiss() {
        String pid = profile("Mia");
        PlacementActivity p = start(PlacementActivity.class, null);
        // Placement holds 15 exercises, and the last comes from u3_l2.
        assertEquals(15, p.exercises.size());
        List<String> unit1 = new ArrayList<>();
        // Every unit 1 exercise is recorded by key, so the loop can answer those right and miss
        // the rest.
        for (String id : Curriculum.loadUnits(ctx()).get(0).lessons)
            for (Curriculum.Exercise ex : Curriculum.loadLesson(ctx(), id).exercises) unit1.add(key(ex));
        assertTrue("ends in the last unit", Curriculum.loadLesson(ctx(), "u3_l2").exercises.stream()
                .anyMatch(ex -> key(ex).equals(key(p.exercises.get(14)))));
        // The loop runs until placement finishes, each time answering the exercise at p.idx.
        while (!p.isFinishing()) {
            Curriculum.Exercise ex = p.exercises.get(p.idx);
            answer(p, ex, unit1.contains(key(ex))); // knows unit 1 only
            tap(p, "CONTINUE");
        }
        // Hearts stay at 5, so placement misses cost none.
        assertEquals(5, Store.hearts(ctx(), pid));
        for (String id : new String[]{"u1_l1", "u1_l2", "u1_l3"}) assertTrue(id, Store.isDone(ctx(), pid, id));
        for (String id : new String[]{"u2_l1", "u2_l2", "u3_l1", "u3_l2"}) assertFalse(id, Store.isDone(ctx(), pid, id));
        assertTrue((next(p, HomeActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /**
     * Joins type, question, prompt, audio and the choices list, so a placement exercise can be
     * matched by content to the lesson exercise it came from.
     */
    static String key(Curriculum.Exercise ex) { return ex.type + ex.question + ex.prompt + ex.audio + ex.choices; }

    // ---- comeback ramp ----

    @Test
    public void aLearnerAwayLongEnoughIsOfferedTheRamp() {
        String pid = profile("Mia");
        // last_seen is set a minute further back than GAP_MS, so Home offers the ramp.
        long away = System.currentTimeMillis() - RampStore.GAP_MS - 60000;
        ctx().getSharedPreferences("lornebex_ramp", 0).edit().putLong("last_seen_" + pid, away).apply();
        HomeActivity home = start(HomeActivity.class, null);
        RampActivity ramp = start(RampActivity.class, next(home, RampActivity.class));
        // Opening the ramp stamps a newer last_seen.
        assertTrue(ctx().getSharedPreferences("lornebex_ramp", 0).getLong("last_seen_" + pid, 0) > away);
        List<Curriculum.Exercise> exs = Curriculum.loadLesson(ctx(), "u1_l1").exercises;
        // Two exercises from u1_l1, answered right, finish the ramp. It pays 10 XP and is not
        // offered again.
        for (int i = 0; i < 2; i++) {
            answer(ramp, exs.get(i), true);
            tap(ramp, "CONTINUE");
        }
        assertTrue(texts(ramp).contains("Welcome back."));
        assertEquals(10, Store.xp(ctx(), pid));
        assertFalse(RampStore.shouldOffer(ctx(), pid));
    }

    // ---- buddy ----

    @Test
    public void buddyWearsTheProfilesOutfit() {
        String pid = profile("Mia");
        GemsStore.setEquippedHat(ctx(), pid, GemsStore.HAT_CAP);
        GemsStore.setEquippedExtra(ctx(), pid, GemsStore.EXTRA_SHADES);
        // The stage stacks the base pose, then the equipped hat, then the equipped extra, in that
        // child order.
        FrameLayout stage = Buddy.buildStage(ctx(), pid, 190, R.drawable.star_proud);
        List<Integer> art = new ArrayList<>();
        for (int i = 0; i < stage.getChildCount(); i++)
            art.add(shadowOf(((ImageView) stage.getChildAt(i)).getDrawable()).getCreatedFromResId());
        assertEquals(List.of(R.drawable.star_proud, R.drawable.hat_cap, R.drawable.extra_shades), art);
        // With no profile id only the base pose is drawn.
        assertEquals(1, Buddy.buildStage(ctx(), null, 190, R.drawable.star_proud).getChildCount());
    }
}
