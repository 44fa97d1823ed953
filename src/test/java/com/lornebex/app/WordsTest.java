/*
 * Exercises the Words screen, its slow, voice and Translate chips, and the translator, badges,
 * stories and memory bank. Before each test a fresh active profile, Ada, is created, and
 * WordSpeaker's static state is emptied by reflection. Helpers find views by content description,
 * class or clickable text. assertPlayed proves playback from two things: the cache copy
 * WordSpeaker writes, and the shadow SoundPool's record of played paths.
 */
package com.lornebex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Words, hearing, slow, voice and Translate; badges, stories, memory bank. */
@RunWith(RobolectricTestRunner.class)
public class WordsTest {

    /**
     * Both are set in profile() before every test; pid is the active profile's id.
     */
    Context app;
    String pid;

    @Before
    public void profile() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pid = Store.addProfile(app, "Ada", "#7C3AED").optString("id");
        Store.setActive(app, pid);
        // WordSpeaker keeps its SoundPool and the first Context for the process; each test has a new app.
        for (String name : new String[]{"cache", "byId", "loaded", "pendingPlays", "pendingFailure", "pool", "appCtx"}) {
            Field f = WordSpeaker.class.getDeclaredField(name);
            f.setAccessible(true);
            Object o = f.get(null);
            if (o instanceof Map) ((Map<?, ?>) o).clear();
            else if (o instanceof Collection) ((Collection<?>) o).clear();
            else f.set(null, null);
        }
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static View byDesc(View v, String desc) {
        // String.valueOf turns a missing description into the text null, so views without one
        // never match a real description.
        if (desc.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = byDesc(((ViewGroup) v).getChildAt(i), desc);
                if (f != null) return f;
            }
        return null;
    }

    static <T extends View> T byClass(View v, Class<T> c) {
        // Returns the first match in pre-order, so on these screens it finds the first ListView or
        // EditText laid out.
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = byClass(((ViewGroup) v).getChildAt(i), c);
                if (f != null) return f;
            }
        return null;
    }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** Taps the clickable view that shows this text. */
    static void click(Activity a, String text) { assertTrue(text, tap(root(a), text)); idle(); }

    static boolean tap(View v, String text) {
        // Only clickable TextViews match; || true stops the search at the first match whether or
        // not a listener handled the click.
        if (v instanceof TextView && v.isClickable() && text.contentEquals(((TextView) v).getText())) return v.performClick() || true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (tap(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * Builds each row with no recycled view and takes its first text as the headword.
     */
    static List<String> headwords(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(ShellTest.texts(list.getAdapter().getView(i, null, list), new ArrayList<>()).get(0));
        return out;
    }

    /**
     * Uses the position as both position and row id.
     */
    static void tapRow(ListView list, int i) {
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle();
    }

    /** WordSpeaker loaded this asset (by its cache copy) and played it once the load reported back. */
    static void assertPlayed(Context c, String asset) throws Exception {
        // The cache copy is named ws_ plus the hex of the asset path's String.hashCode(), so each
        // voice path gets its own file.
        File copy = new File(c.getCacheDir(), "ws_" + Integer.toHexString(asset.hashCode()) + ".mp3");
        assertTrue(asset + " loaded", copy.isFile());
        Field f = WordSpeaker.class.getDeclaredField("pool");
        f.setAccessible(true);
        SoundPool pool = (SoundPool) f.get(null);
        // Reports the load as finished, which is the point at which WordSpeaker's load listener
        // can play the clip.
        shadowOf(pool).notifyPathLoaded(copy.getPath(), true);
        assertTrue(asset + " played", shadowOf(pool).wasPathPlayed(copy.getPath()));
    }

    @Test
    public void wordsTabListsFiltersAndSearches() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((View) ShellTest.find(root(home), "Words").getParent()).performClick();
        assertEquals(WordsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        WordsActivity a = Robolectric.buildActivity(WordsActivity.class).setup().get();
        ListView list = byClass(root(a), ListView.class);
        EditText search = byClass(root(a), EditText.class);
        // The hint counts words and phrases apart.
        assertEquals("Search 42 words · 17 phrases", search.getHint().toString());
        // The default letter filter shows only words, not phrases.
        assertEquals(Arrays.asList("brol", "bibi", "bulo"), headwords(list)); // first letter, words only
        click(a, "L");
        assertEquals(Arrays.asList("lumi"), headwords(list));
        // Under the letter L there are no phrases, so the list empties and the empty message
        // shows.
        byDesc(root(a), "PHRASES").performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, ShellTest.find(root(a), "Nothing matches.").getVisibility());

        search.setText("NIGHT");
        // Typing hides the filter row, the grandparent of the ALL chip.
        assertEquals(View.GONE, ((View) ShellTest.find(root(a), "ALL").getParent().getParent()).getVisibility());
        // Results only update once the looper's clock moves 300 ms; NIGHT matches good night, so
        // case is ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(Arrays.asList("kela nuvo", "kela nuvo lumi", "kela nuvo teska"), headwords(list));
        assertTrue(ShellTest.texts(list.getAdapter().getView(0, null, list), new ArrayList<>()).contains("good night · Bedtime"));
        byDesc(root(a), "WORDS").performClick();
        // The WORDS chip narrows the same search to single words.
        assertEquals(Arrays.asList("nuvo"), headwords(list));
    }

    @Test
    public void tapPlaysTheClipAndRecordsThePlay() throws Exception {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Seeds today's quest slot 0 as a word-play quest at 0 progress, dated today in
        // yyyy-MM-dd, so plays below count toward it.
        app.getSharedPreferences("lornebex_quests_" + pid, Context.MODE_PRIVATE).edit()
                .putString("reset", today).putString("q0", QuestStore.Q_WORDS).putInt("p0", 0).commit();
        WordsActivity a = Robolectric.buildActivity(WordsActivity.class).setup().get();
        ListView list = byClass(root(a), ListView.class);
        click(a, "ALL");
        tapRow(list, 0);
        assertPlayed(a, "audio/w/po.mp3");
        tapRow(list, 0);
        tapRow(list, 1);
        // Replaying row 0 does not count again: two distinct words, so 2.
        assertEquals(2, QuestStore.progress(a, pid, 0)); // distinct words today
        for (int i = 2; i < 9; i++) tapRow(list, i);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Rows 2 to 8 bring nine distinct words and no dialog; the tenth row opens the Word
        // Explorer dialog and completes the quest.
        tapRow(list, 9);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertTrue(ShellTest.texts(d.getWindow().getDecorView(), new ArrayList<>()).contains("Word Explorer"));
        assertTrue(QuestStore.isDone(a, pid, 0));
        // The memory bank stores per profile JSON text that now names po.
        assertTrue(app.getSharedPreferences("lornebex_memory", 0).getString(pid, "").contains("\"po\""));
    }

    @Test
    public void slowChipTogglesSlowAudio() {
        WordsActivity a = Robolectric.buildActivity(WordsActivity.class).setup().get();
        byDesc(root(a), "SLOW").performClick();
        assertTrue(WordSpeaker.slowEnabled(a));
        assertEquals("Slow audio on", ShadowToast.getTextOfLatestToast());
        byDesc(root(a), "SLOW").performClick();
        assertFalse(WordSpeaker.slowEnabled(a));
    }

    @Test
    public void voiceChipChangesTheClipPlayed() throws Exception {
        WordsActivity a = Robolectric.buildActivity(WordsActivity.class).setup().get();
        // Voices cycle Bouquet, Young Bouquet, Jesting Scarf, then back to bouquet; a toast names
        // each one.
        byDesc(root(a), "Voice: Bouquet").performClick();
        assertEquals("Voice: Young Bouquet", ShadowToast.getTextOfLatestToast());
        tapRow(byClass(root(a), ListView.class), 0);
        // With the young voice, row 0 plays its copy under voices/young/.
        assertPlayed(a, "voices/young/audio/w/brol.mp3");
        byDesc(root(a), "Voice: Young Bouquet").performClick();
        assertEquals("Voice: Jesting Scarf", ShadowToast.getTextOfLatestToast());
        byDesc(root(a), "Voice: Jesting Scarf").performClick();
        assertEquals("bouquet", VoiceStore.voiceFor(a, pid));
    }

    @Test
    public void translateChipOpensTranslatorThatTurnsWordsBothWays() throws Exception {
        WordsActivity w = Robolectric.buildActivity(WordsActivity.class).setup().get();
        byDesc(root(w), "Translate").performClick();
        Intent in = shadowOf(w).getNextStartedActivity();
        assertEquals(TranslateActivity.class.getName(), in.getComponent().getClassName());

        // The chip's Intent is passed in so the translator starts exactly as launched.
        TranslateActivity a = Robolectric.buildActivity(TranslateActivity.class, in).setup().get();
        EditText box = byClass(root(a), EditText.class);
        box.setText("Hello");
        // Hello turns into po and plays po's clip.
        click(a, "Translate");
        assertTrue(ShellTest.texts(root(a), new ArrayList<>()).contains("po"));
        assertPlayed(a, "audio/w/po.mp3");
        // Tapping the direction button switches it, so lumi now turns into moon.
        click(a, "English → Selune");
        box.setText("lumi");
        click(a, "Translate");
        assertTrue(ShellTest.texts(root(a), new ArrayList<>()).contains("moon"));
        assertPlayed(a, "audio/w/lumi.mp3");
        box.setText("zzz");
        click(a, "Translate");
        assertEquals(View.VISIBLE, ShellTest.find(root(a), "No translation yet.").getVisibility());
        // An unknown word shows the empty message and hides Hear it.
        assertEquals(View.GONE, ShellTest.find(root(a), "Hear it").getVisibility());
    }

    @Test
    public void voiceResolvesPerProfileOnlyToShippedClipsAndOnlyOnce() {
        String word = "audio/w/po.mp3", phrase = "audio/w/po_mae.mp3";
        // The default voice leaves a path unchanged.
        assertEquals(word, VoiceStore.resolve(app, word));
        VoiceStore.setVoice(app, pid, VoiceStore.nextVoice(VoiceStore.voiceFor(app, pid)));
        String young = VoiceStore.resolve(app, word);
        assertEquals("voices/young/" + word, young);
        // A path already under voices/young/ is not prefixed twice.
        assertEquals(young, VoiceStore.resolve(app, young));
        assertEquals(phrase, VoiceStore.resolve(app, phrase)); // no young copy ships
        // Profiles with no stored voice get bouquet.
        assertEquals("bouquet", VoiceStore.voiceFor(app, "someone-else"));
        // nextVoice wraps jesting round to bouquet and maps an unknown name to bouquet.
        assertEquals("bouquet", VoiceStore.nextVoice("jesting"));
        assertEquals("bouquet", VoiceStore.nextVoice("whisper"));
    }

    @Test
    public void translatorTakesKnownPhrasesWholeAndKeepsUnknownWords() {
        Translator t = Translator.get(app);
        // true means English to Selune: known phrases are matched whole, ignoring case and
        // punctuation, and an unknown word is kept among translated ones.
        assertEquals("kela oreli", t.translate("Good morning!", true));
        assertEquals("tu mangu siru", t.translate("you eat cheese", true));
        assertEquals("vesa robot", t.translate("thank you robot", true));
        assertEquals("I eat bread", t.translate("Mi mangu pana", false));
        // A lone unknown word, or empty text, gives null.
        assertNull(t.translate("robot", true));
        assertNull(t.translate("", false));
        // The clip path comes from the text lower-cased, its space turned into an underscore and
        // its punctuation dropped.
        assertEquals("audio/w/kela_nuvo.mp3", t.audioPathFor("Kela nuvo!"));
    }

    @Test
    public void badgesAreEarnedAtTheirThresholdsOnceEach() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(BadgeStore.checkMilestones(a, null).isEmpty());
        BadgeStore.recordWordPlay(a, null, "po", false); // no profile: nothing to keep
        // Six plays of one phrase count once, so with three more distinct phrases no badge is
        // earned yet.
        for (int i = 0; i < 6; i++) BadgeStore.recordWordPlay(a, pid, "po mae", true);
        for (String p : new String[]{"po sini", "po hevra", "kela oreli"}) BadgeStore.recordWordPlay(a, pid, p, true);
        assertTrue(BadgeStore.checkMilestones(a, pid).isEmpty());
        BadgeStore.recordWordPlay(a, pid, "Kela Nuvo", true);
        BadgeStore.recordGamePlayed(a, pid, "listendash");
        Store.markDone(a, pid, "u1_l1");
        // A fifth phrase, a game and a finished lesson earn three badges at once, in this order.
        assertEquals(Arrays.asList("first_steps", "phrasebook", "arcade_rookie"), BadgeStore.checkMilestones(a, pid));
        BadgeStore.recordGamePlayed(a, pid, "listendash");
        // A badge is reported only once: replaying the same game gives nothing, and a second
        // distinct game earns game_master.
        assertTrue(BadgeStore.checkMilestones(a, pid).isEmpty());
        BadgeStore.recordGamePlayed(a, pid, "shadow");
        assertEquals(Arrays.asList("game_master"), BadgeStore.checkMilestones(a, pid));
        BadgeStore.announce(a, new ArrayList<>());
        // Announcing an empty list shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void storiesLoadWhateverTheDigitsOfTheLocale() {
        Locale was = Locale.getDefault();
        // A Persian default locale formats numbers with non-ASCII digits; finally restores the old
        // locale so later tests are unaffected.
        Locale.setDefault(new Locale("fa"));
        try {
            List<Stories.Story> all = Stories.loadAll(app);
            assertEquals(2, all.size());
            Stories.Story s = all.get(0);
            assertEquals("Kela nuvo", s.title);
            assertEquals("Po mae, po pao!", s.lines.get(0).s);
            assertEquals("bread", s.questions.get(0).options.get(s.questions.get(0).answer));
            assertTrue(Curriculum.audioExists(app, s.lines.get(0).audio));
        } finally {
            Locale.setDefault(was);
        }
    }

    @Test
    public void memoryBankSeedsFinishedLessonsAndReschedulesRecalls() {
        Store.markDone(app, pid, "u1_l1");
        MemoryStore.seedIfNeeded(app, pid);
        // Seeding twice must not add entries twice.
        MemoryStore.seedIfNeeded(app, pid);
        assertEquals(4, MemoryStore.knownCount(app, pid)); // po, vesa, lumi, po mae
        List<MemoryStore.Entry> due = MemoryStore.dueList(app, pid, 10);
        // Of the seeded entries only one is due among the first 10.
        assertEquals(1, due.size());
        MemoryStore.record(app, pid, due.get(0).key, due.get(0).phrase, MemoryStore.OUT_SUCCESS);
        // A success pushes that recall later, leaving none due.
        assertEquals(0, MemoryStore.dueCount(app, pid));
        MemoryStore.record(app, pid, "teska", false, MemoryStore.OUT_LAPSE);
        // A lapse on a word that was never seeded still creates an entry, with 1 lapse.
        assertEquals(1, MemoryStore.weakest(app, pid, 1).get(0).lapses);
    }
}
