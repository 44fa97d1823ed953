/*
 * Runs a card duel on one screen in three modes: against a computer-driven boss, as a scripted
 * tutorial, or against another player through a server session or a nearby link. All game state
 * lives in two linked Side objects, me and foe, whose hands, decks, fields and Forgotten piles
 * every rule method reads and changes, and render redraws the whole table from them after each
 * change. Boss turns run as delayed handler steps that can pause on my block sheet. In a shared
 * duel each local action first records a numbered move with sendMove, and the other player's moves
 * are folded in number order by foldFromRows or foldNearby, which replay them through applyMove.
 * Both phones shuffle with the same seed and deal the same opening hands, so folding the same move
 * list gives both the same table.
 */
package com.lornebex.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lornebex.app.Cards.Card;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FamilyDuelActivity extends Activity {

  /**
   * Opaque ARGB colours: FELT fills the table behind both mats, and the two MAT tints are the
   * faint and regular text colours laid over the dark purple mats and the header.
   */
  private static final int FELT = 0xFF1E1738, MAT_FAINT = 0xFF8F83BE, MAT_TEXT = 0xFFCFC4F5;
  /**
   * Shown in close-ups of the four tutorial copies built in setupTutorial, whose cost, POW, HP or
   * effect differ from the catalogue card they copy.
   */
  private static final String PRACTICE_NOTE = "Practice version. The real card has different numbers.";

  /** one side of the table: you, or the boss */
  static final class Side {
    /**
     * name appears in logs and end lines; ai marks the side whose turns run through aiTurn and
     * whose blocks are chosen by aiChooseBlock instead of a dialog.
     */
    String name;
    boolean ai;
    /**
     * Points at the other Side. Every setup path links the two both ways right after creating
     * them, and rules such as draw, effPow, arrival and endTurn reach the opponent only through
     * this link.
     */
    Side foe;
    /**
     * draw takes from the end of this list, so in a deck that is never shuffled the last card
     * added is the first drawn.
     */
    List<Card> deck = new ArrayList<>();
    List<Card> hand = new ArrayList<>();
    List<FieldFriend> field = new ArrayList<>();
    /**
     * The Forgotten pile: fallen friends, spent words and replaced Places. renderGrave shows its
     * last element as the top card, and the end screens search it backwards for the winner's most
     * recent fallen friend.
     */
    List<Card> grave = new ArrayList<>();
    /**
     * At most one Place per side. Its fxid gives the POW, HP, healing or draw effects that effPow,
     * effHp and startTurn read.
     */
    Card place;
    /**
     * light starts at 20 (the tutorial Gloom's is lowered to 12). moonMax grows by one on each of
     * this side's turns up to 10, and moon refills to it. turns counts only this side's own turns,
     * and arrivedTurn and the p_draw Place are compared against it.
     */
    int light = 20, moon, moonMax, turns;
  }
  /**
   * A card on the field with its running state. The friend falls once wounds reach effHp, which
   * checkDeaths tests after each fight or effect.
   */
  static final class FieldFriend {
    /**
     * armHp and aPow come from Things and stay while the friend lives. cheerHp and cheerPow come
     * from arrival effects and some words. turnHp and tPow are cleared in the owner's endTurn.
     */
    Card card; int wounds, armHp, cheerHp, turnHp, aPow, tPow, cheerPow;
    /**
     * attacked is reset at the start of each of the owner's turns. arrivedTurn holds the owner's
     * turns count on entry, so ready() holds from the next turn. spoils comes from a Treasure
     * Thing and draws a card whenever this friend's opponent falls in a trade.
     */
    boolean attacked; int arrivedTurn; boolean spoils;
  }

  /**
   * The active profile id from Store. The deck, known cards, boss wins, packs, purse and tutorial
   * prefs are all read and written under it.
   */
  private String pid;
  /**
   * Selects the boss deck, its win record and the default avatar art name. Shared duels leave it
   * at zero.
   */
  private int bossN;
  /**
   * In shared duels this is set to the opponent's name, so logs and field texts that use bossName
   * name the other player.
   */
  private String bossName;
  private String bossAsset;
  /**
   * True only for nearby duels, where moves travel through NearbyDuelStore and claims are off.
   * Server family duels leave it false.
   */
  private boolean nbMode;
  private String nbDuelId = "";
  private Side me, foe;
  private Side firstSide;             // who has the opening turn, whichever side that is
  /**
   * startTurn sets this to whether the turn just started is mine. busy, separately, blocks taps
   * while the boss or the other player acts or a block sheet is open, and several handlers reset
   * busy to !myTurnActive afterwards.
   */
  private boolean myTurnActive;
  private int turnNo;
  /**
   * over is set once by an end path, and most entry points return early while it is true. Nothing
   * in this class sets it back.
   */
  private boolean over, busy;
  /**
   * The friend chosen by the first tap on my field. A second tap on it swings at the foe's Light;
   * a tap on an enemy friend trades blows with it instead.
   */
  private FieldFriend selectedAttacker;
  private Card pendingCard;           // a played card waiting for a target tap
  private boolean pendingFromHand;
  /**
   * Shared duels replace this with new Random(seed) after the shuffles, so random picks in arrival
   * effects (forget, otherFriend) draw from the same sequence on both phones.
   */
  private Random rng = new Random();
  /**
   * Runs the delayed boss and tutorial steps and the end-screen launch. onDestroy clears every
   * callback still pending on it.
   */
  private final Handler handler = new Handler();

  // tutorial: Star walks one lesson beat at a time, with nobody able to lose
  private boolean tutorial;
  /**
   * The tweaked tutorial copies. They are recognised by reference, so a catalogue Card from
   * Cards.byId with the same id never counts as one of them.
   */
  private Card tutPup, tutHogCard, tutVesa, tutPlace;
  private FieldFriend tutHog;
  private int tutStep;                // which beat Star is coaching, 1 to 7
  /**
   * Gates for the lesson: tutPupOut after the pup is played in beat 2, tutTraded after the pup
   * trades with the hog in beat 3, and tutBlockDone after the hog's swing at Light resolves in
   * beat 4.
   */
  private boolean tutPupOut, tutTraded, tutBlockDone;

  // family mode: a duel against another player
  private boolean familyReady;
  private String sessionId;           // session id (the duel id in nearby mode)
  private JSONObject sessionPayload;  // who sits where, the decks, the seed
  private String myUserId;            // this player's user id (transport id in nearby mode)
  private String oppName;
  /**
   * True for the challenger in a server duel, or for side A in a nearby duel. The host's side
   * opens the game, receives deck A, and is the only one that patches the session's phase.
   */
  private boolean iAmHost;
  /**
   * Ids of the two players' answer rows on the server. An empty myRowId makes persistMyRow skip
   * the server write.
   */
  private String myRowId = "";
  private String foeRowId = "";
  private long foeUpdatedMs;          // when the other phone last wrote, from the server's clock
  private final List<JSONObject> myMoves = new ArrayList<>();   // my whole move record, grows as I play
  private final List<JSONObject> foldedMoves = new ArrayList<>(); // every move sent or applied, both sides
  /**
   * Card ids each player declared known at setup. In shared duels known() reads these sets instead
   * of local progress, so both phones compute the same POW and HP for every card.
   */
  private final Set<String> myKnown = new HashSet<>();
  private final Set<String> foeKnown = new HashSet<>();
  /**
   * Each holds deck, known and moves for one player. persistMyRow rewrites myDuelObj's moves with
   * the whole record before patching.
   */
  private JSONObject myDuelObj, foeDuelObj;
  private String oppUserId;           // the other player's user id
  /**
   * Also numbers outgoing moves: sendMove stamps the next move with foldCount + 1 and then counts
   * it as folded.
   */
  private int foldCount;              // how many moves have been folded in
  private String lastActorId = "";    // who made the newest move
  private boolean finishSent;         // the one finish move per duel
  private String endReason = "light"; // light, friends, resign, claim, cards, forfeit
  private long sessionCreatedMs;      // when the duel opened
  private long lastMyPatchMs;         // when my row was last patched
  /**
   * Paths that record moves check this flag, so replaying the other player's move does not record
   * it again as mine.
   */
  private boolean applying;           // true while a received move is being applied
  private FieldFriend pendingAtk;     // a declared attack waiting for the block answer
  private Side pendingAtkSide, pendingDefSide;
  /**
   * -1 means the swing is at Light, 0 or more is an index into the defender's field, and -2 is the
   * value before any attack.
   */
  private int pendingAtkTarget = -2;
  private TextView claimBtn, turnChipTv;
  private LinearLayout turnChipBox;
  private TextView foeLightTv, meLightTv, foeDeckTv, meDeckTv, meMoonTv, statusTv;
  private LinearLayout meMoonsBox, handRow, handActionBar;
  private HorizontalScrollView handScrollView;
  private LinearLayout foeFieldRow, meFieldRow, foePlaceRow, mePlaceRow, foeHandBox;
  private FrameLayout foeGraveBox, meGraveBox;
  private Button endTurnBtn;
  private String logLine = "";
  private boolean nbGap;           // nearby mode: a move is missing, wait for a resend
  /**
   * Time of the last log request. foldNearby and the poll loop space requests at least 2000 ms
   * apart.
   */
  private long lastNbLogReqMs;
  private Handler pollHandler;
  private Runnable pollLoop;
  /**
   * Listener set in onResume and cleared in onPause. New nearby state folds any fresh moves, and
   * the peer leaving ends a live duel as my win with the forfeit reason.
   */
  private final NearbyDuelStore.Events nbEvents = new NearbyDuelStore.Events() {
    @Override public void onState() {
      if (nbMode && familyReady && !over && !isFinishing()) foldNearby(false);
    }
    @Override public void onPeerGone() {
      if (nbMode && familyReady && !over && !isFinishing()) {
        endReason = "forfeit";
        endGame(me, oppName + " left the room.");
      }
    }
  };

  // tutorial coach bubble
  private FrameLayout coachBox;
  private TextView coachTitle, coachBody, coachNext;
  /**
   * One dot per beat. updateCoach fills the dots whose index is below tutStep.
   */
  private final View[] coachDotViews = new View[7];

  /**
   * Chooses the mode from the intent extras in a fixed order: nearby duel, server family duel,
   * tutorial, else boss duel. The first two return at once and build from stored setup or
   * asynchronously. The boss path checks the deck, links the sides, deals five cards each and
   * starts my turn.
   */
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    // Read before any branch, because every mode uses the profile id.
    pid = Store.activeId(this);
    if (getIntent().getBooleanExtra("nearbyDuel", false)) { setupNearby(); return; }
    if (getIntent().hasExtra("familySession")) { setupFamily(); return; }
    bossN = getIntent().getIntExtra("boss", 1);
    bossName = getIntent().getStringExtra("bossName");
    // A missing name falls back to the boss number; for example, boss 4 shows as Boss 4.
    if (bossName == null) bossName = "Boss " + bossN;
    bossAsset = getIntent().getStringExtra("bossAsset");

    if (getIntent().getBooleanExtra("tutorial", false)) {
      // The tutorial always plays boss 1 and clears bossAsset, so bossAvatar falls back to the
      // default art name for boss 1.
      tutorial = true; bossN = 1; bossName = "Practice Gloom"; bossAsset = null;
      setupTutorial();
      buildUi();
      log("Star is coaching. Nobody can lose this one.");
      startTurn(me);
      return;
    }

    // A deck under 40 cards stops here. Only the dialog is shown, no sides or table are built, and
    // either way out of the dialog finishes the screen.
    List<Card> myDeck = Cards.duelDeck(this, pid);
    if (myDeck.size() < 40) {
      new AlertDialog.Builder(this).setTitle("Not enough cards yet")
        .setMessage("A duel deck needs 40 cards. Rip packs until your collection can field one; the hub builds a starter deck for you automatically.")
        .setPositiveButton("Back", (d, w) -> finish())
        .setOnCancelListener(d -> finish()).show(); // swipe or back key takes the same road
      return;
    }

    me = new Side(); me.name = "You";
    // The boss side is marked ai, so its turns go to aiTurn and its blocks to aiChooseBlock.
    foe = new Side(); foe.name = bossName; foe.ai = true;
    me.foe = foe; foe.foe = me;
    me.deck = new ArrayList<>(myDeck);
    // The boss deck comes from Cards.bossDeck with rng; only my copy of the saved deck is shuffled
    // here.
    foe.deck = Cards.bossDeck(this, bossN, rng);
    Collections.shuffle(me.deck, rng);
    // Deals five cards each, alternating sides. deckOut false means an empty deck only skips the
    // draw instead of ending the duel before it starts.
    for (int i = 0; i < 5; i++) { draw(me, false); draw(foe, false); }

    buildUi();
    log(bossName + " accepts the duel. Your move.");
    startTurn(me);
  }

  // tutorial cards are tweaked copies of real cards
  private boolean isPracticeCopy(Card c) {
    // False outside the tutorial and for null; otherwise true only for the exact four copy
    // objects.
    return tutorial && c != null && (c == tutPup || c == tutHogCard || c == tutVesa || c == tutPlace);
  }
  /**
   * Copies each listed field into a new Card. Tutorial tweaks and the close-up's live POW and HP
   * overrides then change the copy, leaving the source object's fields alone.
   */
  private static Card copyOf(Card src) {
    Card c = new Card();
    c.id = src.id; c.name = src.name; c.selune = src.selune; c.gloss = src.gloss; c.type = src.type;
    c.subtype = src.subtype; c.rarity = src.rarity; c.cost = src.cost; c.pow = src.pow; c.hp = src.hp;
    c.fxn = src.fxn; c.fxn2 = src.fxn2; c.fx = src.fx; c.fxid = src.fxid; c.artKind = src.artKind;
    c.artRef = src.artRef; c.word = src.word; c.boss = src.boss;
    return c;
  }
  private SharedPreferences tutPrefs() {
    // One prefs file per profile, named from a fixed prefix plus the pid; a null or empty pid
    // shares the solo name.
    return getSharedPreferences("munan_strilan_" + (pid == null || pid.isEmpty() ? "solo" : pid), MODE_PRIVATE);
  }

  /**
   * Builds the whole lesson board by hand, with no shuffle and no opening deal. Every hand, deck
   * and field is fixed, so the beats play out the same each time.
   */
  private void setupTutorial() {
    me = new Side(); me.name = "You";
    foe = new Side(); foe.name = bossName; foe.ai = true;
    me.foe = foe; foe.foe = me;
    foe.light = 12; // a weaker Gloom

    // Cost 1 fits the single Moonlight of my first turn. The stats are set so a trade with the hog
    // leaves both standing (see tutOnPlayed).
    tutPup = copyOf(Cards.byId(this, "MB003")); tutPup.cost = 1; tutPup.pow = 3; tutPup.hp = 4;
    tutHogCard = copyOf(Cards.byId(this, "MB002")); tutHogCard.pow = 4; tutHogCard.hp = 5;
    // fxid none matches no arrival, aura or guard check, so the hog is a plain body.
    tutHogCard.fxid = "none";
    tutHogCard.fx = "It snuffles up lost syllables.";
    // Retargeted to heal_light with fxn 4, so playing it adds 4 to my Light through wordEffect, or
    // through arrival if it enters as a friend.
    tutVesa = copyOf(Cards.byId(this, "MB357")); tutVesa.fxid = "heal_light"; tutVesa.fxn = 4;
    tutVesa.fx = "A warm thank-you. Heal 4 Light.";
    tutPlace = copyOf(Cards.byId(this, "MB113")); tutPlace.cost = 2;

    // the Gloom opens with Moon Hog already on the field
    tutHog = new FieldFriend(); tutHog.card = tutHogCard; tutHog.arrivedTurn = 0;
    foe.field.add(tutHog);

    // My hand is set directly rather than drawn; the pup and the Place are the practice copies the
    // coach points at.
    me.hand.add(tutPup); me.hand.add(tutPlace); me.hand.add(Cards.byId(this, "MB030")); me.hand.add(Cards.byId(this, "MB031"));
    String[] soupIds = { "MB032", "MB045", "MB033", "MB055", "MB046", "MB052", "MB037", "MB297" };
    // draw takes from the end of the deck and nothing shuffles it. MB061 is therefore my first
    // draw and tutVesa the second, then these filler ids in reverse order.
    for (String id : soupIds) me.deck.add(Cards.byId(this, id));
    me.deck.add(tutVesa); me.deck.add(Cards.byId(this, "MB061"));

    // Filler for the Gloom's hand. tutAiTurn plays no cards, so these only show as face-down
    // backs.
    for (int i = 0; i < 5; i++) foe.hand.add(Cards.byId(this, "MB032"));
    // Twelve cards give the Gloom twelve draws before its deck is empty; a draw from an empty deck
    // would end the lesson.
    for (int i = 0; i < 12; i++) foe.deck.add(Cards.byId(this, "MB030"));

    tutStep = 1; // the first coach bubble asks for a tap; everything after is earned by playing
  }

  /**
   * Moves the last card of the deck into the hand. On an empty deck nothing is drawn, and with
   * deckOut true the side's foe wins; this is how running out of cards ends a duel.
   */
  private void draw(Side s, boolean deckOut) {
    if (s.deck.isEmpty()) { if (deckOut) endGame(s.foe, s.name + " ran out of cards."); return; }
    s.hand.add(s.deck.remove(s.deck.size() - 1));
  }

  // --- the rules that use real cards' state ---

  private boolean known(Side s, Card c) {
    // a shared duel uses the known sets both players brought to the table
    if (familyReady || sessionId != null) return c != null && (s == me ? myKnown : foeKnown).contains(c.id);
    // In boss and tutorial duels the boss's cards never get the known bonus.
    if (s.ai) return false; // only the player's cards count as known
    // My cards use saved progress, and each known card gains +1 POW and +1 HP in effPow and effHp.
    return Cards.isKnown(this, pid, c);
  }

  /**
   * True when any friend on this side's field carries the given fxid, so an aura works only while
   * that friend stands.
   */
  private boolean hasAura(Side s, String fxid) {
    for (FieldFriend f : s.field) if (fxid.equals(f.card.fxid)) return true;
    return false;
  }
  /**
   * Adds the card's POW to its Thing, this-turn and cheer bonuses. It then adds 1 if the card is
   * known, adds 1 for a Beast on a p_beast_pow Place, and takes 1 while the opposing field holds a
   * gloom_aura friend. Example: POW 3 with a +1 Thing, known, a Beast on that Place, facing the
   * aura: 3+1+1+1-1 = 5. The result never goes below 0.
   */
  private int effPow(Side s, FieldFriend f) {
    int p = f.card.pow + f.aPow + f.tPow + f.cheerPow;
    if (known(s, f.card)) p += 1; // known: one extra POW in battle
    if (s.place != null && "p_beast_pow".equals(s.place.fxid) && "Beast".equals(f.card.subtype)) p++;
    if (hasAura(s.foe, "gloom_aura")) p -= 1; // the Gloom's presence drains POW
    return Math.max(0, p);
  }
  /**
   * Same shape as effPow, without a floor or any penalty: card HP plus Thing, cheer and this-turn
   * HP, +1 if known, +1 on a p_all_hp Place. Example: HP 4 with a +2 Thing, known, on that Place
   * gives 8, so the friend falls at 8 wounds.
   */
  private int effHp(Side s, FieldFriend f) {
    int h = f.card.hp + f.armHp + f.cheerHp + f.turnHp;
    if (known(s, f.card)) h += 1; // known: one extra HP in battle
    if (s.place != null && "p_all_hp".equals(s.place.fxid)) h += 1;
    return h;
  }
  /**
   * A friend can attack if it has not attacked this turn and it entered on an earlier turn of its
   * owner, or it has swift. Example: a friend that entered on its owner's turn 3 is ready from
   * turn 4.
   */
  private boolean ready(Side s, FieldFriend f) {
    return !f.attacked && (f.arrivedTurn < s.turns || "swift".equals(f.card.fxid));
  }
  /**
   * Only Words get cheaper, and only from a cheap_words friend on the caster's own field. The
   * floor keeps a cost-0 word at 0 rather than -1.
   */
  private int costOf(Side s, Card c) {
    int cost = c.cost;
    if ("Word".equals(c.type) && hasAura(s, "cheap_words")) { cost -= 1; cost = Math.max(0, cost); }
    return cost;
  }

  // --- flow ---

  private void startTurn(Side s) {
    // Begins a side's turn in this order: refresh Moonlight, clear attacked flags, apply the
    // Place, draw, then hand control to the boss, the other player or me. Does nothing once the
    // duel is over.
    if (over) return;
    myTurnActive = (s == me);
    // Counts the turns of both sides; s.turns below counts only this side's.
    turnNo++;
    // Moonlight grows by one per own turn and refills: 1 on turn 1, 3 on turn 3, capped at 10 from
    // turn 10 on.
    s.turns++; s.moonMax = Math.min(10, s.moonMax + 1); s.moon = s.moonMax;
    for (FieldFriend f : s.field) f.attacked = false;
    if (s.place != null) {
      if ("p_heal_light".equals(s.place.fxid)) s.light += 1;
      // Heals one wound from each friend, never going below zero.
      if ("p_heal_friends".equals(s.place.fxid)) for (FieldFriend f : s.field) f.wounds = Math.max(0, f.wounds - 1);
      // Draws an extra card on this side's even turns; with an empty deck it ends the duel like
      // any turn draw.
      if ("p_draw".equals(s.place.fxid) && s.turns % 2 == 0) draw(s, true);
    }
    // firstSide() is me in solo duels. The opening side skips only its very first draw; the other
    // side draws on its first turn.
    if (!(s.turns == 1 && s == firstSide())) draw(s, true); // the opener skips turn one's draw
    // Clears picks left from the previous turn, so a stale attacker or pending card cannot act in
    // the new one.
    selectedAttacker = null; pendingCard = null; selectedHand = null;

    // Beats 2 and 4 finish only when the turn comes back to me after their action, so the coach
    // changes at the start of my turn.
    if (tutorial && s == me && !over) { // a lesson beat advances when the player's turn comes back
      if (tutStep == 2 && tutPupOut) tutStep = 3;
      else if (tutStep == 4 && tutBlockDone) tutStep = 5;
    }

    if (s.ai) {
      busy = true; render();
      log(bossName + " is thinking.");
      // The boss acts 650 ms later through aiTurn, which checks over and isFinishing first.
      handler.postDelayed(this::aiTurn, 650);
    } else if (sessionId != null && s == foe) {
      busy = true; render(); // the other player's moves arrive through the fold
      log(oppName + " is taking their turn.");
    } else {
      busy = false; log("Your turn. Moonlight " + s.moon + "."); render();
    }
  }

  /**
   * Clears this-turn POW and HP on the side that is ending, then starts the other side unless the
   * duel is over.
   */
  private void endTurn(Side s) {
    for (FieldFriend f : s.field) { f.tPow = 0; f.turnHp = 0; } // "this turn" ends
    selectedAttacker = null; pendingCard = null; selectedHand = null;
    if (!over) startTurn(s.foe);
  }

  /**
   * Plays a hand card for either side; my taps, the boss's play phase and replayed play moves all
   * come here. It spends Moonlight, takes the card out of the hand and resolves it by type, then
   * checks deaths and redraws.
   */
  private void playFromHand(Side s, Card c) {
    // Only my own live play is recorded. The move names the card by id plus its occurrence among
    // same-id cards in my hand, because the other phone holds different Card objects.
    if (sessionId != null && !applying && s == me) {
      try { JSONObject r = new JSONObject(); r.put("t", "play"); r.put("card", c.id);
        r.put("occ", handOccurrence(me, c)); sendMove(r); } catch (Exception ignored) {}
    }
    int cost = costOf(s, c);
    // Too little Moonlight, or a full field of five for a Friend, leaves everything as it was.
    if (cost > s.moon) return;
    if (c.isFriend() && s.field.size() >= 5) return; // field full
    s.moon -= cost;
    s.hand.remove(c);
    if (c.isFriend()) {
      // A friend entering on the current turn waits until its owner's next turn to attack, unless
      // it is swift.
      FieldFriend f = new FieldFriend(); f.card = c; f.arrivedTurn = s.turns;
      s.field.add(f);
      arrival(s, f);
    } else if ("Place".equals(c.type)) {
      if (s.place != null) s.grave.add(s.place); // the old Place goes to the Forgotten
      s.place = c;
      log(s.name + " claimed " + c.name + ".");
    } else if ("Thing".equals(c.type)) {
      // handled via target tap instead: see onFieldTap
      s.hand.add(c); s.moon += cost; return;
    } else {
      // Untargeted resolution. Any word that needs a friend gets null here and does nothing, which
      // is why those go through pendingCard instead.
      wordEffect(s, c, null);
      s.grave.add(c);
    }
    // arrival can wound or draw, so deaths and the end checks run before the redraw.
    checkDeaths();
    render();
    if (tutorial && s == me && !over) tutOnPlayed(c);
  }

  // the lesson notices each card the moment it hits the table
  private void tutOnPlayed(Card c) {
    // Beat 2: the pup gets +2 cheer HP. With HP 4+2 = 6 against the hog's POW 4, and the hog's HP
    // 5 against the pup's POW 3 (4 if known), both survive the trade in beat 3.
    if (tutStep == 2 && c == tutPup) {
      for (FieldFriend f : me.field) if (f.card == tutPup) f.cheerHp += 2;
      tutPupOut = true;
      log("Comet Pup is out. It wakes up ready next turn.");
      render();
    } else if (tutStep == 5 && c == tutVesa) {
      tutStep = 6;
      render();
    } else if (tutStep == 6 && c == tutPlace) {
      enterStep7();
      render();
    }
  }

  private void enterStep7() {
    tutStep = 7;
    foe.light = 3;
    // The hog goes straight to the Forgotten pile without a fight.
    if (tutHog != null && foe.field.contains(tutHog)) { foe.field.remove(tutHog); foe.grave.add(tutHog.card); }
    boolean readyFriend = false;
    for (FieldFriend f : me.field) if (ready(me, f)) readyFriend = true;
    if (!readyFriend) { // make sure a ready friend is on the field for the last swing
      // arrivedTurn one below my turn count makes the added pup ready at once. It reuses the
      // tutPup card, so it still wears the practice tag.
      FieldFriend pup = new FieldFriend(); pup.card = tutPup; pup.arrivedTurn = me.turns - 1;
      me.field.add(pup);
    }
    log("The Gloom is down to 3 Light. One good swing ends it.");
  }

  /**
   * Runs a friend's on-arrival effect by fxid; a null or unmatched fxid does nothing.
   */
  private void arrival(Side s, FieldFriend f) {
    String fx = f.card.fxid;
    if (fx == null) return;
    switch (fx) {
      case "heal_light": s.light += f.card.fxn; log(f.card.name + " heals " + s.name + " for " + f.card.fxn + "."); break;
      // Each draw can end the duel if the deck runs out partway through.
      case "draw": for (int i = 0; i < f.card.fxn; i++) draw(s, true); log(f.card.name + " brings knowledge: draw " + f.card.fxn + "."); break;
      // Wounds the opposing friend with the highest effPow by 2. The death is settled by the
      // checkDeaths that follows in playFromHand.
      case "zap2": { FieldFriend t = strongest(s.foe); if (t != null) { wound(s.foe, t, 2); log(f.card.name + " zaps " + t.card.name + " for 2."); } break; }
      case "forget": {
        List<Card> wHand = new ArrayList<>();
        for (Card c : s.foe.hand) if ("Word".equals(c.type)) wHand.add(c);
        // Picks one Word at random with rng from the opponent's hand and moves it to their
        // Forgotten pile; a hand with no Words loses nothing.
        if (!wHand.isEmpty()) { Card gone = wHand.get(rng.nextInt(wHand.size())); s.foe.hand.remove(gone); s.foe.grave.add(gone); log(f.card.name + " makes " + s.foe.name + " forget " + gone.name + "."); }
        break;
      }
      // The bonus goes to a random other friend on the same side, or to the arriving friend itself
      // when it is alone.
      case "cheer_hp": case "buff_hp": { FieldFriend o = otherFriend(s, f); if (o != null) o.cheerHp += f.card.fxn; else f.cheerHp += f.card.fxn; break; }
      case "buff_pow": { FieldFriend o = otherFriend(s, f); if (o != null) o.cheerPow += f.card.fxn; else f.cheerPow += f.card.fxn; break; }
      // buff_both always gives +1 POW and +1 HP, ignoring fxn.
      case "buff_both": { FieldFriend o = otherFriend(s, f); FieldFriend t = o != null ? o : f; t.cheerPow += 1; t.cheerHp += 1; break; }
      case "cheer_all": for (FieldFriend g : s.field) g.cheerHp += 1; log("Star cheers the whole field: +1 HP for everyone."); break;
      default: break;
    }
  }
  /**
   * Returns a random friend on this side other than except, or null when there is none. The pick
   * uses rng, which shared duels seed the same on both phones.
   */
  private FieldFriend otherFriend(Side s, FieldFriend except) {
    List<FieldFriend> olist = new ArrayList<>();
    for (FieldFriend g : s.field) if (g != except) olist.add(g);
    return olist.isEmpty() ? null : olist.get(rng.nextInt(olist.size()));
  }
  /**
   * Returns the friend with the highest effPow. Ties keep the earlier one because the comparison
   * is strict, and an empty field gives null.
   */
  private FieldFriend strongest(Side s) {
    FieldFriend best = null;
    for (FieldFriend g : s.field) if (best == null || effPow(s, g) > effPow(s, best)) best = g;
    return best;
  }

  /**
   * Applies a Word's effect for its caster. Cases that need a target do nothing when target is
   * null, and unmatched fxids do nothing. The caller pays the cost and moves the card to the
   * Forgotten pile.
   */
  private void wordEffect(Side s, Card c, FieldFriend target) {
    switch (c.fxid) {
      case "draw": for (int i = 0; i < c.fxn; i++) draw(s, true); log(s.name + " played " + c.name + ": draw " + c.fxn + "."); break;
      case "moon": s.moon += c.fxn; log(s.name + " played " + c.name + ": +" + c.fxn + " Moonlight."); break;
      case "heal_light": s.light += c.fxn; log(s.name + " played " + c.name + ": heal " + c.fxn + " Light."); break;
      // Removes up to fxn wounds, never going below zero.
      case "heal_friend": if (target != null) { target.wounds = Math.max(0, target.wounds - c.fxn); log(c.name + " heals " + target.card.name + " for " + c.fxn + "."); } break;
      // Heals Light by fxn and gives the target fxn2 cheer HP, which stays while the friend lives.
      case "heal_light_friend": s.light += c.fxn; if (target != null) target.cheerHp += c.fxn2; log(s.name + " played " + c.name + "."); break;
      // Both bonuses last only until the owner's endTurn clears them.
      case "buff_turn": if (target != null) { target.tPow += c.fxn; target.turnHp += c.fxn2; log(c.name + " fires up " + target.card.name + "."); } break;
      case "buff_pow_turn": if (target != null) { target.tPow += c.fxn; log(c.name + " fires up " + target.card.name + "."); } break;
      // Clears attacked and pulls arrivedTurn below the caster's turn count. ready() then passes
      // both for a friend that already swung and for one that just arrived.
      case "ready": if (target != null) { target.attacked = false; target.arrivedTurn = Math.min(target.arrivedTurn, s.turns - 1); log(target.card.name + " is ready again."); } break;
      // Works on either side's friend. The card goes back to its owner's hand, and the FieldFriend
      // with its wounds and bonuses is dropped.
      case "bounce": if (target != null) { Side owner = targetOwner(target); owner.field.remove(target); owner.hand.add(target.card); log(c.name + " sends " + target.card.name + " home."); } break;
      default: break;
    }
  }
  /**
   * Any friend not on my field is treated as the foe's.
   */
  private Side targetOwner(FieldFriend f) { return me.field.contains(f) ? me : foe; }

  /**
   * Only adds wounds. Deaths are settled later by checkDeaths, so both blows of a trade land
   * before either friend leaves.
   */
  private void wound(Side owner, FieldFriend f, int n) { f.wounds += n; }

  /** a friend-vs-friend trade: both take their opposite's attack */
  private void attackFriend(Side atk, FieldFriend a, Side defSide, FieldFriend d) {
    // Both friends hit at once with their current effPow. Only the attacker is marked as having
    // attacked, so a blocker can still swing on its own turn. Example: POW 3 into HP 5, taking POW
    // 4 back on HP 6, gives 3 and 4 wounds and both stand.
    int ap = effPow(atk, a), dp = effPow(defSide, d);
    wound(defSide, d, ap);
    wound(atk, a, dp);
    a.attacked = true;
    log(a.card.name + " hits " + d.card.name + " for " + ap + ", takes " + dp + " back.");
    // Deaths are read before checkDeaths removes anyone, so the win_draw and spoils rewards for
    // both sides are paid from the same moment.
    boolean dDead = d.wounds >= effHp(defSide, d), aDead = a.wounds >= effHp(atk, a);
    if (dDead && hasFx(a, "win_draw")) draw(atk, true);
    if (dDead && a.spoils) draw(atk, true);
    if (aDead && hasFx(d, "win_draw")) draw(defSide, true);
    if (aDead && d.spoils) draw(defSide, true);
    checkDeaths();
  }
  private boolean hasFx(FieldFriend f, String fx) { return fx.equals(f.card.fxid); }

  /** a swing at Light. The player chooses: block with a friend, or take the hit. */
  private void attackFace(Side atk, FieldFriend a, Side defSide, Runnable done) {
    // A swing at the defender's Light. The attacker is marked first. An empty defending field
    // means a direct hit; a boss defender chooses a blocker at once; a human defender gets
    // askBlock, after which done continues the caller's sequence.
    int ap = effPow(atk, a);
    a.attacked = true;
    if (defSide.field.isEmpty()) {
      defSide.light -= ap; log(a.card.name + " hits " + defSide.name + " for " + ap + " Light.");
      // done runs after the end check, so the caller resumes even when this hit ended the duel;
      // aiAttackStep checks over itself.
      checkEnd(); done.run(); return;
    }
    if (defSide.ai) {
      FieldFriend blocker = aiChooseBlock(defSide, atk, a);
      if (blocker != null) {
        log(defSide.name + " intercepts with " + blocker.card.name + ".");
        attackFriend(atk, a, defSide, blocker);
      } else {
        defSide.light -= ap; log(a.card.name + " slips through for " + ap + " Light."); checkEnd();
      }
      done.run();
    } else {
      // The flow waits on the dialog: done runs only from one of its choices.
      askBlock(atk, a, defSide, ap, done);
    }
  }

  /**
   * Modal sheet that lets me block a swing at my Light or take it. Each friend gets a row
   * predicting the outcome. A choice resolves locally, records a block move in a shared duel,
   * resets busy and runs done.
   */
  private void askBlock(Side atk, FieldFriend f, Side defSide, int power, Runnable done) {
    busy = true; render();
    LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(dp(20), dp(18), dp(20), dp(14));
    if (tutorial && tutStep == 4) {
      TextView w = Ui.tv(this, "Star: Moon Hog is swinging at your Light, not at a friend. A friend can step in and block, or you can take the hit. You choose, every single time.", 12, 0xFF4C1D95, true);
      w.setBackground(roundBg(0xFFFDF3DC, 12, 0xFFC99A2E, 1));
      w.setPadding(dp(12), dp(9), dp(12), dp(9));
      LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); wlp.bottomMargin = dp(12);
      box.addView(w, wlp);
    }
    TextView t = Ui.heading(this, "Block the hit?", 17, 0xFF232033); t.setGravity(Gravity.CENTER_HORIZONTAL); box.addView(t);
    TextView hint = Ui.tv(this, f.card.name + " swings at your Light for " + power + ". A friend who blocks trades blows with the attacker instead. Blocking never uses up their own attack.", 12, 0xFF6B6580, true);
    hint.setGravity(Gravity.CENTER_HORIZONTAL);
    LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); hp.topMargin = dp(4);
    box.addView(hint, hp);

    final AlertDialog[] ref = new AlertDialog[1];
    boolean first = true;
    for (FieldFriend g : new ArrayList<>(defSide.field)) {
      // tanks means the friend's HP left beats the hit; kills means its POW reaches the attacker's
      // HP left. Example: HP 5 with 1 wound tanks against POW 3, and POW 4 kills an attacker at HP
      // 5 with 2 wounds.
      boolean tanks = (effHp(defSide, g) - g.wounds) > power;
      boolean kills = effPow(defSide, g) >= (effHp(atk, f) - f.wounds);
      String note = tanks && kills ? "Survives, and takes " + f.card.name + " down"
          : tanks ? "Survives, and hits back for " + effPow(defSide, g)
          : kills ? "Falls, but takes " + f.card.name + " down too"
          : "Falls, and " + f.card.name + " survives";
      // Only the first listed friend can be highlighted, and only when it tanks; first is cleared
      // after the first row either way.
      LinearLayout row = blockRow(g, note, effPow(defSide, g), effHp(defSide, g) - g.wounds, first && tanks);
      first = false;
      row.setOnClickListener(v -> {
        if (ref[0] != null) ref[0].dismiss();
        if (sessionId != null && !applying && defSide == me) {
          // b is the blocker's index in my field. Both phones agree on it because they fold the
          // same moves.
          try { JSONObject r = new JSONObject(); r.put("t", "block"); r.put("b", defSide.field.indexOf(g)); sendMove(r); } catch (Exception ignored) {}
        }
        log("You intercept with " + g.card.name + ".");
        attackFriend(atk, f, defSide, g);
        // Input unblocks only if the turn is mine; during the other side's swing busy stays true.
        busy = !myTurnActive; render(); done.run();
      });
      LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); rlp.topMargin = dp(10);
      box.addView(row, rlp);
    }
    // the "take it" choice, shaped like a dashed slot
    TextView take = Ui.tv(this, "Take the hit \u00b7 lose " + power + " Light", 13, 0xFF8A6A1F, true);
    take.setGravity(Gravity.CENTER_HORIZONTAL);
    GradientDrawable dash = new GradientDrawable(); dash.setShape(GradientDrawable.RECTANGLE);
    dash.setCornerRadius(dp(14)); dash.setColor(Color.TRANSPARENT);
    dash.setStroke(dp(2), 0xFFC99A2E, dp(5), dp(4));
    take.setBackground(dash);
    take.setPadding(0, dp(11), 0, dp(11));
    take.setOnClickListener(v -> {
      if (ref[0] != null) ref[0].dismiss();
      if (sessionId != null && !applying && defSide == me) {
        try { JSONObject r = new JSONObject(); r.put("t", "block"); r.put("b", -1); sendMove(r); } catch (Exception ignored) {}
      }
      // Uses the power computed when the sheet opened.
      defSide.light -= power;
      log(f.card.name + " hits you for " + power + " Light.");
      checkEnd(); busy = !myTurnActive; render(); done.run();
    });
    LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); tlp.topMargin = dp(10);
    box.addView(take, tlp);
    // Not cancelable, so an answer is required. The dialog is kept in blockDialog so resolveBlock
    // can close a sheet whose answer was already folded.
    blockDialog = ref[0] = new AlertDialog.Builder(this).setView(box).setCancelable(false).show();
  }

  /**
   * One blocker row: optional art, the name and outcome note, and the POW / HP-left pair. solid
   * switches to the gold highlight.
   */
  private LinearLayout blockRow(FieldFriend g, String note, int pow, int hpLeft, boolean solid) {
    LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setBackground(roundBg(solid ? 0xFFFDF3DC : 0xFFFFFFFF, 14, solid ? 0xFFC99A2E : 0xFFDDD6FE, 2));
    row.setPadding(dp(10), dp(8), dp(12), dp(8));
    Bitmap art = CardUi.artBitmap(this, g.card);
    if (art != null) {
      ImageView iv = new ImageView(this); iv.setImageBitmap(art); iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
      iv.setBackground(roundBg(0xFFF5F3FF, 9, 0, 0));
      clipRoundView(iv, dp(9));
      LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(dp(40), dp(40));
      ilp.rightMargin = dp(11);
      row.addView(iv, ilp);
    }
    LinearLayout txt = new LinearLayout(this); txt.setOrientation(LinearLayout.VERTICAL);
    txt.addView(Ui.heading(this, g.card.name, 14, 0xFF232033));
    txt.addView(Ui.tv(this, note, 11, 0xFF6B6580, true));
    row.addView(txt, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    TextView stats = Ui.tv(this, pow + " / " + hpLeft, 12, 0xFF4C1D95, true);
    stats.setGravity(Gravity.END);
    row.addView(stats);
    return row;
  }

  /** clips a view to rounded corners */
  private void clipRoundView(View view, float radiusPx) {
    // Clips to a rounded rectangle using the view's size when the outline is asked for, so the
    // clip follows later layout changes.
    view.setOutlineProvider(new ViewOutlineProvider() {
      @Override public void getOutline(View v, Outline o) { o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radiusPx); }
    });
    view.setClipToOutline(true);
  }

  /** AI picks a blocker for a swing at its Light, or null to take the hit. */
  private FieldFriend aiChooseBlock(Side defSide, Side atk, FieldFriend f) {
    // The boss always takes a hit of 1 or less. Otherwise it blocks with its lowest-POW friend
    // that either survives or trades the attacker down. Failing that, it blocks with its
    // lowest-POW friend only when the hit would bring its Light to 0 or below. Example: a hit of 5
    // at Light 4 with no good blocker makes the weakest friend block.
    int ap = effPow(atk, f);
    if (ap <= 1) return null;
    FieldFriend best = null;
    for (FieldFriend g : defSide.field) {
      boolean tanks = (effHp(defSide, g) - g.wounds) > ap;
      boolean kills = effPow(defSide, g) >= (effHp(atk, f) - f.wounds);
      if (!tanks && !kills) continue;
      if (best == null || effPow(defSide, g) < effPow(defSide, best)) best = g; // the weakest friend that still tanks or trades
    }
    if (best == null && defSide.light <= ap) { // take the hit unless it's lethal, then find any body
      for (FieldFriend g : defSide.field) if (best == null || effPow(defSide, g) < effPow(defSide, best)) best = g;
    }
    return best;
  }

  /**
   * Removes every friend whose wounds reach its effHp, my side first, then runs the end checks.
   * Each list is copied because friends are removed while iterating.
   */
  private void checkDeaths() {
    for (Side s : new Side[] { me, foe }) {
      for (FieldFriend f : new ArrayList<>(s.field)) {
        if (f.wounds >= effHp(s, f)) {
          s.field.remove(f); s.grave.add(f.card);
          log(f.card.name + " falls to the Forgotten.");
        }
      }
    }
    checkEnd();
  }

  private void checkEnd() {
    if (over) return;
    // Holds my Light at 1 in the lesson, so the Light check cannot hand the Gloom the win.
    if (tutorial && me.light < 1) me.light = 1; // nobody can lose the lesson
    // My Light is checked before the foe's, so if both run out in the same step the foe wins.
    if (me.light <= 0) { if (sessionId != null) endReason = "light"; endGame(foe, "Your Light went out."); }
    else if (foe.light <= 0) { if (sessionId != null) endReason = "light"; endGame(me, bossName + " is out of Light."); }
    else if (sessionId != null) { // a shared duel also ends once a side has no friends left anywhere
      // A side with no Friend in field, hand or deck loses a shared duel even with Light left. The
      // sides are tested in seat order (side A first), so both phones name the same winner.
      Side out = noFriendsLeft(firstSide()) ? firstSide() : noFriendsLeft(firstSide().foe) ? firstSide().foe : null;
      if (out != null) { endReason = "friends"; endGame(out.foe, out == me ? "Your last Friend fell." : oppName + "'s last Friend fell."); }
    }
  }

  /**
   * True when the side has no Friend on the field, in hand or in deck; the Forgotten pile and the
   * Place do not count.
   */
  private boolean noFriendsLeft(Side s) {
    if (!s.field.isEmpty()) return false;
    for (Card c : s.hand) if (c.isFriend()) return false;
    for (Card c : s.deck) if (c.isFriend()) return false;
    return true;
  }

  /**
   * One end point for every mode. Shared duels go to familyEnd with the stored reason, the lesson
   * goes to tutEndGame, and a boss duel pays packs on a win and offers a rematch or the hub.
   */
  private void endGame(Side winner, String why) {
    if (over) return;
    if (sessionId != null) {
      // A deck-out arrives with the default light reason, so the message text is used to mark it
      // as a cards ending.
      if ("light".equals(endReason) && why != null && why.contains("ran out of cards")) endReason = "cards";
      familyEnd(winner); return;
    }
    if (tutorial) { tutEndGame(winner); return; }
    over = true;
    render();
    boolean win = (winner == me);
    int gift = 0;
    if (win) {
      // Read before the win is recorded, so 0 here means this is the first win over this boss.
      boolean first = Cards.bossWins(this, pid, bossN) == 0; // their first win against this boss
      Cards.recordBossWin(this, pid, bossN);
      gift = first ? 2 : 1; // a first win earns two packs, repeats one
      Cards.addPacks(this, pid, gift);
    }
    // The Known line checks the count after recordBossWin, so it shows only when this win made the
    // count exactly 1.
    new AlertDialog.Builder(this)
      .setTitle(win ? "You beat " + bossName : bossName + " wins")
      .setMessage(why + (win ? "\n\nYou earned " + gift + " pack" + (gift == 1 ? "" : "s")
        + (Cards.bossWins(this, pid, bossN) == 1 ? ". Its card is Known for you now: it fights stronger." : ".")
        : "\n\nNo pack this time. The boss keeps it. Rebuild and try again."))
      .setPositiveButton("Duel again", (d, w) -> { finish(); startActivity(getIntent()); })
      .setNegativeButton("Back to the hub", (d, w) -> finish())
      .setCancelable(false).show();
  }

  /**
   * Lesson ending. A win pays one pack only while the tutorial_done flag is unset, and then sets
   * it; a loss offers a retry.
   */
  private void tutEndGame(Side winner) {
    over = true;
    selectedHand = null;
    render();
    boolean won = winner == me;
    AlertDialog.Builder b = new AlertDialog.Builder(this);
    if (won) {
      // Only the first win of the tutorial pays a pack; a replay's win does not.
      boolean first = !tutPrefs().getBoolean("tutorial_done", false);
      if (first) Cards.addPacks(this, pid, 1);
      tutPrefs().edit().putBoolean("tutorial_done", true).apply();
      b.setTitle("You did it");
      b.setMessage("That is the whole game: play friends, trade blows, guard your Light. Real boss wins earn packs."
          + (first ? " This first one is on me.\n\n+1 pack" : ""));
      b.setPositiveButton("Duel a boss", (d, w) -> { startActivity(new Intent(this, DuelPickActivity.class)); finish(); });
      b.setNeutralButton("Replay", (d, w) -> { finish(); startActivity(getIntent()); });
      b.setNegativeButton("Done", (d, w) -> finish());
    } else {
      b.setTitle("Practice over");
      b.setMessage("No harm done. Nobody can lose the First Duel, and it is here whenever you want it.");
      b.setPositiveButton("Try again", (d, w) -> { finish(); startActivity(getIntent()); });
      b.setNegativeButton("Done", (d, w) -> finish());
    }
    b.setCancelable(false);
    b.show();
  }

  /**
   * Boss turn: play cards, then attack with every friend that is ready after the play phase. The
   * attacks run one at a time through aiAttackStep, so each can wait on a delay or on my block
   * sheet.
   */
  private void aiTurn() {
    if (over || isFinishing()) return;
    if (tutorial) { tutAiTurn(); return; }
    aiPlayPhase();
    if (over) return;
    render();
    List<FieldFriend> order = new ArrayList<>();
    // The attack order is fixed after the play phase; friends played this turn are left out unless
    // they have swift.
    for (FieldFriend f : new ArrayList<>(foe.field)) if (ready(foe, f)) order.add(f);
    aiAttackStep(order, 0);
  }

  /** the Gloom swings once, with Moon Hog right after the trade; every other turn it just passes */
  private void tutAiTurn() {
    // The Gloom attacks only once, in beat 3 after the trade, while the hog is on the field and
    // ready. This also moves the lesson to beat 4, so the coach and the block sheet show the
    // blocking note.
    render();
    if (tutStep == 3 && tutTraded && tutHog != null && foe.field.contains(tutHog) && ready(foe, tutHog)) {
      tutStep = 4;
      render();
      log("Moon Hog is winding up.");
      handler.postDelayed(() -> {
        if (over || isFinishing()) return;
        // If my field has friends, attackFace opens my block sheet and waits. Its done callback
        // marks the beat and ends the Gloom's turn 600 ms later.
        attackFace(foe, tutHog, me, () -> {
          tutBlockDone = true;
          busy = !myTurnActive;
          render();
          handler.postDelayed(() -> { if (!over) endTurn(foe); }, 600);
        });
        render();
      }, 1500);
    } else {
      log("The Gloom watches, and waits.");
      // Every other Gloom turn passes after 800 ms; busy is cleared before endTurn starts my turn.
      handler.postDelayed(() -> { if (over) return; busy = false; endTurn(foe); }, 800);
    }
  }

  /**
   * Loops up to 8 times, taking at most one action per pass in this order of priority: a Place if
   * it has none, the biggest affordable Friend, a helpful Word, then a Thing on its strongest
   * friend. A pass with no action ends the loop.
   */
  private void aiPlayPhase() {
    boolean acted = true; int guard = 0;
    while (acted && guard++ < 8) {
      acted = false;
      // Only claims a Place while it has none, so the boss does not replace its own.
      if (foe.place == null) {
        for (Card c : new ArrayList<>(foe.hand)) {
          if ("Place".equals(c.type) && costOf(foe, c) <= foe.moon) {
            foe.moon -= costOf(foe, c); foe.hand.remove(c);
            if (foe.place != null) foe.grave.add(foe.place);
            foe.place = c;
            log(bossName + " claimed " + c.name + ".");
            acted = true; break;
          }
        }
        if (acted) continue;
      }
      Card bestFriend = null;
      for (Card c : foe.hand) {
        // Size here is POW plus HP from the card alone. Example: a 2/3 (5) loses to a 4/2 (6);
        // ties keep the card that comes first in hand.
        if (c.isFriend() && costOf(foe, c) <= foe.moon && foe.field.size() < 5
            && (bestFriend == null || c.pow + c.hp > bestFriend.pow + bestFriend.hp))
          bestFriend = c;
      }
      // playFromHand does the paying, arrival and death checks, and refuses if the field is full.
      if (bestFriend != null) { playFromHand(foe, bestFriend); acted = true; continue; }
      // a word only when it helps on this board
      for (Card c : new ArrayList<>(foe.hand)) {
        if ("Word".equals(c.type) && costOf(foe, c) <= foe.moon && aiWantsWord(c)) {
          aiPlayWord(c); acted = true; break;
        }
      }
      if (acted) continue;
      // A Thing needs a holder, so it is only tried with a friend on the field, and it goes to the
      // friend with the highest effPow.
      if (!foe.field.isEmpty()) {
        for (Card c : new ArrayList<>(foe.hand)) {
          if ("Thing".equals(c.type) && costOf(foe, c) <= foe.moon) {
            FieldFriend target = strongest(foe);
            foe.moon -= costOf(foe, c); foe.hand.remove(c);
            target.aPow += c.fxn; target.armHp += c.fxn2;
            if ("Treasure".equals(c.subtype)) target.spoils = true;
            log(bossName + " arms " + target.card.name + " with " + c.name + ".");
            acted = true; break;
          }
        }
      }
    }
  }

  /** whether the boss should cast this word on the current board */
  private boolean aiWantsWord(Card c) {
    // Decides whether a Word is worth playing now. draw and moon always are. heal_light waits
    // until Light is 9 or less, and heal_friend needs a friend with 2 or more wounds.
    // heal_light_friend fires at Light 12 or less or with any friend out. The buffs need a friend
    // able to attack, ready needs a sleeping friend with 4+ POW, and bounce needs one of my
    // friends with 4+ POW.
    switch (c.fxid) {
      case "draw":
      case "moon":
        return true;
      case "heal_light":
        return foe.light <= 9;
      case "heal_friend":
        for (FieldFriend f : foe.field) if (f.wounds >= 2) return true;
        return false;
      case "heal_light_friend":
        return foe.light <= 12 || !foe.field.isEmpty();
      case "buff_turn":
      case "buff_pow_turn":
        for (FieldFriend f : foe.field) if (ready(foe, f)) return true; // someone can attack now
        return false;
      case "ready":
        for (FieldFriend f : foe.field) if (!ready(foe, f) && effPow(foe, f) >= 4) return true; // a big body, asleep
        return false;
      case "bounce":
        FieldFriend mine = strongest(me);
        return mine != null && effPow(me, mine) >= 4; // only bother against a real problem
      default:
        return false;
    }
  }

  /**
   * Pays for the Word and takes it out of hand, picks its target, applies it and settles deaths.
   * The target choice mirrors aiWantsWord.
   */
  private void aiPlayWord(Card c) {
    foe.moon -= costOf(foe, c); foe.hand.remove(c);
    FieldFriend tgt = null;
    switch (c.fxid) {
      // The friend with the most wounds wins. With no wounded friend, tgt stays null and the heal
      // does nothing.
      case "heal_friend": { int worst = 0; for (FieldFriend f : foe.field) if (f.wounds > worst) { worst = f.wounds; tgt = f; } break; }
      case "heal_light_friend": tgt = strongest(foe); break;
      // Takes the first ready friend, else the strongest.
      case "buff_turn": case "buff_pow_turn": for (FieldFriend f : foe.field) if (ready(foe, f)) { tgt = f; break; } if (tgt == null) tgt = strongest(foe); break;
      case "ready": for (FieldFriend f : foe.field) if (!ready(foe, f)) { tgt = f; break; } break;
      // bounce aims at my strongest friend, sending it back to my hand.
      case "bounce": tgt = strongest(me); break;
      default: break;
    }
    wordEffect(foe, c, tgt);
    foe.grave.add(c);
    checkDeaths();
  }

  /**
   * Resolves the i-th boss attack, then schedules the next. Past the end of the list it sets busy
   * from the turn owner and ends the boss turn after 450 ms. Every step checks over and
   * isFinishing first.
   */
  private void aiAttackStep(List<FieldFriend> order, int i) {
    if (over || isFinishing()) return;
    if (i >= order.size()) { busy = !myTurnActive; render(); handler.postDelayed(() -> { if (!over) endTurn(foe); }, 450); return; }
    FieldFriend a = order.get(i);
    // Skips friends that fell, or became unable to attack, since the order was built.
    if (!foe.field.contains(a) || !ready(foe, a)) { aiAttackStep(order, i + 1); return; }
    FieldFriend blocker = null;
    for (FieldFriend d : me.field) {
      // Targets one of my friends only if the attacker kills it and either survives the return
      // blow or has 4+ POW; among those it picks my highest-POW friend. Example: a 4/5 attacker
      // against my 2/3 kills and survives, so it trades instead of going for Light.
      boolean kills = effPow(foe, a) >= (effHp(me, d) - d.wounds);
      boolean survives = (effHp(foe, a) - a.wounds) > effPow(me, d) || effPow(foe, a) >= 4;
      if (kills && survives && (blocker == null || effPow(me, d) > effPow(me, blocker))) blocker = d;
    }
    if (blocker != null) {
      attackFriend(foe, a, me, blocker);
      render();
      handler.postDelayed(() -> aiAttackStep(order, i + 1), 500);
    } else {
      // A swing at Light may wait on my block sheet, so the next step is chained through done
      // rather than scheduled directly.
      attackFace(foe, a, me, () -> handler.postDelayed(() -> aiAttackStep(order, i + 1), 350));
      render();
    }
  }

  // --- UI ---

  private void log(String s) { logLine = s; if (statusTv != null) statusTv.setText(s); }
  /**
   * Converts dp to pixels through Ui.dp.
   */
  private int dp(int v) { return Ui.dp(this, v); }


  /**
   * Builds a rounded rectangle with r and sw in dp; sw 0 skips the stroke entirely.
   */
  private GradientDrawable roundBg(int fill, int r, int stroke, int sw) {
    GradientDrawable g = new GradientDrawable();
    g.setShape(GradientDrawable.RECTANGLE);
    g.setCornerRadius(dp(r));
    g.setColor(fill);
    if (sw > 0) g.setStroke(dp(sw), stroke);
    return g;
  }

  /** a top-to-bottom gradient mat with a stroked edge */
  private GradientDrawable matBg(int topColor, int bottomColor) {
    GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] { topColor, bottomColor });
    g.setCornerRadius(dp(20));
    g.setStroke(dp(2), 0x59F5C96B);
    return g;
  }

  /** a small face-down card back */
  private View tinyBack(int w, int h) {
    // Sizes are in dp. Example: w 48 and h 66 give a 6 dp corner, an 8 dp band starting 29 dp
    // down, and a 16 dp moon glyph 9 dp from the top.
    FrameLayout d = new FrameLayout(this);
    GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
        new int[] { 0xFF8B5CF6, 0xFF7C3AED, 0xFF4C1D95 });
    g.setCornerRadius(dp(Math.max(3, w / 8)));
    g.setStroke(dp(1), 0xFFF5C96B);
    d.setBackground(g);
    View bar = new View(this); bar.setBackgroundColor(0xFFF5C96B);
    FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(MATCH_PARENT, dp(Math.max(3, h / 8)));
    blp.gravity = Gravity.TOP; blp.topMargin = dp(Math.round(h * 0.44f));
    d.addView(bar, blp);
    int glyph = Math.max(7, Math.round(w * 0.34f));
    View moonGlyph = Glyphs.of(this, Glyphs.MOON, glyph, 0xFFF5C96B);
    FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(dp(glyph), dp(glyph));
    slp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL; slp.topMargin = dp(Math.round(h * 0.14f));
    d.addView(moonGlyph, slp);
    return d;
  }

  /** a round avatar frame with a gold ring */
  private FrameLayout circleFrame() {
    FrameLayout f = new FrameLayout(this);
    GradientDrawable g = new GradientDrawable();
    g.setShape(GradientDrawable.OVAL);
    g.setColor(0xFF17102E); g.setStroke(dp(2), 0xFFF5C96B);
    f.setBackground(g);
    return f;
  }
  /** the boss's own art, cropped to the ring */
  private View bossAvatar() {
    // Uses bossAsset when set, else a name built from bossN padded to two digits (7 gives
    // boss_07.png, 12 gives boss_12.png). With no bitmap only the gold ring shows.
    FrameLayout c = circleFrame();
    Card fake = new Card(); fake.artKind = "boss";
    fake.artRef = (bossAsset != null && !bossAsset.isEmpty()) ? bossAsset
        : "boss_" + (bossN < 10 ? "0" : "") + bossN + ".png";
    Bitmap art = CardUi.artBitmap(this, fake);
    if (art != null) {
      ImageView iv = new ImageView(this);
      iv.setImageBitmap(art); iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
      iv.setOutlineProvider(new ViewOutlineProvider() {
        @Override public void getOutline(View v, Outline o) { o.setOval(0, 0, v.getWidth(), v.getHeight()); }
      });
      iv.setClipToOutline(true);
      c.addView(iv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }
    return c;
  }
  /**
   * My avatar is always the Star drawable, whatever the mode.
   */
  private View starAvatar() {
    FrameLayout c = circleFrame();
    ImageView star = new ImageView(this);
    star.setImageResource(R.drawable.star_hello);
    star.setScaleType(ImageView.ScaleType.FIT_CENTER);
    star.setPadding(dp(3), dp(3), dp(3), dp(3));
    c.addView(star, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    return c;
  }
  /**
   * Returns the active profile's name in upper case, or YOU when it is missing or empty or the
   * lookup throws.
   */
  private String myName() {
    try {
      JSONObject p = Store.profileById(this, pid);
      if (p != null) { String n = p.optString("name", ""); if (!n.isEmpty()) return n.toUpperCase(Locale.US); }
    } catch (Exception ignored) {}
    return "YOU";
  }

  /**
   * Builds one mat header: avatar, name, caption, the foe's face-down hand and a Light ring. It
   * stores the Light TextView in foeLightTv or meLightTv; render does nothing until foeLightTv is
   * set.
   */
  private LinearLayout matHead(boolean foeSide) {
    LinearLayout h = new LinearLayout(this); h.setOrientation(LinearLayout.HORIZONTAL);
    h.setGravity(Gravity.CENTER_VERTICAL);
    h.setPadding(dp(12), dp(8), dp(12), dp(2));
    h.addView(foeSide ? bossAvatar() : starAvatar(), new LinearLayout.LayoutParams(dp(36), dp(36)));
    LinearLayout names = new LinearLayout(this); names.setOrientation(LinearLayout.VERTICAL);
    names.addView(Ui.heading(this, foeSide ? bossName.toUpperCase(Locale.US) : myName(), 13, Color.WHITE));
    // Shared duels, the lesson and boss duels each get their own caption on the foe mat.
    TextView cap = Ui.tv(this, foeSide
        ? (sessionId != null ? "WATCH THE TOP MAT" : tutorial ? "TRAINING DUEL" : "BOSS " + bossN + " OF 20")
        : "YOUR MAT", 8, MAT_FAINT, true);
    cap.setLetterSpacing(0.12f); names.addView(cap);
    LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
    nlp.leftMargin = dp(9); h.addView(names, nlp);
    // the foe's hand shows as face-down backs
    if (foeSide) {
      foeHandBox = new LinearLayout(this); foeHandBox.setOrientation(LinearLayout.HORIZONTAL);
      foeHandBox.setGravity(Gravity.CENTER_VERTICAL);
      LinearLayout.LayoutParams hblp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); hblp.rightMargin = dp(9);
      h.addView(foeHandBox, hblp);
    }
    FrameLayout ring = new FrameLayout(this); // the Light counter
    GradientDrawable pip = new GradientDrawable(); pip.setShape(GradientDrawable.OVAL);
    pip.setColor(0xFF17102E); pip.setStroke(dp(2), 0xFFF5C96B); ring.setBackground(pip);
    LinearLayout lcol = new LinearLayout(this); lcol.setOrientation(LinearLayout.VERTICAL);
    lcol.setGravity(Gravity.CENTER);
    TextView lv = Ui.tv(this, "20", 16, Color.WHITE, true); lv.setGravity(Gravity.CENTER_HORIZONTAL); lcol.addView(lv);
    TextView ll = Ui.tv(this, "LIGHT", 6, 0xFFF5C96B, true); ll.setGravity(Gravity.CENTER_HORIZONTAL); ll.setLetterSpacing(0.14f);
    lcol.addView(ll);
    ring.addView(lcol, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    h.addView(ring, new LinearLayout.LayoutParams(dp(46), dp(46)));
    if (foeSide) foeLightTv = lv; else meLightTv = lv;
    return h;
  }

  /**
   * A white count pill; render and renderGrave set its number.
   */
  private TextView countBadge() {
    TextView c = Ui.tv(this, "0", 9, 0xFF232033, true);
    c.setGravity(Gravity.CENTER);
    c.setBackground(roundBg(0xFFFFFFFF, 8, 0, 0));
    c.setPadding(dp(6), dp(1), dp(6), dp(1));
    return c;
  }

  /** deck pile with its count badge, and the forgotten pile below */
  private LinearLayout pilesColumn(boolean foeSide) {
    // Deck pile with a count badge, and an empty Forgotten frame below it. The badge and frame are
    // kept in fields so render can refresh them.
    LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
    FrameLayout deck = new FrameLayout(this);
    deck.addView(tinyBack(48, 66), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    TextView cnt = countBadge();
    FrameLayout.LayoutParams clp2 = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    clp2.gravity = Gravity.END | Gravity.BOTTOM; clp2.rightMargin = dp(-4); clp2.bottomMargin = dp(-4);
    deck.addView(cnt, clp2);
    col.addView(deck, new LinearLayout.LayoutParams(dp(48), dp(66)));
    FrameLayout grave = new FrameLayout(this);
    LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(dp(48), dp(66)); glp.topMargin = dp(7);
    col.addView(grave, glp);
    if (foeSide) { foeDeckTv = cnt; foeGraveBox = grave; }
    else { meDeckTv = cnt; meGraveBox = grave; }
    return col;
  }

  /**
   * A horizontal row that centres its children, with a minimum height in dp.
   */
  private LinearLayout slotRow(int minH) {
    LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL);
    r.setGravity(Gravity.CENTER);
    r.setMinimumHeight(dp(minH));
    return r;
  }

  /**
   * Builds the whole table once the sides exist and installs it as the content view, assigning
   * every view field that render and the handlers use. In the lesson it also floats the coach
   * bubble over the table.
   */
  private void buildUi() {
    FrameLayout root = new FrameLayout(this);
    LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
    col.setBackgroundColor(FELT); // the dark felt table surface
    root.addView(col, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    // slim header: status plus the one escape hatch
    LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL);
    top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(14), dp(10), dp(14), dp(2));
    // Boss and tutorial duels have no oppName: the boss is the opponent.
    String opp = oppName != null ? oppName : bossName;
    TextView stat = Ui.tv(this, myName() + " vs " + (opp == null ? "" : opp.toUpperCase(Locale.US))
        + (nbMode ? " \u00b7 NEARBY DUEL" : sessionId != null ? " \u00b7 FAMILY DUEL" : " \u00b7 BOSS DUEL"), 11, MAT_TEXT, true);
    stat.setLetterSpacing(0.14f);
    top.addView(stat, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    // shown once the other player has gone quiet for a while
    claimBtn = Ui.tv(this, "Claim the win", 11, 0xFF4C1D95, true); claimBtn.setGravity(Gravity.CENTER);
    claimBtn.setBackground(roundBg(0xFFF5C96B, 99, 0xFFC99A2E, 1)); claimBtn.setPadding(dp(12), dp(6), dp(12), dp(6));
    claimBtn.setVisibility(View.GONE);
    // Hidden until updateClaimVisibility shows it after ten quiet minutes in a server duel.
    claimBtn.setOnClickListener(v -> confirmClaim());
    LinearLayout.LayoutParams clp0 = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); clp0.rightMargin = dp(8);
    top.addView(claimBtn, clp0);
    TextView leave = Ui.tv(this, "Leave", 11, MAT_TEXT, true); leave.setGravity(Gravity.CENTER);
    leave.setBackground(roundBg(0x14FFFFFF, 99, 0x66B7A8E8, 1));
    leave.setPadding(dp(12), dp(6), dp(12), dp(6));
    // leaving a live match always asks first, and counts as a loss
    leave.setOnClickListener(v -> confirmLeave());
    top.addView(leave);
    col.addView(top);

    ScrollView tableScroll = new ScrollView(this);
    tableScroll.setFillViewport(true);
    LinearLayout table = new LinearLayout(this); table.setOrientation(LinearLayout.VERTICAL);
    table.setPadding(dp(10), dp(12), dp(10), dp(6));
    tableScroll.addView(table);
    col.addView(tableScroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

    // foe mat: head, piles, place and field rows
    LinearLayout foeMat = new LinearLayout(this); foeMat.setOrientation(LinearLayout.VERTICAL);
    foeMat.setBackground(matBg(0xFF341D68, 0xFF2E1A5E));
    foeMat.setPadding(dp(2), dp(2), dp(2), dp(10));
    foeMat.addView(matHead(true));
    LinearLayout foeTop = new LinearLayout(this); foeTop.setOrientation(LinearLayout.HORIZONTAL);
    foeTop.setPadding(dp(10), dp(4), dp(10), 0);
    foeTop.addView(pilesColumn(true), new LinearLayout.LayoutParams(dp(48), WRAP_CONTENT));
    LinearLayout foeRows = new LinearLayout(this); foeRows.setOrientation(LinearLayout.VERTICAL);
    // The foe's Place row sits above its field and mine sits below my field, so the two fields
    // face each other across the turn row.
    foePlaceRow = slotRow(104);
    foeFieldRow = slotRow(124);
    foeRows.addView(foePlaceRow);
    LinearLayout.LayoutParams flp2 = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); flp2.topMargin = dp(7);
    foeRows.addView(foeFieldRow, flp2);
    LinearLayout.LayoutParams frlp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); frlp.leftMargin = dp(8);
    foeTop.addView(foeRows, frlp);
    foeMat.addView(foeTop);
    table.addView(foeMat);

    LinearLayout turnRow = new LinearLayout(this); turnRow.setOrientation(LinearLayout.HORIZONTAL);
    turnRow.setGravity(Gravity.CENTER_VERTICAL); turnRow.setPadding(dp(2), dp(9), dp(2), dp(3));
    View tl = new View(this); tl.setBackgroundColor(0x40F5C96B); // a rule either side of the chip
    turnRow.addView(tl, new LinearLayout.LayoutParams(0, dp(2), 1));
    turnChipBox = new LinearLayout(this); turnChipBox.setOrientation(LinearLayout.HORIZONTAL);
    turnChipBox.setGravity(Gravity.CENTER); turnChipBox.setBackground(roundBg(0xFF4C1D95, 20, 0, 0));
    turnChipBox.setPadding(dp(15), dp(7), dp(15), dp(8));
    turnChipTv = Ui.tv(this, "YOUR TURN", 12, 0xFFFFFFFF, true); turnChipTv.setLetterSpacing(0.13f);
    turnChipBox.addView(turnChipTv);
    LinearLayout.LayoutParams tlp2 = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    tlp2.leftMargin = dp(10); tlp2.rightMargin = dp(10);
    turnRow.addView(turnChipBox, tlp2);
    View tr = new View(this); tr.setBackgroundColor(0x40F5C96B);
    turnRow.addView(tr, new LinearLayout.LayoutParams(0, dp(2), 1));
    table.addView(turnRow);
    statusTv = Ui.tv(this, "", 12, MAT_TEXT, true); statusTv.setGravity(Gravity.CENTER_HORIZONTAL);
    statusTv.setPadding(dp(16), dp(1), dp(16), dp(7));
    table.addView(statusTv);

    LinearLayout meMat = new LinearLayout(this); meMat.setOrientation(LinearLayout.VERTICAL);
    meMat.setBackground(matBg(0xFF3A1E73, 0xFF46248A));
    meMat.setPadding(dp(2), dp(8), dp(2), dp(4));
    LinearLayout meTop = new LinearLayout(this); meTop.setOrientation(LinearLayout.HORIZONTAL);
    meTop.setPadding(dp(10), dp(2), dp(10), 0);
    LinearLayout meRows = new LinearLayout(this); meRows.setOrientation(LinearLayout.VERTICAL);
    meFieldRow = slotRow(124);
    mePlaceRow = slotRow(104);
    meRows.addView(meFieldRow);
    LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); mlp.topMargin = dp(7);
    meRows.addView(mePlaceRow, mlp);
    LinearLayout.LayoutParams mrlp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); mrlp.rightMargin = dp(8);
    meTop.addView(meRows, mrlp);
    meTop.addView(pilesColumn(false), new LinearLayout.LayoutParams(dp(48), WRAP_CONTENT));
    meMat.addView(meTop);
    meMat.addView(matHead(false));
    table.addView(meMat);

    TextView handLabel = Ui.tv(this, "YOUR HAND \u00b7 TAP TO PICK A CARD", 9, MAT_FAINT, true);
    handLabel.setLetterSpacing(0.16f); handLabel.setGravity(Gravity.CENTER_HORIZONTAL);
    handLabel.setPadding(0, dp(9), 0, 0);
    col.addView(handLabel);

    // appears above the hand once a card is picked
    handActionBar = new LinearLayout(this);
    handActionBar.setOrientation(LinearLayout.HORIZONTAL);
    handActionBar.setGravity(Gravity.CENTER);
    handActionBar.setPadding(dp(14), dp(8), dp(14), 0);
    handActionBar.setVisibility(View.GONE);
    col.addView(handActionBar);

    handScrollView = new HorizontalScrollView(this);
    handScrollView.setHorizontalScrollBarEnabled(false);
    handScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    handRow = new LinearLayout(this); handRow.setOrientation(LinearLayout.HORIZONTAL);
    handRow.setGravity(Gravity.CENTER_VERTICAL);
    handRow.setPadding(dp(14), dp(16), dp(14), dp(6));
    handScrollView.addView(handRow, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, WRAP_CONTENT));
    col.addView(handScrollView, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    LinearLayout footBar = new LinearLayout(this); footBar.setOrientation(LinearLayout.HORIZONTAL);
    footBar.setGravity(Gravity.CENTER_VERTICAL);
    footBar.setPadding(dp(16), dp(7), dp(16), dp(14));
    LinearLayout mb = new LinearLayout(this); mb.setOrientation(LinearLayout.VERTICAL);
    TextView mcap = Ui.tv(this, "MOONLIGHT", 8, MAT_FAINT, true); mcap.setLetterSpacing(0.12f);
    mb.addView(mcap);
    meMoonsBox = new LinearLayout(this); meMoonsBox.setOrientation(LinearLayout.HORIZONTAL);
    LinearLayout.LayoutParams mblp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); mblp.topMargin = dp(2);
    mb.addView(meMoonsBox, mblp);
    meMoonTv = Ui.tv(this, "", 8, MAT_FAINT, true); mb.addView(meMoonTv);
    footBar.addView(mb, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    endTurnBtn = Ui.purpleButton(this, "END TURN");
    // In a shared duel the tap records an end move before ending the turn, and is ignored unless
    // it is my live turn. In solo duels it is ignored while busy or over, and the lesson refuses
    // until the current beat allows it.
    endTurnBtn.setOnClickListener(v -> {
      if (sessionId != null) {
        if (!busy && !over && myTurnActive) {
          try { JSONObject r = new JSONObject(); r.put("t", "end"); sendMove(r); } catch (Exception ignored) {}
          endTurn(me);
        }
        return;
      }
      if (busy || over) return;
      if (tutorial && !tutEndTurnOk()) { log("Star is coaching this beat. Follow the bubble."); return; }
      log("You pass the turn.");
      endTurn(me);
    });
    footBar.addView(endTurnBtn, new LinearLayout.LayoutParams(dp(168), WRAP_CONTENT));
    TextView concede = Ui.tv(this, "Concede", 12, MAT_FAINT, true);
    concede.setOnClickListener(v -> { if (!over) endGame(foe, "You conceded."); });
    LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); clp.leftMargin = dp(12);
    footBar.addView(concede, clp);
    concede.setVisibility(View.GONE); // hidden; leaving goes through the Leave button
    col.addView(footBar);
    TextView warn = Ui.tv(this, "Leaving now counts as a loss. The Leave button always asks first.", 10, MAT_FAINT, true);
    warn.setGravity(Gravity.CENTER_HORIZONTAL); warn.setPadding(dp(16), 0, dp(16), dp(10));
    col.addView(warn);

    setContentView(root);

    // Added to the root FrameLayout, so updateCoach can move it between top and bottom over the
    // table.
    if (tutorial) {
      coachBox = buildCoach();
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
      lp.gravity = Gravity.BOTTOM; lp.leftMargin = dp(12); lp.rightMargin = dp(12); lp.bottomMargin = dp(12);
      root.addView(coachBox, lp);
    }
  }

  /** END TURN is allowed only once the current beat's action is done */
  private boolean tutEndTurnOk() {
    // Beat 2 waits for the pup to be out and beat 3 for the trade. Beat 5 and later are free,
    // while beats 1 and 4 refuse END TURN.
    if (tutStep == 2) return tutPupOut;
    if (tutStep == 3) return tutTraded;
    return tutStep >= 5;
  }

  /**
   * Builds the coach bubble with empty text; updateCoach fills the title, body, NEXT visibility
   * and dots on each render.
   */
  private FrameLayout buildCoach() {
    FrameLayout box = new FrameLayout(this);
    box.setBackground(roundBg(0xFFFFFFFF, 20, 0, 0));
    box.setPadding(dp(13), dp(12), dp(15), dp(12));
    LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
    row.addView(starAvatar(), new LinearLayout.LayoutParams(dp(46), dp(46)));
    LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
    coachTitle = Ui.tv(this, "", 11, 0xFF7C3AED, true); coachTitle.setLetterSpacing(0.1f); col.addView(coachTitle);
    coachBody = Ui.tv(this, "", 13, 0xFF232033, false);
    LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); blp.topMargin = dp(2);
    col.addView(coachBody, blp);

    LinearLayout foot = new LinearLayout(this); foot.setOrientation(LinearLayout.HORIZONTAL);
    foot.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); flp.topMargin = dp(9);
    LinearLayout dots = new LinearLayout(this); dots.setOrientation(LinearLayout.HORIZONTAL);
    dots.setGravity(Gravity.CENTER_VERTICAL);
    for (int i = 0; i < 7; i++) {
      View dot = new View(this);
      LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(dp(7), dp(7));
      if (i > 0) dlp.leftMargin = dp(4);
      dots.addView(dot, dlp);
      coachDotViews[i] = dot;
    }
    foot.addView(dots, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    coachNext = Ui.tv(this, "NEXT", 12, 0xFFFFFFFF, true); coachNext.setLetterSpacing(0.08f);
    coachNext.setGravity(Gravity.CENTER);
    coachNext.setBackground(roundBg(0xFF7C3AED, 99, 0, 0));
    coachNext.setPadding(dp(15), dp(6), dp(15), dp(6));
    coachNext.setOnClickListener(v -> { // beat 1 is a tap, everything after is earned by playing
      if (tutStep == 1) { tutStep = 2; render(); }
    });
    foot.addView(coachNext);
    TextView skip = Ui.tv(this, "SKIP", 10, 0xFF4C1D95, true); skip.setLetterSpacing(0.1f);
    skip.setGravity(Gravity.CENTER);
    skip.setBackground(roundBg(0xFFEDE9FE, 99, 0, 0));
    skip.setPadding(dp(13), dp(6), dp(13), dp(6));
    // Skipping leaves the lesson with no pack and without setting tutorial_done.
    skip.setOnClickListener(v -> { if (tutorial) finish(); });
    LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); slp.leftMargin = dp(8);
    foot.addView(skip, slp);
    col.addView(foot, flp);

    LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
    rlp.leftMargin = dp(11);
    row.addView(col, rlp);
    box.addView(row, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    return box;
  }

  private void updateCoach() {
    // Called from every render; rewrites the bubble for the current beat.
    if (!tutorial || coachBox == null) return;
    String title, body; boolean next = false, raise = false;
    switch (tutStep) {
      case 1:
        title = "WELCOME TO YOUR FIRST DUEL";
        body = "This is the table. The boss sits across from you on the far mat; your mat is down here. "
             + "Put out the other side's Light before yours goes out, and you win.";
        next = true; break;
      case 2:
        // Beat 2 has two messages, one before the pup is played and one after.
        if (!tutPupOut) {
          title = "CARDS COST MOONLIGHT";
          body = "See the moons under your mat? They fill a little more every turn. Comet Pup costs 1 moon. Tap the pup to pick it up, then tap PLAY to put it out.";
          raise = true;
        } else {
          title = "COMET PUP IS OUT";
          body = "Friends need a turn to wake up before they can fight. Tap END TURN and let the Gloom have its go.";
        }
        break;
      case 3:
        if (!tutTraded) {
          title = "FRIENDS TRADE BLOWS";
          body = "Your pup woke up READY. Tap it, then tap Moon Hog. POW 3 bites HP 5, and the hog bites back. Whoever falls goes to the Forgotten pile.";
        } else {
          title = "BOTH STILL STANDING";
          body = "That is a trade: POW bites HP, and whoever falls goes to the Forgotten pile. Tap END TURN. Moon Hog has a plan of its own.";
        }
        break;
      case 4:
        title = "YOUR LIGHT, YOUR CALL";
        body = "Moon Hog is swinging at your Light, not at a friend. A friend can step in and block, or you can take the hit. You choose, every single time.";
        raise = true; break;
      case 5:
        title = "WORDS ARE SELUNE PHRASES";
        body = "Vesa! means Thank you! See the gold star on it? You mastered that word in lessons, so it is KNOWN, and known cards fight stronger. Tap Vesa! to heal your Light.";
        raise = true; break;
      case 6:
        title = "PLACES STAY AND HELP";
        body = "kastel is a Place: a castle. It sits on your back row and, while it stands, all your friends get +1 HP. Tap kastel to pick it up, then tap PLAY.";
        raise = true; break;
      default:
        title = "ONE LAST SWING";
        body = "Moon Hog has shuffled off to the Forgotten, and the Gloom is down to 3 Light. Tap your ready friend, then tap it again to swing at the Gloom's Light.";
        break;
    }
    coachTitle.setText(title);
    coachBody.setText(body);
    // Only beat 1 shows NEXT; later beats advance from play.
    coachNext.setVisibility(next ? View.VISIBLE : View.GONE);
    for (int i = 0; i < coachDotViews.length; i++) {
      GradientDrawable d = new GradientDrawable(); d.setShape(GradientDrawable.OVAL);
      // Example: at beat 3 the first three dots are filled.
      d.setColor(i < tutStep ? 0xFF7C3AED : 0xFFEDE9FE);
      coachDotViews[i].setBackground(d);
    }
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) coachBox.getLayoutParams();
    if (lp != null) {
      // A raised bubble sits 44 dp below the top; otherwise it rests 12 dp above the bottom.
      lp.gravity = raise ? Gravity.TOP : Gravity.BOTTOM;
      lp.topMargin = raise ? dp(44) : 0;
      lp.bottomMargin = raise ? 0 : dp(12);
      coachBox.setLayoutParams(lp);
    }
  }

  /**
   * Rebuilds the changing parts of the table from the two sides, so any state change only needs a
   * render afterwards.
   */
  private void render() {
    if (foeLightTv == null) return; // UI not built yet
    // Light is shown floored at 0, though the value itself can go negative.
    foeLightTv.setText("" + Math.max(0, foe.light));
    meLightTv.setText("" + Math.max(0, me.light));
    foeDeckTv.setText("" + foe.deck.size());
    meDeckTv.setText("" + me.deck.size());
    renderGrave(foeGraveBox, foe);
    renderGrave(meGraveBox, me);
    renderPlace(foePlaceRow, foe, false);
    renderPlace(mePlaceRow, me, true);
    renderField(foeFieldRow, foe, false);
    renderField(meFieldRow, me, true);
    renderFoeHand();
    renderHand();

    if (sessionId != null) {
      // Shared duels use gold for my turn and name the other player on theirs. Boss duels use
      // purple for my turn and gold for the boss turn.
      turnChipTv.setText(myTurnActive ? "YOUR TURN" : (oppName == null ? "THEIR TURN" : oppName.toUpperCase(Locale.US) + "'S TURN"));
      turnChipTv.setTextColor(myTurnActive ? 0xFF4C1D95 : 0xFFEDE9FE);
      turnChipBox.setBackground(roundBg(myTurnActive ? 0xFFF5C96B : 0xFF4C1D95, 20, 0, 0));
    } else {
      turnChipTv.setText(myTurnActive ? "YOUR TURN \u00b7 ATTACK" : "BOSS TURN");
      turnChipTv.setTextColor(myTurnActive ? 0xFFFFFFFF : 0xFF4C1D95);
      turnChipBox.setBackground(roundBg(myTurnActive ? 0xFF4C1D95 : 0xFFC99A2E, 20, 0, 0));
    }
    meMoonsBox.removeAllViews();
    // Draws one moon per point of moonMax, lit for the unspent ones; moon 2 of 4 shows two lit and
    // two dimmed.
    for (int i = 0; i < me.moonMax; i++) {
      int col = i < me.moon ? 0xFFF5C96B : 0xFF4A3D78; // spent moons are dimmed
      LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(dp(13), dp(13));
      if (i > 0) mlp.leftMargin = dp(2);
      meMoonsBox.addView(Glyphs.of(this, Glyphs.MOON, 13, col), mlp);
    }
    meMoonTv.setText(me.moon + " OF " + me.moonMax + " \u00b7 GROWS EACH TURN");
    // END TURN is greyed out while busy or over, and its click handler checks the same again.
    endTurnBtn.setEnabled(!busy && !over);
    if (statusTv != null && logLine != null) statusTv.setText(logLine);
    updateCoach();
  }

  /**
   * Redraws one Forgotten pile: dimmed art of the newest card, the label and a count badge.
   */
  private void renderGrave(FrameLayout box, Side s) {
    if (box == null) return;
    box.removeAllViews(); // the count badge is a child too, so it re-lands on top correctly
    box.setBackground(roundBg(0xFF1B1038, 8, 0x66B7A8E8, 1));
    if (!s.grave.isEmpty()) {
      Card top = s.grave.get(s.grave.size() - 1); // the most recent fallen
      Bitmap art = CardUi.artBitmap(this, top);
      if (art != null) {
        ImageView iv = new ImageView(this); iv.setImageBitmap(art);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP); iv.setAlpha(0.55f);
        clipRoundView(iv, dp(8));
        box.addView(iv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
      }
    }
    TextView lab = Ui.tv(this, "FORGOTTEN", 6, MAT_TEXT, true); lab.setGravity(Gravity.CENTER_HORIZONTAL);
    FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    tlp.gravity = Gravity.BOTTOM; tlp.bottomMargin = dp(3);
    box.addView(lab, tlp);
    TextView cnt = countBadge();
    cnt.setText("" + s.grave.size());
    FrameLayout.LayoutParams tlp2 = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    tlp2.gravity = Gravity.END | Gravity.BOTTOM; tlp2.rightMargin = dp(-4); tlp2.bottomMargin = dp(-4);
    box.addView(cnt, tlp2);
  }

  /**
   * An empty slot is a small PLACE outline; a claimed Place shows its mini card, with a long-press
   * for the close-up.
   */
  private void renderPlace(LinearLayout row, Side s, boolean mine) {
    row.removeAllViews();
    if (s.place == null) {
      row.setMinimumHeight(dp(28)); // just a small empty PLACE slot
      FrameLayout empty = new FrameLayout(this);
      empty.setBackground(roundBg(0x00000000, 10, 0x40B7A8E8, 1));
      TextView lab = Ui.tv(this, "PLACE", 7, MAT_FAINT, true); lab.setLetterSpacing(0.14f); lab.setGravity(Gravity.CENTER);
      empty.addView(lab, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
      row.addView(empty, new LinearLayout.LayoutParams(dp(74), dp(26)));
      return;
    }
    row.setMinimumHeight(dp(104));
    View mc = CardUi.mini(this, s.place, 74, known(s, s.place));
    mc.setOnLongClickListener(v -> { showCloseUpPlace(s); return true; });
    row.addView(mc, new LinearLayout.LayoutParams(dp(74), dp(104)));
  }

  /**
   * Shows at most seven backs, then a count; a hand of 9 shows seven backs and +2.
   */
  private void renderFoeHand() {
    if (foeHandBox == null) return;
    foeHandBox.removeAllViews();
    int show = Math.min(foe.hand.size(), 7); // up to seven backs, then a +N count
    for (int i = 0; i < show; i++) {
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(22), dp(31));
      if (i > 0) lp.leftMargin = dp(4);
      foeHandBox.addView(tinyBack(22, 31), lp);
    }
    if (foe.hand.size() > 7) {
      TextView more = Ui.tv(this, "+" + (foe.hand.size() - 7), 10, MAT_TEXT, true);
      LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); mlp.leftMargin = dp(4);
      foeHandBox.addView(more, mlp);
    }
  }

  /**
   * Redraws my hand. Each card dims when it cannot be played, tutorial copies get a tag, the
   * picked or coached card is raised and ringed, and the row scrolls to it.
   */
  private void renderHand() {
    renderHandActionBar();
    handRow.removeAllViews();
    if (me.hand.isEmpty()) {
      TextView none = Ui.tv(this, "No cards in hand", 11, MAT_FAINT, true);
      handRow.addView(none);
      return;
    }
    // fit the hand to the screen, tightening the gap when it overflows
    int screenDp = Math.round(getResources().getDisplayMetrics().widthPixels
        / getResources().getDisplayMetrics().density);
    int count = me.hand.size();
    // Card height keeps the 1.408 ratio, so 108 dp wide is 152 dp tall.
    int wHand = 108, hHand = Math.round(1.408f * wHand);
    int rowSpace = screenDp - 16;
    int gap = 6;
    int packed = count * wHand + (count - 1) * gap;
    // On overflow the gap shrinks by the overflow spread over the gaps, rounded up, by at most 24
    // dp, so cards may overlap. Example: 360 dp screen with 4 cards: room 344, packed 450, shrink
    // ceil(106/3) = 36 capped at 24, gap -18, row 378 dp.
    if (packed > rowSpace && count > 1)
      gap = 6 - Math.min(24, (packed - rowSpace + count - 2) / (count - 1));
    int packedW = count * wHand + (count - 1) * gap;
    // Centres the row in pixels with at least 8 dp on each side; a row wider than the screen keeps
    // the 8 dp inset and scrolls.
    int inset = Math.max(dp(8), Math.round((getResources().getDisplayMetrics().widthPixels
        - dp(packedW)) / 2f));
    handRow.setPadding(inset, dp(16), inset, dp(6));
    int selIndex = -1;
    for (int i = 0; i < count; i++) {
      Card c = me.hand.get(i);
      FrameLayout wrap = new FrameLayout(this);
      boolean playable = !busy && !over && costOf(me, c) <= me.moon
          && (!c.isFriend() || me.field.size() < 5);
      // The hand shows known status from saved progress; in the lesson Vesa is also shown as
      // known, as the coach says.
      View mc = CardUi.mini(this, c, 108, Cards.isKnown(this, pid, c) || (tutorial && c == tutVesa));
      if (!playable) mc.setAlpha(0.45f);
      wrap.addView(mc, new FrameLayout.LayoutParams(dp(108), dp(hHand)));
      // practice copies wear a tag
      if (isPracticeCopy(c)) {
        TextView pr = Ui.tv(this, "PRACTICE", 9, 0xFFFFFFFF, true);
        pr.setBackground(roundBg(0xFF4C1D95, 6, 0, 0));
        pr.setPadding(dp(5), dp(2), dp(5), dp(2));
        FrameLayout.LayoutParams prlp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        prlp.gravity = Gravity.TOP | Gravity.START; prlp.leftMargin = dp(5); prlp.topMargin = dp(5);
        wrap.addView(pr, prlp);
      }
      // in the tutorial the card the coach wants is raised before it is picked
      boolean pointed = selectedHand == null && pendingCard == null && tutorial
          && ((tutStep == 2 && !tutPupOut && c == tutPup) || (tutStep == 5 && c == tutVesa)
              || (tutStep == 6 && c == tutPlace));
      // picked covers the pending card, the selected card and the coached card; the last one found
      // is the one scrolled to.
      boolean picked = pendingCard == c || selectedHand == c || pointed;
      if (picked) selIndex = i;
      if (picked) {
        wrap.setTranslationY(dp(-12)); // the chosen card rises out of the fan
        wrap.setTranslationZ(dp(6));
        View ring = new View(this);
        int ringRadius = Math.max(6, Math.round(0.07f * wHand));
        ring.setBackground(roundBg(0, ringRadius, 0xFFF5C96B, 3)); // the selection ring
        wrap.addView(ring, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
      }
      wrap.setOnClickListener(v -> onHandTap(c));
      wrap.setOnLongClickListener(v -> { showCloseUpHand(c); return true; });
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(wHand), dp(hHand));
      if (i < count - 1) lp.rightMargin = dp(gap);
      handRow.addView(wrap, lp);
    }
    // scroll the raised card into view
    if (selIndex >= 0 && handScrollView != null) {
      int scrollTo = selIndex;
      // Posted so the row is laid out before the child's left edge is read; it scrolls to 24 dp
      // before the raised card.
      handRow.post(() -> {
        if (scrollTo < handRow.getChildCount()) {
          View sc = handRow.getChildAt(scrollTo);
          handScrollView.smoothScrollTo(Math.max(0, sc.getLeft() - dp(24)), 0);
        }
      });
    }
  }

  /** PLAY / LOOK CLOSE / PUT BACK for the picked hand card */
  private void renderHandActionBar() {
    // The bar shows only for a picked card that is still in my hand, with no target pending and
    // the duel running.
    if (handActionBar == null) return;
    handActionBar.removeAllViews();
    if (selectedHand == null || pendingCard != null || over || !me.hand.contains(selectedHand)) {
      handActionBar.setVisibility(View.GONE);
      return;
    }
    handActionBar.setVisibility(View.VISIBLE);
    Card sel = selectedHand;
    // playable also needs my turn and, in the lesson, the beat's own card; when it is false, PLAY
    // is dimmed.
    boolean playable = !busy && myTurnActive && costOf(me, sel) <= me.moon
        && (!sel.isFriend() || me.field.size() < 5)
        && (!tutorial || tutHandAllowed(sel));
    TextView play = actionPill("PLAY \u00b7 COST " + costOf(me, sel), 0xFF7C3AED, 0xFFFFFFFF, 0);
    if (!playable) play.setAlpha(0.45f);
    play.setOnClickListener(v -> {
      // The click checks again that the same card is still picked and the table is idle;
      // playCardNow checks Moonlight and the field.
      if (busy || over || selectedHand != sel) return;
      selectedHand = null;
      playCardNow(sel);
    });
    handActionBar.addView(play, pillLp());
    TextView look = actionPill("LOOK CLOSE", 0xFFFFFFFF, 0xFF4C1D95, 0);
    look.setOnClickListener(v -> showCloseUpHand(sel));
    handActionBar.addView(look, pillLp());
    TextView putBack = actionPill("PUT BACK", 0x00000000, 0xFFCFC4F5, 0x66CFC4F5);
    putBack.setOnClickListener(v -> { selectedHand = null; render(); });
    handActionBar.addView(putBack, pillLp());
  }

  /**
   * Shared layout for the action pills: an 8 dp gap on the right.
   */
  private LinearLayout.LayoutParams pillLp() {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    lp.rightMargin = dp(8);
    return lp;
  }

  /**
   * A round pill; border 0 means no stroke.
   */
  private TextView actionPill(String text, int bg, int textColor, int border) {
    TextView pill = Ui.tv(this, text, 12, textColor, true);
    pill.setLetterSpacing(0.06f);
    pill.setGravity(Gravity.CENTER);
    pill.setBackground(roundBg(bg, 99, border, border != 0 ? 2 : 0));
    pill.setPadding(dp(15), dp(9), dp(15), dp(9));
    return pill;
  }

  /** close-up of a hand card, with PLAY when it can be played right now */
  private void showCloseUpHand(Card c) {
    // The close-up gets a PLAY action only when the card passes the action bar's tests right now
    // and no target is pending.
    boolean known = Cards.isKnown(this, pid, c) || (tutorial && c == tutVesa);
    boolean canPlay = !busy && !over && myTurnActive && pendingCard == null && me.hand.contains(c)
        && costOf(me, c) <= me.moon && (!c.isFriend() || me.field.size() < 5)
        && (!tutorial || tutHandAllowed(c));
    showCloseUp(c, known,
        isPracticeCopy(c) ? PRACTICE_NOTE : "Long-press any card to look close.",
        canPlay ? () -> { selectedHand = null; playCardNow(c); } : null);
  }

  private void showCloseUpField(Side s, FieldFriend f) {
    // Works on a copy so the close-up can show live POW and HP. Example: card HP 5, effHp 6 and 2
    // wounds make the close-up show HP 4 and note the wounds.
    Card c = copyOf(f.card);
    String note = null;
    // show the POW/HP it is fighting at right now
    if (f.card.isFriend()) {
      int pow = effPow(s, f), hp = Math.max(0, effHp(s, f) - f.wounds);
      c.pow = pow; c.hp = hp;
      note = "Right now on the table: POW " + pow + ", " + hp + " HP left"
          + (f.wounds > 0 ? " (" + f.wounds + " wounds)" : "") + ".";
    }
    // Practice copies keep the live-stats note and add the practice line below it.
    if (isPracticeCopy(f.card)) note = note == null ? PRACTICE_NOTE : note + "\n" + PRACTICE_NOTE;
    showCloseUp(c, known(s, f.card), note, null);
  }

  private void showCloseUpPlace(Side s) {
    if (s.place == null) return;
    showCloseUp(s.place, known(s, s.place),
        isPracticeCopy(s.place) ? PRACTICE_NOTE : "A Place stays out and keeps helping while it stands.", null);
  }

  /** a big close-up of one card, with an optional PLAY button */
  private void showCloseUp(Card c, boolean known, String note, Runnable play) {
    // Shared close-up dialog: the card at 240 dp, an optional note, PLAY when a runnable is given,
    // and PUT BACK. Both buttons close the dialog first.
    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setGravity(Gravity.CENTER_HORIZONTAL);
    col.setPadding(dp(18), dp(8), dp(18), dp(8));
    LinearLayout artRow = new LinearLayout(this);
    artRow.setGravity(Gravity.CENTER_HORIZONTAL);
    artRow.addView(CardUi.build(this, c, 240, known));
    col.addView(artRow);
    if (note != null) {
      TextView say = Ui.tv(this, note, 12, MAT_TEXT, true);
      say.setGravity(Gravity.CENTER_HORIZONTAL);
      LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
      slp.topMargin = dp(12);
      col.addView(say, slp);
    }
    LinearLayout actions = new LinearLayout(this);
    actions.setOrientation(LinearLayout.HORIZONTAL);
    actions.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); alp.topMargin = dp(16);
    col.addView(actions, alp);
    final AlertDialog[] ref = new AlertDialog[1];
    if (play != null) {
      TextView playNow = actionPill("PLAY CARD", 0xFF7C3AED, 0xFFFFFFFF, 0);
      playNow.setTextSize(14);
      playNow.setPadding(dp(22), dp(12), dp(22), dp(12));
      playNow.setOnClickListener(v -> { if (ref[0] != null) ref[0].dismiss(); play.run(); });
      LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); plp.rightMargin = dp(10);
      actions.addView(playNow, plp);
    }
    TextView back = actionPill("PUT BACK", 0xFFFFFFFF, 0xFF4C1D95, 0);
    back.setTextSize(14);
    back.setPadding(dp(22), dp(12), dp(22), dp(12));
    back.setOnClickListener(v -> { if (ref[0] != null) ref[0].dismiss(); });
    actions.addView(back);
    ref[0] = new AlertDialog.Builder(this).setView(col).create();
    // The window background is cleared on show, so only the card and buttons float over the table.
    ref[0].setOnShowListener(di -> { if (ref[0].getWindow() != null) ref[0].getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); });
    ref[0].show();
  }

  // card width for a field row of n friends
  private int frontWidth(int n) {
    // Card width in dp for n friends in a row, fitted to the screen after margins and clamped
    // between 46 and 88. Example: a 360 dp screen gives room 252, so three friends get 80 each and
    // five get 46.
    int screen = Math.round(getResources().getDisplayMetrics().widthPixels
        / getResources().getDisplayMetrics().density);
    int room = screen - 20 - 24 - 48 - 8 - 8;
    if (n <= 0) return 88;
    return Math.max(46, Math.min(88, (room - 6 * (n - 1)) / n));
  }

  private void renderField(LinearLayout row, Side s, boolean mine) {
    // Redraws one field row: mini cards with live POW and HP left, a wound badge, READY on my
    // friends that can attack now, a ring on the selected attacker, and a tilt on friends that
    // already attacked.
    row.removeAllViews();
    if (s.field.isEmpty()) {
      row.addView(Ui.tv(this, mine ? "Your field is empty" : bossName + " has no friends out", 11, MAT_FAINT, true));
      return;
    }
    int wFront = frontWidth(s.field.size()), hFront = Math.round(1.408f * wFront);
    int i = 0;
    for (FieldFriend f : new ArrayList<>(s.field)) {
      FrameLayout wrap = new FrameLayout(this);
      View mc = CardUi.mini(this, f.card, wFront, known(s, f.card),
          effPow(s, f), effHp(s, f) - f.wounds);
      wrap.addView(mc, new FrameLayout.LayoutParams(dp(wFront), dp(hFront)));
      if (f.wounds > 0) {
        TextView w = Ui.tv(this, "\u2212" + f.wounds, 9, 0xFF232033, true);
        w.setGravity(Gravity.CENTER);
        w.setBackground(roundBg(0xFFFFFFFF, 99, 0, 0));
        w.setPadding(dp(5), dp(1), dp(5), dp(1));
        FrameLayout.LayoutParams wlp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        wlp.gravity = Gravity.TOP | Gravity.END;
        wlp.topMargin = dp(Math.round(0.30f * wFront));
        wlp.rightMargin = dp(3);
        wrap.addView(w, wlp);
      }
      if (mine && myTurnActive && !busy && !over && ready(me, f)) {
        TextView rd = Ui.tv(this, "READY", 8, 0xFF4C1D95, true); rd.setLetterSpacing(0.1f); rd.setGravity(Gravity.CENTER);
        rd.setBackground(roundBg(0xFFF5C96B, 99, 0, 0));
        rd.setPadding(dp(7), dp(2), dp(7), dp(2));
        FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        rlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        rlp.bottomMargin = dp(Math.round(0.17f * wFront));
        wrap.addView(rd, rlp);
      }
      if (selectedAttacker == f) {
        View ring = new View(this);
        int ringRadius = Math.max(6, Math.round(0.07f * wFront));
        ring.setBackground(roundBg(0, ringRadius, 0xFFF5C96B, 3)); // the selection ring
        wrap.addView(ring, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
      }
      if (f.attacked) { wrap.setRotation(7); wrap.setAlpha(0.88f); }
      wrap.setOnClickListener(v -> onFieldTap(s, f));
      wrap.setOnLongClickListener(v -> { showCloseUpField(s, f); return true; });
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(wFront), dp(hFront));
      // Adds a margin after every card but the last.
      if (++i < s.field.size()) lp.rightMargin = dp(6);
      row.addView(wrap, lp);
    }
  }

  // --- input ---

  private Card selectedHand; // hand card picked but not yet resolved

  /**
   * Words that go through a target tap in playCardNow; all others resolve at once.
   */
  private boolean needsTarget(Card c) {
    switch (c.fxid) {
      case "heal_friend": case "heal_light_friend": case "buff_turn":
      case "buff_pow_turn": case "ready": return true;
      case "bounce": return true;
      default: return false;
    }
  }

  /**
   * In the lesson only the beat's own card may be picked or played, and beat 2 also stops once the
   * pup is out.
   */
  private boolean tutHandAllowed(Card c) {
    switch (tutStep) {
      case 2: return c == tutPup && !tutPupOut;
      case 5: return c == tutVesa;
      case 6: return c == tutPlace;
      default: return false; // combat beats follow the mats, not the hand
    }
  }

  private void onHandTap(Card c) {
    // Taps do nothing while busy or over.
    if (busy || over) return;
    // first tap selects, second tap on the same card plays it
    if (pendingCard != null) { // already waiting on a target; tap again to cancel
      // Tapping the pending card again cancels it; taps on other cards are ignored until a target
      // is chosen or the card is cancelled.
      if (pendingCard == c) { pendingCard = null; selectedHand = null; log("Cancelled."); render(); }
      return;
    }
    if (tutorial && !tutHandAllowed(c)) { log("Star is coaching this beat. Follow the bubble."); return; }
    // A second tap on the picked card plays it, the same as PLAY.
    if (selectedHand == c) {
      selectedHand = null;
      playCardNow(c);
      return;
    }
    selectedHand = c;
    render();
  }

  private void playCardNow(Card c) {
    // Puts a hand card into play. Things and targeted Words become pendingCard and finish in
    // onFieldTap; everything else plays at once through playFromHand.
    selectedHand = null;
    if (costOf(me, c) > me.moon) { log("Not enough Moonlight for " + c.name + "."); return; }
    if ("Thing".equals(c.type)) { // a Thing waits for a friend to hold it
      // A Thing with no friend on my field has no holder, so nothing is spent.
      if (me.field.isEmpty()) { log("Things need a friend to hold them."); return; }
      pendingCard = c; pendingFromHand = true;
      log("Tap one of your friends to give them " + c.name + ".");
      render();
      return;
    }
    if ("Word".equals(c.type) && needsTarget(c)) {
      // bounce can target either field, so it only fails when both fields are empty.
      if ("bounce".equals(c.fxid) && me.field.isEmpty() && foe.field.isEmpty()) { log("No friends to send home."); return; }
      pendingCard = c; pendingFromHand = true;
      log("bounce".equals(c.fxid) ? "Tap any friend to send them home." : "Tap one of your friends.");
      render();
      return;
    }
    if (c.isFriend() && me.field.size() >= 5) { log("Your field is full (5)."); return; }
    playFromHand(me, c);
    // The log is skipped when the play ended the duel, so the end text stays.
    if (!over && foe.light > 0 && me.light > 0) log("Played " + c.name + ".");
  }

  private void tutFieldTap(Side side, FieldFriend f) {
    // Beat 3: only the pup can be picked and only the hog can be its target, and the trade ends
    // the beat. All other taps get the coach line.
    if (tutStep == 3 && !tutTraded) {
      if (side == me && f.card == tutPup) {
        if (selectedAttacker == f) {
          selectedAttacker = null;
          log("Comet Pup stands down. Tap Moon Hog to trade blows.");
        } else if (ready(me, f)) {
          selectedAttacker = f;
          log("Comet Pup is ready. Now tap Moon Hog.");
        }
        render();
        return;
      }
      if (side == foe && f == tutHog && selectedAttacker != null && selectedAttacker.card == tutPup) {
        FieldFriend a = selectedAttacker;
        selectedAttacker = null;
        attackFriend(me, a, foe, f);
        tutTraded = true;
        log("Both still standing. That is a trade.");
        render();
        return;
      }
      log("Star is coaching this beat. Follow the bubble.");
      return;
    }
    // Beat 7: pick a ready friend of mine, then tap it again to hit the Gloom's Light.
    if (tutStep == 7 && side == me) {
      if (selectedAttacker == f) {
        selectedAttacker = null;
        attackFace(me, f, foe, this::render);
        render();
      } else if (ready(me, f)) {
        selectedAttacker = f;
        log(f.card.name + " is ready. Tap it again to swing at the Gloom.");
        render();
      }
      return;
    }
    if (tutStep != 3) log("Star is coaching this beat. Follow the bubble.");
  }

  /**
   * Handles field taps. A pending card takes this friend as its target first. Otherwise an enemy
   * friend is attacked by the selected friend, and my own friend is selected or, on a second tap,
   * swings at Light. The lesson goes to tutFieldTap instead.
   */
  private void onFieldTap(Side side, FieldFriend f) {
    if (busy || over) return;
    if (tutorial) { tutFieldTap(side, f); return; }
    if (pendingCard != null) { // a Thing or a targeted word is waiting for this tap
      Card c = pendingCard;
      // The playt move is recorded for bounce on any friend, or for another pending card on my own
      // friend. side is relative to the mover, so own means the mover's field on both phones; idx
      // is the friend's field index.
      if (sessionId != null && !applying && ("bounce".equals(c.fxid) || side == me)) {
        try {
          JSONObject r = new JSONObject(); r.put("t", "playt"); r.put("card", c.id);
          r.put("occ", handOccurrence(me, c)); r.put("side", side == me ? "own" : "foe");
          r.put("idx", side.field.indexOf(f)); sendMove(r);
        } catch (Exception ignored) {}
      }
      boolean done;
      if ("Thing".equals(c.type)) {
        // A Thing only goes to my own friend; tapping an enemy leaves it pending.
        done = side == me;
        if (done) {
          me.moon -= costOf(me, c); me.hand.remove(c);
          f.aPow += c.fxn; f.armHp += c.fxn2;
          if ("Treasure".equals(c.subtype)) f.spoils = true;
          log(c.name + " now arms " + f.card.name + ".");
        }
      } else if ("bounce".equals(c.fxid)) {
        me.moon -= costOf(me, c); me.hand.remove(c);
        wordEffect(me, c, f);
        me.grave.add(c);
        done = true;
      } else {
        done = side == me;
        if (done) {
          me.moon -= costOf(me, c); me.hand.remove(c);
          wordEffect(me, c, f);
          me.grave.add(c);
        }
      }
      // Only a resolved card clears the pending state.
      if (done) { pendingCard = null; checkDeaths(); render(); }
      return;
    }
    if (side == foe) {
      if (selectedAttacker != null) {
        boolean guarded = false;
        // While any enemy friend has guard, only a guard friend can be attacked.
        for (FieldFriend g : foe.field) if ("guard".equals(g.card.fxid)) guarded = true;
        if (guarded && !"guard".equals(f.card.fxid)) { log(f.card.name + " is protected. The guard must fall first."); return; }
        FieldFriend a = selectedAttacker;
        selectedAttacker = null;
        // Shared duels only declare the attack here; the trade happens in resolveBlock after the
        // defender answers.
        if (sessionId != null) declareAttackFriend(a, f);
        else { attackFriend(me, a, foe, f); render(); }
      }
      return;
    }
    if (selectedAttacker == f) { // a second tap swings at the foe's Light
      selectedAttacker = null;
      if (sessionId != null) declareAttackFace(f);
      else { attackFace(me, f, foe, this::render); render(); }
    } else if (ready(me, f)) {
      selectedAttacker = f;
      log(f.card.name + " is ready. Tap an enemy friend to fight it, or tap "
          + f.card.name + " again to swing at " + bossName + ".");
      render();
    } else {
      // Explains why the friend cannot be picked: it already swung, or it is still waking up.
      log(f.card.name + (f.attacked ? " already attacked this turn." : " is still waking up. It can attack next turn."));
    }
  }

  /**
   * Solo duels never set firstSide, so this falls back to me.
   */
  private Side firstSide() { return firstSide == null ? me : firstSide; }

  // --- family mode: the same screen, real hidden hands, moves over the wire ---

  private void setupNearby() {
    // Nearby setup: reads the stored setup for this duel id, builds both sides from it, folds any
    // moves already logged and starts the one-second poll. A missing setup or an inactive room
    // closes the screen.
    nbMode = true;
    nbDuelId = getIntent().getStringExtra("duelId");
    if (nbDuelId == null) nbDuelId = "";
    JSONObject setup = NearbyDuelStore.setupFor(nbDuelId);
    if (setup == null || !NearbyRoom.isActive()) { duelSetupFailNearby(); return; }
    sessionId = nbDuelId;
    myUserId = NearbyDuelStore.myTransportId();
    sessionCreatedMs = System.currentTimeMillis();
    try { buildSidesNearby(setup); } catch (Exception e) { duelSetupFailNearby(); return; }
    buildUi();
    familyReady = true;
    log(iAmHost ? oppName + " accepted. Your move first." : "Duel on. " + oppName + " moves first.");
    // The opening turn starts before stored moves are folded, so replayed moves land on the same
    // starting state both phones built.
    startTurn(firstSide);
    foldNearby(true);  // moves that arrived before this screen opened
    startPolling();
  }

  private void duelSetupFailNearby() {
    Toast.makeText(this, "That duel could not be opened. Back to the room.", Toast.LENGTH_LONG).show();
    finish();
  }

  /**
   * Builds both sides from the shared setup. Both decks must list 40 ids and resolve to 40 cards,
   * or the duel does not open.
   */
  private void buildSidesNearby(JSONObject setup) throws Exception {
    String aTid = setup.optString("aTid", "");    // transport ids
    String bTid = setup.optString("bTid", "");
    iAmHost = myUserId.equals(aTid);              // side A plays first, no coin flip
    oppUserId = iAmHost ? bTid : aTid;
    oppName = iAmHost ? setup.optString("bName", "") : setup.optString("aName", "");
    if (oppName == null || oppName.isEmpty()) oppName = "The other player";
    bossName = oppName;

    // 12345 is used when the setup carries no seed.
    long seed = setup.optLong("seed", 12345);
    List<String> deckAIds = DuelSync.idsList(setup.optJSONArray("deckA"));
    List<String> knownAIds = DuelSync.idsList(setup.optJSONArray("knownA"));
    List<String> deckBIds = DuelSync.idsList(setup.optJSONArray("deckB"));
    List<String> knownBIds = DuelSync.idsList(setup.optJSONArray("knownB"));
    if (deckAIds.size() != 40 || deckBIds.size() != 40) throw new Exception("deck not a full 40");

    // Each phone takes its own known set from its seat: A for the host, B for the guest.
    for (String id : (iAmHost ? knownAIds : knownBIds)) myKnown.add(id);
    for (String id : (iAmHost ? knownBIds : knownAIds)) foeKnown.add(id);

    List<Card> deckA = resolveDeck(deckAIds);
    List<Card> deckB = resolveDeck(deckBIds);
    if (deckA.size() != 40 || deckB.size() != 40) throw new Exception("deck did not resolve");
    // deckA is the same list whichever phone this is. Deck A is given to the host's side below,
    // so both phones build identical tables.
    Collections.shuffle(deckA, new Random(seed));
    Collections.shuffle(deckB, new Random(seed ^ 0x5deece66dL)); // deck B gets its own stream, the same on both phones

    me = new Side(); me.name = "You";
    foe = new Side(); foe.name = oppName; foe.ai = false;
    me.foe = foe; foe.foe = me;
    me.deck = new ArrayList<>(iAmHost ? deckA : deckB);
    foe.deck = new ArrayList<>(iAmHost ? deckB : deckA);
    firstSide = iAmHost ? me : foe;

    // Reseeded after the shuffles, so later random picks follow the same sequence on both phones.
    rng = new Random(seed);
    // Draws come from the end of each side's own deck and use no randomness, so both phones deal
    // the same five cards to each seat.
    for (int i = 0; i < 5; i++) { draw(me, false); draw(foe, false); } // same draws on both phones
  }

  /** Apply any new moves from the nearby move log, in order. */
  private void foldNearby(boolean firstFill) {
    // Replays new nearby moves in number order from a snapshot. A gap stops the loop and asks for
    // the log, at most once per 2000 ms. My own moves are skipped after the first fill, because
    // they were applied when sent.
    if (over && !firstFill) return;
    List<JSONObject> snapshot = NearbyDuelStore.movesSnapshot();
    nbGap = false;
    for (JSONObject m : snapshot) {
      int n = m.optInt("n", 0);
      if (n <= foldCount) continue;
      if (n != foldCount + 1) { nbGap = true; break; } // a missing move stalls the duel, then asks for the log
      String by = m.optString("by", "");
      if (!firstFill && myUserId.equals(by)) { foldCount = n; continue; }
      // applying is raised around the replay, so the paths that record moves do not record this
      // one again.
      applying = true;
      try { applyMove(m); } catch (Exception ignored) {}
      applying = false;
      foldCount = n;
      if (over) break;
    }
    if (nbGap) {
      long now = System.currentTimeMillis();
      if (now - lastNbLogReqMs > 2000) { lastNbLogReqMs = now; NearbyDuelStore.requestLog(); }
    }
    if (!over) render();
  }

  private void setupFamily() {
    // Server family setup: shows a wait screen, fetches the session row and then the answer rows,
    // and builds the table from both.
    sessionId = getIntent().getStringExtra("familySession");
    oppUserId = getIntent().getStringExtra("oppId");
    oppName = getIntent().getStringExtra("oppName");
    if (oppName == null || oppName.isEmpty()) oppName = "Family member";
    myUserId = PbClient.userId(this);
    bossName = oppName;
    TextView wait = Ui.tv(this, "Setting the table...", 15, 0xFF6B6580, true);
    wait.setGravity(Gravity.CENTER);
    setContentView(wait);
    DuelSync.fetchSession(this, sessionId, new PbClient.Cb<JSONObject>() {
      @Override public void onOk(JSONObject s) {
        if (isFinishing()) return;
        // A session without a payload cannot seat anyone, so the duel does not open.
        if (s == null || s.optJSONObject("payload") == null) { duelSetupFail(); return; }
        sessionPayload = s.optJSONObject("payload");
        loadAnswersAndBuild(s);
      }
      @Override public void onFail(PbClient.Fail f) { if (!isFinishing()) duelSetupFail(); }
    });
  }

  private void duelSetupFail() {
    Toast.makeText(this, "That duel could not be opened. Back to Moon Battle.", Toast.LENGTH_LONG).show();
    finish();
  }

  private void loadAnswersAndBuild(JSONObject sessionRow) {
    // Reads both players' answer rows. On success it builds the sides, starts the first turn,
    // folds moves already written, lets the host mark the session live, and starts polling.
    SessionSync.listAnswers(this, sessionId, new PbClient.Cb<JSONArray>() {
      @Override public void onOk(JSONArray rows) {
        if (isFinishing()) return;
        try { buildSides(sessionRow, rows); } catch (Exception e) { duelSetupFail(); return; }
        buildUi();
        familyReady = true;
        log(iAmHost ? oppName + " accepted. Your move first." : "Duel on. " + oppName + " moves first.");
        startTurn(firstSide);
        foldFromRows(rows, true);  // moves already written before this screen opened
        // the host marks the session live
        if (iAmHost && sessionPayload != null && !"live".equals(sessionPayload.optString("phase", ""))) {
          try {
            sessionPayload.put("phase", "live");
            // The patch result is ignored; on failure the phase stays as it was.
            SessionSync.patchSession(FamilyDuelActivity.this, sessionId, "active", sessionPayload,
                new PbClient.Cb<JSONObject>() { @Override public void onOk(JSONObject x) {} @Override public void onFail(PbClient.Fail f) {} });
          } catch (Exception ignored) {}
        }
        startPolling();
      }
      @Override public void onFail(PbClient.Fail f) { if (!isFinishing()) duelSetupFail(); }
    });
  }

  private void buildSides(JSONObject session, JSONArray rows) throws Exception {
    // Seats come from the session payload, and the challenger is host. Deck A and its known ids
    // are in the payload; deck B and its known ids are read from the guest's answer row, whichever
    // phone this is.
    String challengerUid = sessionPayload.optString("challenger", "");
    String opponentUid = sessionPayload.optString("opponent", "");
    iAmHost = myUserId.equals(challengerUid);
    oppUserId = iAmHost ? opponentUid : challengerUid;
    oppName = iAmHost ? sessionPayload.optString("opponentName", oppName) : sessionPayload.optString("challengerName", oppName);
    if (oppName == null || oppName.isEmpty()) oppName = "Family member";
    bossName = oppName;

    long seed = sessionPayload.optLong("seed", 12345);
    sessionCreatedMs = PbClient.parseDateMs(session.optString("created", ""));
    List<String> deckAIds = DuelSync.idsList(sessionPayload.optJSONArray("deckA"));
    List<String> knownAIds = DuelSync.idsList(sessionPayload.optJSONArray("knownA"));
    JSONObject myRow = DuelSync.rowForUser(rows, myUserId);
    JSONObject foeRow = DuelSync.rowForUser(rows, oppUserId);
    if (foeRow == null) throw new Exception("no foe row");
    JSONObject foeDuelJ = DuelSync.duelOf(foeRow);
    if (foeDuelJ == null || foeDuelJ.optJSONArray("deck") == null) throw new Exception("foe not ready");
    List<String> deckBIds = DuelSync.idsList(foeDuelJ.optJSONArray("deck"));
    List<String> knownBIds = DuelSync.idsList(foeDuelJ.optJSONArray("known"));
    // The host reads the guest's deck from the foe row, and the guest reads its own from its row,
    // so both phones shuffle the same deck B.
    if (iAmHost) {
      myRowId = myRow == null ? "" : myRow.optString("id", "");
      foeRowId = foeRow.optString("id", "");
      myDuelObj = DuelSync.duelOf(myRow);
      foeDuelObj = foeDuelJ;
    } else {
      if (myRow == null) throw new Exception("no my row");
      deckBIds = DuelSync.idsList(DuelSync.duelOf(myRow) == null ? null : DuelSync.duelOf(myRow).optJSONArray("deck"));
      knownBIds = DuelSync.idsList(DuelSync.duelOf(myRow) == null ? null : DuelSync.duelOf(myRow).optJSONArray("known"));
      myRowId = myRow.optString("id", "");
      foeRowId = foeRow.optString("id", "");
      myDuelObj = DuelSync.duelOf(myRow);
      foeDuelObj = foeDuelJ;
    }
    // With no stored duel object of my own, a fresh one is made with my deck, known ids and an
    // empty move list for persistMyRow to fill.
    if (myDuelObj == null) {
      myDuelObj = new JSONObject();
      myDuelObj.put("deck", DuelSync.idsJson(iAmHost ? deckAIds : deckBIds));
      myDuelObj.put("known", DuelSync.idsJson(iAmHost ? knownAIds : knownBIds));
      myDuelObj.put("moves", new JSONArray());
    }
    for (String id : (iAmHost ? knownAIds : knownBIds)) myKnown.add(id);
    for (String id : (iAmHost ? knownBIds : knownAIds)) foeKnown.add(id);

    List<Card> deckA = resolveDeck(deckAIds);
    List<Card> deckB = resolveDeck(deckBIds);
    // Both phones must shuffle the same lists, so a card this phone cannot resolve stops the duel.
    if (deckA.size() != deckAIds.size() || deckB.size() != deckBIds.size()) throw new Exception("deck did not resolve");
    Collections.shuffle(deckA, new Random(seed));
    // Deck B's shuffle uses the seed XORed with a constant, so its order differs from deck A's yet
    // matches on both phones.
    Collections.shuffle(deckB, new Random(seed ^ 0x5deece66dL));

    me = new Side(); me.name = "You";
    foe = new Side(); foe.name = oppName; foe.ai = false;
    me.foe = foe; foe.foe = me;
    me.deck = new ArrayList<>(iAmHost ? deckA : deckB);
    foe.deck = new ArrayList<>(iAmHost ? deckB : deckA);
    firstSide = iAmHost ? me : foe;

    rng = new Random(seed);
    for (int i = 0; i < 5; i++) { draw(me, false); draw(foe, false); }

    // load my own earlier moves from my row
    JSONArray myRowMoves = DuelSync.movesOf(myRow);
    for (int i = 0; i < myRowMoves.length(); i++) {
      JSONObject mv = myRowMoves.optJSONObject(i);
      if (mv != null) myMoves.add(mv);
    }
    // Starts the quiet clock for the claim button from the foe row's last update.
    foeUpdatedMs = PbClient.parseDateMs(foeRow.optString("updated", ""));
  }

  /**
   * Drops cards whose ids the catalogue cannot resolve, so callers compare sizes to detect them.
   */
  private List<Card> resolveDeck(List<String> ids) {
    List<Card> out = new ArrayList<>();
    for (String id : ids) { Card c = Cards.byId(this, id); if (c != null) out.add(c); }
    return out;
  }

  // --- move record: append, persist, fold ---

  private void sendMove(JSONObject move) {
    // Records one of my moves: stamps its number, author and local time, counts it as folded
    // because it is already on my table, and persists it.
    try { move.put("n", foldCount + 1); move.put("by", myUserId); move.put("ts", System.currentTimeMillis()); } catch (Exception ignored) {}
    myMoves.add(move);
    foldedMoves.add(move);                 // already on the table here
    foldCount++;
    lastActorId = myUserId;
    persistMyRow();
  }

  /**
   * Nearby mode sends only the newest move; the server path rewrites my whole move list into my
   * row. A failed patch sets lastMyPatchMs to 0, so the next poll's heartbeat tries again.
   */
  private void persistMyRow() {
    if (nbMode) {
      // nearby: send only the newest move
      if (!myMoves.isEmpty()) NearbyDuelStore.sendMove(myMoves.get(myMoves.size() - 1));
      return;
    }
    // With no row id or duel object there is nowhere to write.
    if (myRowId == null || myRowId.isEmpty() || myDuelObj == null) return;
    try {
      JSONArray mv = new JSONArray();
      for (JSONObject m : myMoves) mv.put(m);
      myDuelObj.put("moves", mv);
      JSONObject data = new JSONObject();
      data.put("duel", myDuelObj);
      lastMyPatchMs = System.currentTimeMillis();
      SessionSync.patchAnswers(FamilyDuelActivity.this, myRowId, data, myMoves.size(),
          new PbClient.Cb<JSONObject>() {
            @Override public void onOk(JSONObject x) {}
            @Override public void onFail(PbClient.Fail f) { lastMyPatchMs = 0; }
          });
    } catch (Exception ignored) {}
  }

  /** Apply new moves from both rows in order. On the first fill my own moves are applied too. */
  private void foldFromRows(JSONArray rows, boolean firstFill) {
    // Merges the moves of both rows, sorts them by number, and applies each next one in sequence
    // until a gap or the end. It also refreshes row ids, the foe's last-update time and the claim
    // button.
    if (over && !firstFill) return;
    JSONObject myRow = DuelSync.rowForUser(rows, myUserId);
    JSONObject foeRow = DuelSync.rowForUser(rows, oppUserId);
    if (foeRow != null) {
      foeRowId = foeRow.optString("id", "");
      foeDuelObj = DuelSync.duelOf(foeRow);
      long upd = PbClient.parseDateMs(foeRow.optString("updated", ""));
      if (upd > 0) foeUpdatedMs = upd;
    }
    if (myRow != null) {
      myRowId = myRow.optString("id", "");
      // persist catch-up: the server should hold a full copy of my record too
      if (DuelSync.movesOf(myRow).length() < myMoves.size()) persistMyRow();
    }
    List<JSONObject> all = new ArrayList<>();
    collectMoves(DuelSync.movesOf(myRow), all);
    collectMoves(DuelSync.movesOf(foeRow), all);
    // Each move's n came from its sender's foldCount after folding everything before it, so
    // sorting by n restores play order.
    Collections.sort(all, new java.util.Comparator<JSONObject>() {
      @Override public int compare(JSONObject a, JSONObject b) {
        return a.optInt("n", 0) - b.optInt("n", 0);
      }
    });
    for (JSONObject m : all) {
      int n = m.optInt("n", 0);
      if (n <= foldCount) continue;       // already at the table
      if (n != foldCount + 1) break;      // a hole means a move I cannot see yet, do not guess past it
      String by = m.optString("by", "");
      if (!firstFill && myUserId.equals(by)) { foldCount = n; continue; } // never re-apply my own
      applying = true;
      try { applyMove(m); } catch (Exception ignored) {}
      applying = false;
      foldCount = n;
      if (over) break;
    }
    updateClaimVisibility();
    if (!over) render();
  }

  /**
   * Adds each object entry of a moves array; a null array adds nothing and non-object entries are
   * skipped.
   */
  private void collectMoves(JSONArray arr, List<JSONObject> out) {
    if (arr == null) return;
    for (int i = 0; i < arr.length(); i++) {
      JSONObject mv = arr.optJSONObject(i);
      if (mv != null) out.add(mv);
    }
  }

  /**
   * Any id that is not mine maps to the foe side.
   */
  private Side sideOf(String uid) { return myUserId.equals(uid) ? me : foe; }

  /** the occ-th card with this id in the side's hand, or null */
  private Card handCardAt(Side s, String id, int occ) {
    // Finds the occ-th card with this id, counting from zero in hand order. Example: in hand [X,
    // Y, X], occ 1 for X gives the second X.
    int seen = 0;
    for (Card c : s.hand) {
      if (!c.id.equals(id)) continue;
      if (seen == occ) return c;
      seen++;
    }
    return null;
  }

  /**
   * Applies one folded move for the side that made it. Play moves reuse the local rules, attacks
   * open or wait on a block, and block, end, resign, claim and finish settle turns and endings.
   */
  private void applyMove(JSONObject mv) {
    String by = mv.optString("by", "");
    Side side = sideOf(by);
    lastActorId = by;
    foldedMoves.add(mv);
    switch (mv.optString("t", "")) {
      case "play": {
        // If the card is not found, the move has no effect.
        Card c = handCardAt(side, mv.optString("card", ""), mv.optInt("occ", 0));
        if (c != null) playFromHand(side, c);
        break;
      }
      case "playt": { // a Thing, or a word that needs a friend under it
        Card c = handCardAt(side, mv.optString("card", ""), mv.optInt("occ", 0));
        // own means the mover's own field, so the side names match on both phones.
        Side owner = "own".equals(mv.optString("side", "own")) ? side : side.foe;
        int idx = mv.optInt("idx", -1);
        // A missing card or an index outside the field drops the move.
        if (c == null || idx < 0 || idx >= owner.field.size()) break;
        FieldFriend target = owner.field.get(idx);
        side.moon -= costOf(side, c);
        side.hand.remove(c);
        if ("Thing".equals(c.type)) {
          target.aPow += c.fxn; target.armHp += c.fxn2;
          if ("Treasure".equals(c.subtype)) target.spoils = true;
          log(side.name + " arms " + target.card.name + " with " + c.name + ".");
        } else {
          wordEffect(side, c, target);
          side.grave.add(c);
        }
        checkDeaths();
        render();
        break;
      }
      case "atkF": { // a declared attack; the defender answers with a block move
        // a is the attacker's index and d the target's index on the defender's field.
        int ai = mv.optInt("a", -1), di = mv.optInt("d", -1);
        if (ai < 0 || ai >= side.field.size()) break;
        pendingAtk = side.field.get(ai); pendingAtkSide = side;
        pendingDefSide = side.foe; pendingAtkTarget = di;
        busy = true;
        // Only the defending phone opens a sheet; the attacker stays busy until the block move
        // arrives.
        if (pendingDefSide == me) askBlockFriend(pendingAtk, di);
        else { log("Waiting for " + oppName + " to answer."); render(); }
        break;
      }
      case "atkFace": {
        int ai = mv.optInt("a", -1);
        if (ai < 0 || ai >= side.field.size()) break;
        pendingAtk = side.field.get(ai); pendingAtkSide = side;
        pendingDefSide = side.foe; pendingAtkTarget = -1;
        busy = true;
        // A swing at my Light opens the same block sheet as boss duels. The sheet resolves the hit
        // and sends the block move; its done callback clears pendingAtk.
        if (pendingDefSide == me) askBlock(side, pendingAtk, me, effPow(side, pendingAtk), () -> { pendingAtk = null; busy = !myTurnActive; render(); });
        else { log("Waiting for " + oppName + " to answer."); render(); }
        break;
      }
      // On the attacker's phone this resolves the declared attack with the defender's choice.
      case "block": resolveBlock(mv.optInt("b", -1)); break;
      case "end": endTurn(side); break;
      case "resign":
        endReason = "resign"; endGame(side.foe, side.name + " left the duel."); break;
      case "claim": {
        // a claim counts only after ten quiet minutes from the other side, and never in a nearby duel
        long ts = mv.optLong("ts", 0);
        // prevTs is the latest move time of the player being claimed against, or the session start
        // if they made none.
        long prevTs = lastMoveTsOf(side.foe == me ? myUserId : oppUserId);
        // 600000 ms is ten minutes.
        if (!nbMode && ts > 0 && prevTs > 0 && ts - prevTs >= 600000L) {
          endReason = "claim"; endGame(side, side.name + " claimed the duel.");
        }
        break;
      }
      case "finish": {
        // A finish with an empty winner, or one arriving after the duel is over, is ignored.
        String winnerId = mv.optString("winner", "");
        if (winnerId.isEmpty() || over) break;
        String why = mv.optString("why", "light");
        // An unrecognised reason keeps the current endReason.
        if ("light".equals(why) || "friends".equals(why) || "resign".equals(why)
            || "claim".equals(why) || "cards".equals(why)) endReason = why;
        endGame(sideOf(winnerId), ""); // a shared duel does not show this text
        break;
      }
      default: break;
    }
  }

  private long lastMoveTsOf(String uid) {
    // Starts from the session's creation time, so a player with no moves is measured from the
    // start of the duel.
    long best = sessionCreatedMs;
    for (JSONObject x : foldedMoves) {
      if (uid.equals(x.optString("by", ""))) best = Math.max(best, x.optLong("ts", 0));
    }
    return best;
  }

  // --- family moves out (the tap writes a record, then shows the shared state) ---

  private void declareAttackFriend(FieldFriend a, FieldFriend d) {
    // Records an attack on a friend and waits. Nothing resolves until the other phone's block move
    // arrives through the fold and calls resolveBlock.
    try {
      JSONObject mv = new JSONObject(); mv.put("t", "atkF"); mv.put("a", me.field.indexOf(a)); mv.put("d", foe.field.indexOf(d));
      sendMove(mv);
    } catch (Exception ignored) {}
    pendingAtk = a; pendingAtkSide = me; pendingDefSide = foe; pendingAtkTarget = foe.field.indexOf(d);
    busy = true; log("Waiting for " + oppName + " to answer the attack."); render();
  }

  private void declareAttackFace(FieldFriend a) {
    // Same as declareAttackFriend but aimed at Light, with target -1.
    try { JSONObject mv = new JSONObject(); mv.put("t", "atkFace"); mv.put("a", me.field.indexOf(a)); sendMove(mv); } catch (Exception ignored) {}
    pendingAtk = a; pendingAtkSide = me; pendingDefSide = foe; pendingAtkTarget = -1;
    busy = true; log("Waiting for " + oppName + " to answer the attack."); render();
  }

  /** the defender's block sheet for an attack on one of their friends: a blocker index, or -1 to take the hit */
  private boolean blockSheetOpen; // only one block sheet at a time
  private AlertDialog blockDialog; // the last block sheet shown, closed once its answer is folded

  /**
   * Opens the defender's sheet for a swing at one of my friends: other friends can step in, or the
   * target takes the hit. Either choice records a block move, then resolves locally.
   */
  private void askBlockFriend(FieldFriend atkF, int targetIdx) {
    // A second request while a sheet is open is ignored.
    if (blockSheetOpen) { return; }
    // A target index outside my field is answered as no block.
    if (targetIdx < 0 || targetIdx >= me.field.size()) { resolveBlock(-1); return; }
    blockSheetOpen = true;
    FieldFriend target = me.field.get(targetIdx);
    int power = effPow(foe, atkF);
    busy = true; render();
    LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(dp(20), dp(18), dp(20), dp(14));
    TextView t = Ui.heading(this, oppName + "'s " + atkF.card.name + " attacks your " + target.card.name + ".", 17, 0xFF232033);
    t.setGravity(Gravity.CENTER_HORIZONTAL); box.addView(t);
    TextView hint = Ui.tv(this, "Pick a blocker, or take the hit. The words say what happens.", 12, 0xFF6B6580, true);
    hint.setGravity(Gravity.CENTER_HORIZONTAL);
    LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); hp.topMargin = dp(4);
    box.addView(hint, hp);
    final AlertDialog[] ref = new AlertDialog[1];
    for (FieldFriend g : new ArrayList<>(me.field)) {
      // The target itself is left out of the blocker rows; it takes the hit only through the last
      // choice.
      if (g == target) continue;
      boolean tanks = (effHp(me, g) - g.wounds) > power;
      boolean kills = effPow(me, g) >= (effHp(foe, atkF) - atkF.wounds);
      String note = tanks && kills ? "Survives, and takes " + atkF.card.name + " down"
          : tanks ? "Survives, and hits back for " + effPow(me, g)
          : kills ? "Falls, but takes " + atkF.card.name + " down too"
          : "Falls, but " + atkF.card.name + " stops there";
      LinearLayout row = blockRow(g, note, effPow(me, g), effHp(me, g) - g.wounds, tanks);
      row.setOnClickListener(v -> {
        if (ref[0] != null) ref[0].dismiss(); blockSheetOpen = false;
        try { JSONObject r = new JSONObject(); r.put("t", "block"); r.put("b", me.field.indexOf(g)); sendMove(r); } catch (Exception ignored) {}
        resolveBlock(me.field.indexOf(g));
      });
      LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); rlp.topMargin = dp(10);
      box.addView(row, rlp);
    }
    // Example: a target at 6 HP with 1 wound against power 3 stands at 2; a result of 0 or less
    // reads as falls.
    int postHit = effHp(me, target) - target.wounds - power;
    TextView hit = Ui.tv(this, "Take the hit\n" + target.card.name + " takes " + power + (postHit > 0 ? " and stands at " + postHit : " and falls"), 13, 0xFF8A6A1F, true);
    hit.setGravity(Gravity.CENTER_HORIZONTAL);
    GradientDrawable dash = new GradientDrawable(); dash.setShape(GradientDrawable.RECTANGLE);
    dash.setCornerRadius(dp(14)); dash.setColor(Color.TRANSPARENT);
    dash.setStroke(dp(2), 0xFFC99A2E, dp(5), dp(4));
    hit.setBackground(dash);
    hit.setPadding(0, dp(11), 0, dp(11));
    hit.setOnClickListener(v -> {
      if (ref[0] != null) ref[0].dismiss(); blockSheetOpen = false;
      try { JSONObject r = new JSONObject(); r.put("t", "block"); r.put("b", -1); sendMove(r); } catch (Exception ignored) {}
      resolveBlock(-1);
    });
    LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); tlp.topMargin = dp(10);
    box.addView(hit, tlp);
    blockDialog = ref[0] = new AlertDialog.Builder(this).setView(box).setCancelable(false).show();
  }

  /** Resolve the pending attack with the defender's answer: a blocker index, or -1 for no block. */
  private void resolveBlock(int blockerIdx) {
    // Settles the pending attack with the defender's answer on both phones. A swing at Light is
    // blocked by a valid index or else lands on Light; a swing at a friend goes to a valid blocker
    // or else to its target. With no attack pending it does nothing.
    if (pendingAtk == null || pendingAtkSide == null || pendingDefSide == null) return;
    FieldFriend f = pendingAtk;
    Side atk = pendingAtkSide, defSide = pendingDefSide;
    int targetIdx = pendingAtkTarget;
    // Cleared before resolving, so a repeated block move finds nothing pending.
    pendingAtk = null; blockSheetOpen = false;
    // A reopened duel replays an attack on me and then my answer: the sheet the attack opened
    // closes, so it cannot send that answer a second time.
    if (blockDialog != null) blockDialog.dismiss();
    if (targetIdx < 0) {
      // a swing at Light: a blocker trades blows, else the Light drops
      if (blockerIdx >= 0 && blockerIdx < defSide.field.size()) attackFriend(atk, f, defSide, defSide.field.get(blockerIdx));
      else { int ap = effPow(atk, f); f.attacked = true; defSide.light -= ap; log(f.card.name + " hits " + defSide.name + " for " + ap + " Light."); checkEnd(); }
    } else if (blockerIdx >= 0 && blockerIdx < defSide.field.size()) {
      attackFriend(atk, f, defSide, defSide.field.get(blockerIdx));
    } else {
      // swung at a friend and nobody stepped in: the target takes it
      if (targetIdx < defSide.field.size()) attackFriend(atk, f, defSide, defSide.field.get(targetIdx));
    }
    // Input unblocks only on my turn.
    busy = !myTurnActive; render();
  }

  private void confirmLeave() {
    // Boss duels, the lesson and finished duels close at once. A live shared duel asks first, then
    // records a resign and ends as the other player's win.
    if (over || !familyReady) { finish(); return; }
    new AlertDialog.Builder(this).setTitle("Leave the duel?")
      .setMessage("Leaving now counts as a loss.")
      .setPositiveButton("Leave", (d, w) -> {
        try { JSONObject r = new JSONObject(); r.put("t", "resign"); sendMove(r); } catch (Exception ignored) {}
        endReason = "resign"; endGame(foe, "You left the duel.");
      })
      .setNegativeButton("Stay", null)
      .show();
  }

  /**
   * Claiming records a claim and ends the duel here as my win; the other phone accepts the claim
   * only after ten quiet minutes (see applyMove).
   */
  private void confirmClaim() {
    if (nbMode) return; // no claims in a nearby duel
    if (over || !familyReady) return;
    new AlertDialog.Builder(this).setTitle("Claim the win?")
      .setMessage(oppName + " has been gone a while. Claiming ends the duel as your win.")
      .setPositiveButton("Claim the win", (d, w) -> {
        try { JSONObject r = new JSONObject(); r.put("t", "claim"); r.put("winner", myUserId); sendMove(r); } catch (Exception ignored) {}
        endReason = "claim"; endGame(me, oppName + " went quiet.");
      })
      .setNegativeButton("Keep waiting", null)
      .show();
  }

  private void updateClaimVisibility() {
    if (claimBtn == null) return;
    if (nbMode) { claimBtn.setVisibility(View.GONE); return; }
    // Shown once ten minutes have passed since the foe row's last update; a foeUpdatedMs of 0
    // means unknown and keeps the button hidden.
    boolean show = familyReady && !over && foeUpdatedMs > 0
        && (System.currentTimeMillis() - foeUpdatedMs) > 600000L;
    claimBtn.setVisibility(show ? View.VISIBLE : View.GONE);
  }

  private void startPolling() {
    // Stops any earlier loop first, so only one runs.
    stopPolling();
    if (nbMode) {
      // nearby: ask for the log while a move is missing, and retell once a second
      pollHandler = new Handler();
      // Nearby loop, once a second: asks for the log while a gap is open, at most every 2000 ms,
      // and calls retell.
      pollLoop = new Runnable() {
        @Override public void run() {
          if (isFinishing()) return;
          if (nbGap && !over) {
            long now = System.currentTimeMillis();
            if (now - lastNbLogReqMs > 2000) { lastNbLogReqMs = now; NearbyDuelStore.requestLog(); }
          }
          NearbyDuelStore.retell(FamilyDuelActivity.this);
          if (!over) pollHandler.postDelayed(this, 1000);
        }
      };
      pollHandler.postDelayed(pollLoop, 1000);
      return;
    }
    pollHandler = new Handler();
    final int[] tick = { 0 };
    // Server loop every 1500 ms: folds fresh answer rows, re-patches my row once 20 s have passed,
    // and on every fourth tick (about 6 s) checks whether the session was finished on the other
    // phone.
    pollLoop = new Runnable() {
      @Override public void run() {
        if (isFinishing()) return;
        tick[0]++;
        SessionSync.listAnswers(FamilyDuelActivity.this, sessionId, new PbClient.Cb<JSONArray>() {
          @Override public void onOk(JSONArray rows) { if (!isFinishing()) foldFromRows(rows, false); }
          @Override public void onFail(PbClient.Fail f) {}
        });
        // heartbeat: re-patch my row if it has not been written for 20 seconds
        if (System.currentTimeMillis() - lastMyPatchMs > 20000) persistMyRow();
        if (tick[0] % 4 == 0 && !over) {
          DuelSync.fetchSession(FamilyDuelActivity.this, sessionId, new PbClient.Cb<JSONObject>() {
            @Override public void onOk(JSONObject s) {
              if (isFinishing() || over || s == null) return;
              // Only a finished session with a winner ends the duel here; an unrecognised reason
              // counts as light.
              if (!"finished".equals(s.optString("state", ""))) return;
              JSONObject payload = s.optJSONObject("payload");
              String w = payload == null ? "" : payload.optString("winner", "");
              if (w.isEmpty()) return;
              String why = payload.optString("why", "light");
              if ("friends".equals(why) || "resign".equals(why) || "claim".equals(why) || "cards".equals(why)) endReason = why;
              else endReason = "light";
              endGame(sideOf(w), "");
            }
            @Override public void onFail(PbClient.Fail f) {}
          });
        }
        if (!over) pollHandler.postDelayed(this, 1500);
      }
    };
    pollHandler.postDelayed(pollLoop, 1500);
  }

  private void stopPolling() {
    if (pollHandler != null && pollLoop != null) pollHandler.removeCallbacks(pollLoop);
    pollHandler = null; pollLoop = null;
  }

  /**
   * In nearby mode, hooks the store again, sets the events and asks for a sync. Any live shared
   * duel restarts the polling that onPause stopped.
   */
  @Override protected void onResume() {
    super.onResume();
    if (nbMode && NearbyRoom.isActive()) {
      NearbyDuelStore.hook(this);
      NearbyDuelStore.setEvents(this, nbEvents);
      NearbyDuelStore.sendSync();
    }
    if (familyReady && !over && pollHandler == null) startPolling();
  }

  /**
   * Events and polling stop while the screen is paused.
   */
  @Override protected void onPause() {
    super.onPause();
    if (nbMode) NearbyDuelStore.clearEvents(this);
    stopPolling();
  }

  /** The AI's delayed steps die with the screen: none may open a dialog on a closed duel. */
  @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy(); }

  @Override public void onBackPressed() {
    // In a live shared duel, Back goes through the leave dialog.
    if (sessionId != null && familyReady && !over) { confirmLeave(); return; }
    super.onBackPressed();
  }

  /**
   * Maps a side to its user id for the finish record.
   */
  private String winnerUid(Side s) { return s == me ? myUserId : oppUserId; }

  /**
   * Server duel ending: marks over, stops polling, picks the winner's end card, credits the purse
   * for my win, writes the one finish record and the host's session patch, then fetches
   * head-to-head records and opens the end screen 1200 ms later.
   */
  private void familyEnd(Side winner) {
    if (nbMode) { nearbyEnd(winner); return; }
    over = true;
    stopPolling();
    render();
    // the end card: the winner's friend with the most HP left, else their last fallen friend
    Card bestCard = null; int bestLeft = -1; boolean bestStanding = false;
    for (FieldFriend f : winner.field) {
      // End card: the winner's standing friend with the most HP left; ties keep the first.
      int left = effHp(winner, f) - f.wounds;
      if (left > bestLeft) { bestLeft = left; bestCard = f.card; bestStanding = true; }
    }
    int bestSpare = Math.max(0, bestLeft);
    // With no friend standing, the winner's most recent fallen Friend is used, and bestSpare stays
    // 0.
    if (bestCard == null) for (int i = winner.grave.size() - 1; i >= 0; i--) {
      if (winner.grave.get(i).isFriend()) { bestCard = winner.grave.get(i); break; }
    }
    // the purse pays out once per duel, and only to its winner
    int purse = winner == me ? DuelSync.creditPurseOnce(this, pid, sessionId) : 0;
    if (!finishSent) {
      finishSent = true;
      // Only the phone that made the newest move writes the finish. Both phones fold the same
      // moves, so they agree on who that is, and one record is written.
      if (myUserId.equals(lastActorId)) {
        try {
          JSONObject fin = new JSONObject(); fin.put("t", "finish"); fin.put("winner", winnerUid(winner));
          fin.put("why", endReason);
          fin.put("n", foldCount + 1); fin.put("by", myUserId); fin.put("ts", System.currentTimeMillis());
          myMoves.add(fin);
          foldCount++;
          persistMyRow();
        } catch (Exception ignored) {}
      }
      // The host marks the session finished with winner and reason, which the other phone's poll
      // can read.
      if (iAmHost && sessionPayload != null) {
        try {
          sessionPayload.put("phase", "finished"); sessionPayload.put("winner", winnerUid(winner));
          sessionPayload.put("why", endReason);
          SessionSync.patchSession(FamilyDuelActivity.this, sessionId, "finished", sessionPayload,
              new PbClient.Cb<JSONObject>() { @Override public void onOk(JSONObject x) {} @Override public void onFail(PbClient.Fail f) {} });
        } catch (Exception ignored) {}
      }
    }
    boolean iWon = winner == me;
    Card fWinCard = bestCard;
    int fSpare = bestSpare;
    boolean fStanding = bestStanding;
    int fPurse = purse;
    // fetch the head-to-head record before the end screen
    handler.postDelayed(() -> {
      if (isFinishing()) return;
      DuelSync.listSessions(this, new PbClient.Cb<JSONArray>() {
        @Override public void onOk(JSONArray rows) {
          DuelSync.records(FamilyDuelActivity.this, rows,
              records -> launchEnd(winner, iWon, fWinCard, fSpare, fStanding, fPurse, records));
        }
        @Override public void onFail(PbClient.Fail f) {
          launchEnd(winner, iWon, fWinCard, fSpare, fStanding, fPurse, null);
        }
      });
    }, 1200);
  }

  /**
   * Nearby ending: the same end card and finish record as familyEnd, then marks the store ended,
   * records the local result, and opens the end screen after 900 ms.
   */
  private void nearbyEnd(Side winner) {
    over = true;
    stopPolling();
    render();
    Card bestCard = null; int bestLeft = -1; boolean bestStanding = false;
    for (FieldFriend f : winner.field) {
      int left = effHp(winner, f) - f.wounds;
      if (left > bestLeft) { bestLeft = left; bestCard = f.card; bestStanding = true; }
    }
    int bestSpare = Math.max(0, bestLeft);
    if (bestCard == null) for (int i = winner.grave.size() - 1; i >= 0; i--) {
      if (winner.grave.get(i).isFriend()) { bestCard = winner.grave.get(i); break; }
    }
    boolean iWon = winner == me;
    int purse = iWon ? DuelSync.creditPurseNearbyOnce(this, pid, nbDuelId) : 0;
    if (!finishSent) {
      finishSent = true;
      if (myUserId.equals(lastActorId)) {
        try {
          JSONObject fin = new JSONObject(); fin.put("t", "finish"); fin.put("winner", winnerUid(winner));
          fin.put("why", endReason);
          fin.put("n", foldCount + 1); fin.put("by", myUserId); fin.put("ts", System.currentTimeMillis());
          myMoves.add(fin);
          foldCount++;
          persistMyRow();
        } catch (Exception ignored) {}
      }
    }
    NearbyDuelStore.markEnded();
    // rec[0] and rec[1] are passed on as my wins and their wins.
    int[] rec = DuelSync.recordNearbyResult(this, oppName, nbDuelId, iWon);
    Card fWinCard = bestCard;
    int fSpare = bestSpare;
    boolean fStanding = bestStanding;
    handler.postDelayed(() -> {
      if (isFinishing()) return;
      launchEndNearby(iWon, fWinCard, fSpare, fStanding, purse, rec[0], rec[1]);
    }, 900);
  }

  /**
   * Picks the end line from iWon and endReason. forfeit has a line only on the winning side, and
   * any other unlisted reason falls to the Light line.
   */
  private void launchEndNearby(boolean iWon, Card winCard, int spare, boolean standing, int purse, int myWins, int theirWins) {
    if (isFinishing()) return;
    String whyLine;
    if (iWon) {
      switch (endReason) {
        case "forfeit": whyLine = oppName + " left the room. The table is yours."; break;
        case "friends": whyLine = oppName + "'s last Friend fell. The table is yours."; break;
        case "resign": whyLine = oppName + " left the duel. The table is yours."; break;
        case "cards": whyLine = oppName + " ran out of cards. The table is yours."; break;
        default: whyLine = oppName + "'s Light went out. The table is yours."; break;
      }
    } else {
      switch (endReason) {
        case "friends": whyLine = "Your last Friend fell. The table is " + oppName + "'s."; break;
        case "resign": whyLine = "You left the duel. The table is " + oppName + "'s."; break;
        case "cards": whyLine = "You ran out of cards. The table is " + oppName + "'s."; break;
        default: whyLine = "Your Light went out. The table is " + oppName + "'s."; break;
      }
    }
    Intent it = new Intent(this, FamilyDuelEndActivity.class);
    it.putExtra("nearby", true);
    it.putExtra("duelId", nbDuelId);
    it.putExtra("iWon", iWon);
    it.putExtra("oppId", oppUserId);
    it.putExtra("oppName", oppName);
    it.putExtra("myName", myDisplayName());
    it.putExtra("whyLine", whyLine);
    it.putExtra("winCardId", winCard == null ? "" : winCard.id);
    it.putExtra("winSpare", spare);
    it.putExtra("winStanding", standing);
    it.putExtra("purse", purse);
    it.putExtra("myWins", myWins);
    it.putExtra("theirWins", theirWins);
    it.putExtra("famName", "");
    startActivity(it);
    finish();
  }

  /**
   * Reads the head-to-head pair for this opponent from records, which is null when the fetch
   * failed.
   */
  private void launchEnd(Side winner, boolean iWon, Card winCard, int spare, boolean standing, int purse,
                         java.util.Map<String, int[]> records) {
    if (isFinishing()) return;
    int myWins = 0, theirWins = 0;
    if (records != null) {
      int[] rec = records.get(oppUserId);
      if (rec != null) { myWins = rec[0]; theirWins = rec[1]; }
    }
    if (myWins + theirWins == 0) { if (iWon) myWins = 1; else theirWins = 1; } // the record never lags a win
    String whyLine;
    if (iWon) {
      switch (endReason) {
        case "resign": whyLine = oppName + " left the duel. The table is yours."; break;
        case "claim": whyLine = oppName + " went quiet. The table is yours."; break;
        case "friends": whyLine = oppName + "'s last Friend fell. The table is yours."; break;
        case "cards": whyLine = oppName + " ran out of cards. The table is yours."; break;
        default: whyLine = oppName + "'s Light went out. The table is yours."; break;
      }
    } else {
      switch (endReason) {
        case "resign": whyLine = "You left the duel. The table is " + oppName + "'s."; break;
        case "claim": whyLine = "You went quiet. The table is " + oppName + "'s."; break;
        case "friends": whyLine = "Your last Friend fell. The table is " + oppName + "'s."; break;
        case "cards": whyLine = "You ran out of cards. The table is " + oppName + "'s."; break;
        default: whyLine = "Your Light went out. The table is " + oppName + "'s."; break;
      }
    }
    Intent it = new Intent(this, FamilyDuelEndActivity.class);
    it.putExtra("iWon", iWon);
    it.putExtra("oppId", oppUserId);
    it.putExtra("oppName", oppName);
    it.putExtra("myName", myDisplayName());
    it.putExtra("whyLine", whyLine);
    it.putExtra("winCardId", winCard == null ? "" : winCard.id);
    it.putExtra("winSpare", spare);
    it.putExtra("winStanding", standing);
    it.putExtra("purse", purse);
    it.putExtra("myWins", myWins);
    it.putExtra("theirWins", theirWins);
    it.putExtra("famName", PbClient.familyName(this));
    startActivity(it);
    finish();
  }

  /**
   * Returns the profile name, else the account display name, else You.
   */
  private String myDisplayName() {
    String n = "";
    try {
      JSONObject p = Store.profileById(this, pid);
      if (p != null) n = p.optString("name", "");
    } catch (Exception ignored) {}
    if (n.isEmpty()) n = PbClient.displayName(this);
    return n.isEmpty() ? "You" : n;
  }

  /** how many same-id cards sit before this one in the hand; the address both phones agree on */
  private int handOccurrence(Side s, Card c) {
    // Counts same-id cards before c by reference. Both phones hold the same hand order, so id plus
    // occurrence finds the same card; a card not in the hand gives 0.
    int occ = 0;
    for (Card x : s.hand) {
      if (x == c) return occ;
      if (x.id.equals(c.id)) occ++;
    }
    return 0;
  }
}
