/*
 * Robolectric tests that drive the Moon Battle hub, the boss picker, the tutorial duel, boss duels
 * and the end screen. They tap real views found by their text, then check the Cards store and
 * FamilyDuelActivity's private state through reflection. setUp creates a fresh profile and makes
 * it active, so every store call and activity uses pid. Timed boss turns run only when the main
 * looper is advanced with idle(). Tests that change sides directly call the private render() so
 * the screen matches before tapping. boss(n) first grants enough cards for a deck, then opens a
 * boss duel with a fixed name and portrait.
 */
package com.lornebex.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lornebex.app.FamilyDuelActivity.FieldFriend;
import com.lornebex.app.FamilyDuelActivity.Side;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Hub, boss picker, tutorial, boss duel, end screen, and the duel's rules. */
@RunWith(RobolectricTestRunner.class)
public class DuelTest {

    private Context c;
    private String pid;

    @Before
    public void setUp() {
        c = RuntimeEnvironment.getApplication();
        // addProfile returns the profile as JSON, and its id is what every store call below is
        // keyed by.
        pid = Store.addProfile(c, "Mia", "#F5C96B").optString("id");
        Store.setActive(c, pid);
    }

    // ---- helpers: taps on the real views, and the table's state ----

    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Taps the view showing exactly this text, or its nearest tappable parent (a card's wrap). */
    private static void tap(View root, String text) {
        // Finds a view by exact text; the text is the assertion message, so a failure names the
        // missing label.
        View v = ShellTest.find(root, text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // Clicks the first view, going up from the match, that has a click listener.
        v.performClick();
    }

    /**
     * The decor view of the latest AlertDialog, for tapping choices inside dialogs.
     */
    private static View dialogView() { return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(); }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses; the field is
     * made accessible before reading.
     */
    private static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Calls the private render reflectively to redraw after a test changes the sides directly.
     */
    private static void render(FamilyDuelActivity a) throws Exception {
        Method m = FamilyDuelActivity.class.getDeclaredMethod("render");
        m.setAccessible(true);
        m.invoke(a);
    }

    /**
     * The activity's logLine as text, or "null" when it is unset.
     */
    private String status(FamilyDuelActivity a) throws Exception { return String.valueOf(get(a, "logLine")); }

    /**
     * Puts a friend on a side's field with a chosen arrival turn; the tests' own notes mark turn-0
     * friends as ready to attack.
     */
    private FieldFriend onField(Side s, String id, int arrivedTurn) {
        FieldFriend f = new FieldFriend();
        f.card = Cards.byId(c, id);
        f.arrivedTurn = arrivedTurn;
        s.field.add(f);
        return f;
    }

    /**
     * Grants three copies of every common card, which the hub test then sees as a 40-card deck.
     */
    private void ownEnoughForADeck() {
        for (Cards.Card k : Cards.all(c)) if ("common".equals(k.rarity)) for (int i = 0; i < 3; i++) Cards.grantCopy(c, pid, k.id);
    }

    /**
     * The boss duel reads its boss number, name and portrait asset from these extras.
     */
    private FamilyDuelActivity boss(int n) {
        ownEnoughForADeck();
        return Robolectric.buildActivity(FamilyDuelActivity.class, new Intent(c, FamilyDuelActivity.class)
                .putExtra("boss", n).putExtra("bossName", "Mire Toad").putExtra("bossAsset", "boss_03.png")).setup().get();
    }

    // ---- the jobs ----

    @Test
    public void hubOpensAPackBuildsTheDeckAndLeadsToTheDuels() {
        // The controller is kept so the hub can be paused and resumed later in the test.
        ActivityController<MoonBattleActivity> ctl = Robolectric.buildActivity(MoonBattleActivity.class).setup();
        MoonBattleActivity hub = ctl.get();
        View root = hub.getWindow().getDecorView();
        assertNotNull(ShellTest.find(root, "You have 3 packs to open."));
        tap(root, "Open a pack");
        // Opening one pack takes 3 packs down to 2 and gives 7 cards.
        assertEquals(2, Cards.packs(c, pid));
        assertEquals(7, Cards.totalOwned(c, pid));
        assertNotNull(ShellTest.find(root, "New in your collection:"));
        assertNotNull(ShellTest.find(root, "COLLECTION \u00b7 7 CARDS, " + Cards.distinctOwned(c, pid) + " DIFFERENT"));
        // One pack's cards do not yet make a saved deck.
        assertEquals(0, Cards.deck(c, pid).size());

        ownEnoughForADeck();
        // Pausing and resuming makes the hub re-read the deck after the grants.
        ctl.pause().resume();
        assertTrue(DuelSync.savedDeckReady(c, pid));
        assertNotNull(ShellTest.find(root, "Your deck: 40 cards, built from your best. Ready to duel."));
        tap(root, "First Duel with Star");
        // getNextStartedActivity returns the intents the activity started, in order.
        Intent tut = shadowOf(hub).getNextStartedActivity();
        assertEquals(FamilyDuelActivity.class.getName(), tut.getComponent().getClassName());
        assertTrue(tut.getBooleanExtra("tutorial", false));
        tap(root, "Boss duels");
        assertEquals(DuelPickActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bossPickerShowsTwentyBossesWithWinsAndStartsTheDuel() {
        // One recorded win on boss 3 is what shows as "Beaten 1 time".
        Cards.recordBossWin(c, pid, 3);
        DuelPickActivity pick = Robolectric.buildActivity(DuelPickActivity.class).setup().get();
        View root = pick.getWindow().getDecorView();
        assertNotNull(ShellTest.find(root, "BOSS 20 OF 20"));
        assertNotNull(ShellTest.find(root, "Beaten 1 time"));
        tap(root, "Mire Toad");
        Intent go = shadowOf(pick).getNextStartedActivity();
        assertEquals(3, go.getIntExtra("boss", 0));
        assertEquals("Mire Toad", go.getStringExtra("bossName"));
        // Builds a bare boss card around the chosen asset so its portrait bitmap can be loaded and
        // checked as non-null.
        assertNotNull(CardUi.artBitmap(c, portrait(go.getStringExtra("bossAsset"))));
    }

    private static Cards.Card portrait(String asset) {
        Cards.Card k = new Cards.Card();
        k.artKind = "boss";
        k.artRef = asset;
        return k;
    }

    @Test
    public void tutorialRunsItsSevenBeatsToYouDidIt() throws Exception {
        FamilyDuelActivity t = Robolectric.buildActivity(FamilyDuelActivity.class,
                new Intent(c, FamilyDuelActivity.class).putExtra("tutorial", true)).setup().get();
        View root = t.getWindow().getDecorView();
        // A card is tapped twice to play it; the comments beside the taps mark the tutorial's
        // beats.
        tap(root, "NEXT");
        tap(root, "Comet Pup");
        tap(root, "Comet Pup");                       // beat 2: the pup is out
        tap(root, "END TURN");
        // Lets the opponent's timed turn run on the main looper.
        idle(3000);
        assertNotNull(ShellTest.find(root, "FRIENDS TRADE BLOWS"));
        tap(root, "Comet Pup");
        tap(root, "Moon Hog");                        // beat 3: the trade
        tap(root, "END TURN");
        idle(3000);                                   // beat 4: Moon Hog swings at Light
        tap(dialogView(), "Take the hit \u00b7 lose 4 Light");
        idle(1000);
        // Taking the 4-point hit drops Light from 20 to 16.
        assertEquals(16, ((Side) get(t, "me")).light);
        tap(root, "Vesa!");
        tap(root, "Vesa!");                           // beat 5: heal 4
        // Vesa! heals the 4 back, to 20.
        assertEquals(20, ((Side) get(t, "me")).light);
        tap(root, "kastel");
        tap(root, "kastel");                          // beat 6: the Place; beat 7 follows
        tap(root, "Comet Pup");
        tap(root, "Comet Pup");
        assertEquals("You did it", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(1, Cards.packs(c, pid));
        // Completion is stored as tutorial_done in the prefs named "munan_strilan_" plus the
        // profile id.
        assertTrue(c.getSharedPreferences("munan_strilan_" + pid, 0).getBoolean("tutorial_done", false));
    }

    @Test
    public void bossDuelLightWinPaysTwoPacksThenOneAndDeckOutLosesWithout() throws Exception {
        // Two wins in a row: packs read 2 after the first and 3 after the second, and the win
        // count on boss 3 follows the round.
        for (int round = 1; round <= 2; round++) {
            FamilyDuelActivity d = boss(3);
            Side me = (Side) get(d, "me"), foe = (Side) get(d, "foe");
            // The boss's 40 cards are split between its deck and its hand.
            assertEquals(40, foe.deck.size() + foe.hand.size());
            assertTrue(ShellTest.texts(d.getWindow().getDecorView(), new java.util.ArrayList<>()).stream()
                    .anyMatch(t -> t.endsWith(" vs MIRE TOAD \u00b7 BOSS DUEL")));
            // With the foe at 3 Light, a single 4-POW attack ends the duel.
            foe.light = 3;
            onField(me, "MB009", 0);                  // Ember Fox, POW 4, ready
            render(d);
            tap(d.getWindow().getDecorView(), "Ember Fox");
            tap(d.getWindow().getDecorView(), "Ember Fox");
            AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("You beat Mire Toad", shadowOf(end).getTitle().toString());
            assertEquals(round == 1 ? 2 : 3, Cards.packs(c, pid));
            assertEquals(round, Cards.bossWins(c, pid, 3));
            // "Duel again" starts the same boss again.
            end.getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // Duel again
            idle(10);
            Intent again = shadowOf(d).getNextStartedActivity();
            assertEquals(3, again.getIntExtra("boss", 0));
        }
        // A third duel with an empty deck: after END TURN, the long idle lets the boss's turn
        // finish and brings the loss by running out of cards, with packs still at 3.
        FamilyDuelActivity d = boss(3);
        ((Side) get(d, "me")).deck.clear();
        tap(d.getWindow().getDecorView(), "END TURN");
        idle(10000);
        AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mire Toad wins", shadowOf(end).getTitle().toString());
        assertTrue(shadowOf(end).getMessage().toString().startsWith("You ran out of cards."));
        assertEquals(3, Cards.packs(c, pid));
    }

    @Test
    public void endScreenShowsTheWinCardPurseAndRecord() {
        Intent in = new Intent(c, FamilyDuelEndActivity.class).putExtra("iWon", true).putExtra("oppId", "u2")
                .putExtra("oppName", "Ben").putExtra("myName", "Mia").putExtra("whyLine", "Ben's Light went out. The table is yours.")
                .putExtra("winCardId", "MB011").putExtra("winSpare", 3).putExtra("winStanding", true)
                .putExtra("purse", 10).putExtra("myWins", 2).putExtra("theirWins", 1).putExtra("famName", "Moonfolk");
        FamilyDuelEndActivity e = Robolectric.buildActivity(FamilyDuelEndActivity.class, in).setup().get();
        List<String> t = ShellTest.texts(e.getWindow().getDecorView(), new ArrayList<>());
        for (String s : new String[]{"Mia vs Ben \u00b7 Moonfolk \u00b7 Family room", "You beat Ben!", "Moss Bear",
                "Friend \u00b7 Common \u00b7 your winning Friend", "Still standing at the end, with 3 HP to spare.",
                "+10 moonies", DuelSync.recordLine(2, 1, "Ben")}) assertTrue(s, t.contains(s));
        tap(e.getWindow().getDecorView(), "Back to Moon Battle");
        // "Back to Moon Battle" finishes the end screen.
        assertTrue(e.isFinishing());
    }

    // ---- the rules the duel rests on ----

    @Test
    public void costsWordDiscountReadinessAndKnownBonus() throws Exception {
        // A successful recall of "mae" is what makes mae count as Known later in this test.
        MemoryStore.record(c, pid, "mae", false, MemoryStore.OUT_SUCCESS);
        FamilyDuelActivity d = boss(3);
        View root = d.getWindow().getDecorView();
        Side me = (Side) get(d, "me");
        me.hand.clear();
        me.hand.add(Cards.byId(c, "MB011"));          // Moss Bear costs 5
        me.hand.add(Cards.byId(c, "MB030"));          // Po! costs 1
        me.hand.add(Cards.byId(c, "MB001"));          // Dew Mouse costs 1
        // With 0 Moonlight, only cards brought down to cost 0 can be played.
        me.moon = 0;
        onField(me, "MB018", 1);                      // Book Sprite: Words cost 1 less
        FieldFriend mae = onField(me, "MB045", 1);
        render(d);
        tap(root, "Moss Bear");
        tap(root, "Moss Bear");
        assertEquals("Not enough Moonlight for Moss Bear.", status(d));
        tap(root, "Po!");
        // Po! costs 1, minus Book Sprite's 1, so it is free.
        tap(root, "Po!");                             // free with the discount; draws 1
        assertTrue(me.grave.contains(Cards.byId(c, "MB030")));
        // The hand went from 3 to 2 when Po! was played and back to 3 when it drew a card.
        assertEquals(3, me.hand.size());
        me.moon = 3;
        me.hand.add(Cards.byId(c, "MB047"));          // sini: swift
        render(d);
        // Dew Mouse and sini are both played; tapping each again on the field then tries to
        // attack.
        tap(root, "Dew Mouse");
        tap(root, "Dew Mouse");
        tap(root, "sini");
        tap(root, "sini");
        tap(root, "Dew Mouse");
        assertEquals("Dew Mouse is still waking up. It can attack next turn.", status(d));
        tap(root, "sini");
        assertTrue(status(d).startsWith("sini is ready."));
        // mae is Known (met in lessons): +1 POW and +1 HP in battle, 2/4 fights as 3/5
        List<String> field = ShellTest.texts((View) get(d, "meFieldRow"), new ArrayList<>());
        int at = field.indexOf("mae");
        // In the field texts, the entries two and three places after "mae" are its POW and HP,
        // which show the bonus while the card's own pow stays 2.
        assertEquals(List.of("POW 3", "HP 5"), field.subList(at + 2, at + 4));
        assertEquals(2, mae.card.pow);
    }

    @Test
    public void tradesGuardWinDrawAndTheBossBlock() throws Exception {
        FamilyDuelActivity d = boss(3);
        View root = d.getWindow().getDecorView();
        Side me = (Side) get(d, "me"), foe = (Side) get(d, "foe");
        FieldFriend fox = onField(me, "MB009", 0);    // 4/4
        FieldFriend owl = onField(me, "MB006", 0);    // 2/4, draws when it wins a trade
        FieldFriend hog = onField(foe, "MB002", 0);   // 3/4 guard
        FieldFriend mouse = onField(foe, "MB001", 0); // 1/2
        render(d);
        tap(root, "Ember Fox");
        tap(root, "Dew Mouse");
        assertEquals("Dew Mouse is protected. The guard must fall first.", status(d));
        // The Ember Fox is still selected, so tapping the guard makes it attack: 4 POW kills the
        // 4-HP Moon Hog, and the fox takes 3.
        tap(root, "Moon Hog");                        // the fox is still picked; both blows land at once
        assertFalse(foe.field.contains(hog));
        assertTrue(foe.grave.contains(hog.card));
        assertEquals(3, fox.wounds);
        assertTrue(fox.attacked);
        int hand = me.hand.size();
        tap(root, "Night Owl");
        tap(root, "Dew Mouse");
        assertFalse(foe.field.contains(mouse));
        assertEquals(1, owl.wounds);
        // Night Owl wins its trade with the mouse and draws one card.
        assertEquals(hand + 1, me.hand.size());
        // a swing at Light: the boss blocks with a friend that survives it
        FieldFriend bear = onField(foe, "MB011", 1);  // 5/6
        onField(me, "MB047", 1);                      // sini, swift 2/2
        render(d);
        tap(root, "sini");
        tap(root, "sini");
        // The boss's Light stays at 20 because the bear blocks. The bear takes sini's 2 and sini
        // falls to its 5, so my field drops from three friends to two.
        assertEquals(20, foe.light);
        assertEquals(2, bear.wounds);
        assertEquals(2, me.field.size());
    }

    @Test
    public void afterABlockOnTheBossTurnNoMovesUntilMyTurnAndLeavingStopsTheBoss() throws Exception {
        FamilyDuelActivity d = boss(3);
        View root = d.getWindow().getDecorView();
        Side me = (Side) get(d, "me"), foe = (Side) get(d, "foe");
        foe.hand.clear();
        foe.deck.clear();
        // The boss's hand is emptied and its deck is three Moss Bears, so its turn plays out the
        // same way each run.
        for (int i = 0; i < 3; i++) foe.deck.add(Cards.byId(c, "MB011"));
        onField(me, "MB011", 0);                      // a Moss Bear the mouse cannot kill
        onField(foe, "MB001", 0);                     // Dew Mouse, ready on the boss's turn
        me.hand.clear();
        me.hand.add(Cards.byId(c, "MB061"));          // Glow Snail costs 1, and 1 Moonlight is left
        render(d);
        tap(root, "END TURN");
        // Long enough for the mouse's attack and its dialog.
        idle(700);
        tap(dialogView(), "Take the hit \u00b7 lose 1 Light");
        tap(root, "Glow Snail");
        tap(root, "Glow Snail");
        // Playing the snail during the boss's turn does nothing; only the Moss Bear is on my
        // field.
        assertEquals(1, me.field.size());             // nothing is played on the boss's turn
        // Taking the mouse's 1-point hit leaves 19 Light.
        assertEquals(19, me.light);
        idle(2000);
        // After the boss finishes, it is my turn again.
        assertTrue((Boolean) get(d, "myTurnActive"));

        // leaving while the boss is thinking: its steps must not reach the closed screen
        FamilyDuelActivity d2 = boss(3);
        onField((Side) get(d2, "me"), "MB011", 0);
        onField((Side) get(d2, "foe"), "MB001", 0);
        // Keeps the latest dialog; if boss steps still ran after Leave, a new dialog would replace
        // it.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap(d2.getWindow().getDecorView(), "END TURN");
        tap(d2.getWindow().getDecorView(), "Leave");
        assertTrue(d2.isFinishing());
        idle(5000);
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
    }
}
