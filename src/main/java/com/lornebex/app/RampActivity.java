package com.lornebex.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The comeback ramp: a short run of exercises that welcomes a returning user back.
 *
 * <p>The exercises are composed from the user's known and weakest words in
 * {@link MemoryStore} plus a few exercises from the next unfinished lesson, and
 * are rendered by {@link ExerciseCard}. On completion a small XP bonus is granted
 * and the ramp is marked as done for today.
 */
public class RampActivity extends Activity {

  /** Short praise lines shown on a correct answer. */
  private static final String[] PRAISE = {"Nice.", "Clean.", "That was quick.",
      "Good.", "Right."};
  /** Gentle correction lines shown on a wrong answer. */
  private static final String[] GENTLE = {"Not that one.", "Close. Try again.",
      "Nope. Once more."};

  /**
   * Active profile id, possibly null. With no profile, compose adds nothing and the screen opens
   * straight on completion.
   */
  private String pid;

  /** Composed exercises for this visit: a mix of review and lesson content. */
  private final List<Curriculum.Exercise> exercises = new ArrayList<>();
  /**
   * Index of the exercise on screen. It moves only on a correct answer, so a wrong answer keeps
   * the learner on the same item.
   */
  private int idx = 0;
  /**
   * Limits the bonus and the done-today mark to one grant per activity instance, even if
   * completion is shown again.
   */
  private boolean rewarded = false;

  private final Handler handler = new Handler();
  private final Random rng = new Random();

  /** All words, loaded once, for distractor sampling in synthesized review tasks. */
  private List<String[]> wordPool;
  /**
   * Gloss lookup built on first use and keyed by lowercased text. Single-word glosses win over
   * phrase glosses for the same key.
   */
  private Map<String, String> glossByKey;
  /**
   * Phrase-only glosses. Phrase entries check this first, so a phrase is not glossed as a word
   * with the same spelling.
   */
  private Map<String, String> phraseGlossByKey;

  // views
  private View progressFill;
  private View progressGap;
  private LinearLayout body;
  private LinearLayout feedbackBar;
  private ImageView feedbackImg;
  private TextView feedbackTv;
  private Button checkBtn;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    pid = Store.activeId(this);
    // Exercises are composed before the layout because the last step of onCreate picks between the
    // first item and completion from this list.
    compose();

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(0xFFFFFFFF);

    // header: close + progress
    LinearLayout head = Ui.row(this);
    int p = Ui.dp(this, 16);
    head.setPadding(p, p, p, Ui.dp(this, 4));
    head.addView(Ui.iconButton(this, "X", v -> finish()));
    LinearLayout track = Ui.progressTrack(this);
    LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
        0, Ui.dp(this, 12), 1f);
    tlp.leftMargin = Ui.dp(this, 8);
    tlp.rightMargin = Ui.dp(this, 8);
    progressFill = Ui.progressFill(this);
    progressGap = Ui.progressGap(this);
    track.addView(progressFill);
    track.addView(progressGap);
    Ui.setProgress(progressFill, progressGap, 0f);
    head.addView(track, tlp);
    root.addView(head);

    // welcome line
    TextView welcome = Ui.tv(this, "Welcome back", 14, 0xFF6B6580, false);
    welcome.setPadding(p, 0, p, Ui.dp(this, 4));
    root.addView(welcome);

    // body scrolls
    ScrollView scroll = new ScrollView(this);
    body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(p, Ui.dp(this, 8), p, p);
    scroll.addView(body);
    root.addView(scroll, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

    // sticky feedback + check
    feedbackBar = Ui.card(this);
    feedbackBar.setOrientation(LinearLayout.HORIZONTAL);
    feedbackBar.setGravity(Gravity.CENTER_VERTICAL);
    feedbackBar.setVisibility(View.GONE);
    LinearLayout.LayoutParams fblp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    fblp.leftMargin = p; fblp.rightMargin = p;
    fblp.bottomMargin = Ui.dp(this, 8);
    feedbackImg = new ImageView(this);
    feedbackImg.setAdjustViewBounds(true);
    LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
        Ui.dp(this, 64), Ui.dp(this, 64));
    ilp.rightMargin = Ui.dp(this, 12);
    feedbackBar.addView(feedbackImg, ilp);
    feedbackTv = Ui.tv(this, "", 16, 0xFF232033, true);
    feedbackBar.addView(feedbackTv, new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    root.addView(feedbackBar, fblp);

    checkBtn = Ui.pillButton(this, "CHECK", true);
    LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    clp.leftMargin = p; clp.rightMargin = p; clp.bottomMargin = p;
    root.addView(checkBtn, clp);

    setContentView(root);
    // Runs after setContentView because both paths fill views created above. An empty list still
    // reaches completion, which grants the bonus and marks the day done.
    if (exercises.isEmpty()) showCompletion(); else renderItem();
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    AudioPlayer.stop();
    // Drops callbacks still queued on this handler so none of them touch views after the activity
    // is gone.
    handler.removeCallbacksAndMessages(null);
  }

  // ---------------------------------------------------------------- ramp compose

  /** Build this visit: a few review prompts from known and weakest words, plus
   *  up to two exercises from the next lesson the user has not finished. */
  private void compose() {
    if (pid == null) return;
    // Lowercased, trimmed keys already taken this visit. Every synthesize call shares this set, so
    // no word appears twice across the known and weakest pools.
    Set<String> usedKeys = new HashSet<>();
    List<MemoryStore.Entry> known = new ArrayList<>();
    try {
      List<MemoryStore.Entry> all = MemoryStore.known(this, pid, 3);
      if (all != null) known = all;
    } catch (Exception ignored) {}

    // mix translate + listening review from the user's known vocabulary (cap 3)
    int made = 0;
    for (MemoryStore.Entry e : known) {
      if (exercises.size() >= 3) break;
      // Only exercises actually built advance made, so kinds alternate translate, listening,
      // translate for made 0, 1, 2. A listening turn falls back to translate when no recording
      // exists.
      Curriculum.Exercise ex = synthesize(e, made % 2 == 1, usedKeys);
      if (ex != null) { exercises.add(ex); made++; }
    }
    // top up from the weakest words when fewer than 3 were made
    if (exercises.size() < 3) {
      for (MemoryStore.Entry e : weakestPool()) {
        if (exercises.size() >= 3) break;
        Curriculum.Exercise ex = synthesize(e, made % 2 == 1, usedKeys);
        if (ex != null) { exercises.add(ex); made++; }
      }
    }

    // up to 2 exercises from the earliest uncompleted lesson
    int before = exercises.size();
    List<Curriculum.Exercise> refresher = nextLessonExercises();
    for (Curriculum.Exercise r : refresher) {
      // Counted from before, so at most 2 lesson items follow the up to 3 review items, 5 in all.
      if (exercises.size() - before >= 2) break;
      exercises.add(r);
    }
    // if the lesson gave fewer than 2, fill up with more review
    int refCount = exercises.size() - before;
    // Weakest words already used above are rejected by usedKeys, so this top-up can end short and
    // the visit may hold fewer than 5 exercises.
    if (refCount < 2) {
      for (MemoryStore.Entry e : weakestPool()) {
        if (exercises.size() - before >= 2) break;
        Curriculum.Exercise ex = synthesize(e, made % 2 == 1, usedKeys);
        if (ex != null) { exercises.add(ex); made++; }
      }
    }
  }

  /**
   * Never null: a null result or any failure becomes an empty list. The list is fetched again on
   * each call.
   */
  private List<MemoryStore.Entry> weakestPool() {
    try {
      List<MemoryStore.Entry> w = MemoryStore.weakest(this, pid, 8);
      return w == null ? new ArrayList<MemoryStore.Entry>() : w;
    } catch (Exception e) { return new ArrayList<MemoryStore.Entry>(); }
  }

  /** A few content exercises from the earliest lesson the user hasn't finished. */
  private List<Curriculum.Exercise> nextLessonExercises() {
    List<Curriculum.Exercise> out = new ArrayList<>();
    try {
      String next = null;
      for (Curriculum.Unit u : Curriculum.loadUnits(this)) {
        for (String id : u.lessons) {
          // Takes the first lesson in unit order that is not done for this profile. Later units
          // are not scanned once one is found.
          if (!Store.isDone(this, pid, id)) { next = id; break; }
        }
        if (next != null) break;
      }
      if (next == null) return out;
      Curriculum.Lesson lesson = Curriculum.loadLesson(this, next);
      if (lesson == null) return out;
      for (Curriculum.Exercise ex : lesson.exercises) {
        if (out.size() >= 2) break;
        // Only the types ExerciseCard can grade; any other would never let the ramp advance.
        if (java.util.Arrays.asList("multiple_choice", "listening", "selune_to_en",
            "en_to_selune", "matching").contains(ex.type)) out.add(ex);
      }
    } catch (Exception ignored) {}
    return out;
  }

  /** Synthesize a single self-contained exercise from a memory entry. */
  private Curriculum.Exercise synthesize(MemoryStore.Entry e, boolean listening,
      Set<String> usedKeys) {
    if (e == null || e.key == null) return null;
    String selune = e.key.trim();
    // The key is claimed before the gloss and distractor checks, so a word rejected below is not
    // retried later in this visit.
    if (selune.isEmpty() || !usedKeys.add(selune.toLowerCase())) return null;
    String english = glossFor(e);
    if (english == null || english.isEmpty()) return null;

    // need distractors to make a real choice
    if (wordPool == null) wordPool = GameWords.allWords(this);
    List<String> distractors = GameWords.distractors(rng, wordPool, english, 3);
    // At least one distractor is required. Fewer than 3 still yields an exercise, with a smaller
    // set of choices.
    if (distractors.isEmpty()) return null;

    // attach the word's recording when one is known
    String audioPath = audioFor(selune);

    Curriculum.Exercise ex = new Curriculum.Exercise();
    // usedKeys only grows, so ids are distinct within the visit but not consecutive. For example,
    // ramp_1 is followed by ramp_3 when the second key had no gloss.
    ex.id = "ramp_" + usedKeys.size();

    if (listening && audioPath != null && Curriculum.audioExists(this, audioPath)) {
      // listening: hear the word, choose its English meaning
      ex.type = "listening";
      ex.instruction = "Tap what you hear.";
      ex.audio = audioPath;
      List<String> choices = new ArrayList<>();
      choices.add(english);
      choices.addAll(distractors);
      Collections.shuffle(choices, rng);
      ex.choices = choices;
      // Looked up after the shuffle so the index points at the English gloss in its final
      // position.
      ex.answerIndex = choices.indexOf(english);
    } else {
      // translate: word shown, build the English with the bank
      ex.type = "selune_to_en";
      ex.prompt = selune;
      ex.answer = english;
      List<String> bank = new ArrayList<>();
      bank.add(english);
      bank.addAll(distractors);
      ex.wordBank = bank;
      ex.audio = audioPath;
    }
    return ex;
  }

  private Map<String, String> glossMap() {
    if (glossByKey != null) return glossByKey;
    glossByKey = new HashMap<>();
    // Words are added first. Phrases below only fill keys that no word claimed.
    for (String[] wp : GameWords.allWords(this))
      glossByKey.put(wp[0].toLowerCase(), wp[1]);
    for (String[] pp : GameWords.allPhrases(this))
      if (!glossByKey.containsKey(pp[0].toLowerCase()))
        glossByKey.put(pp[0].toLowerCase(), pp[1]);
    return glossByKey;
  }

  private Map<String, String> phraseGlossMap() {
    if (phraseGlossByKey != null) return phraseGlossByKey;
    phraseGlossByKey = new HashMap<>();
    for (String[] pp : GameWords.allPhrases(this))
      phraseGlossByKey.put(pp[0].toLowerCase(), pp[1]);
    return phraseGlossByKey;
  }

  private String glossFor(MemoryStore.Entry e) {
    String k = (e.key == null) ? "" : e.key.trim();
    if (k.isEmpty()) return null;
    String g = null;
    // Lookup order is: phrase map exact (phrases only), combined map exact, combined map on the
    // cleaned key, then phrase map cleaned. For example, "Hello!" misses the exact lookups and
    // matches "hello" after cleaning.
    if (e.phrase) g = phraseGlossMap().get(k.toLowerCase());
    if (g == null) g = glossMap().get(k.toLowerCase());
    if (g == null) g = glossMap().get(clean(k));
    if (g == null && e.phrase) g = phraseGlossMap().get(clean(k));
    return (g == null || g.isEmpty()) ? null : g;
  }

  /**
   * Tries the key as given, then trimmed, then cleaned. Only the cleaned lookup is lowercased.
   */
  private String audioFor(String selune) {
    Map<String, String> audio = GameWords.wordAudio(this);
    String a = audio.get(selune);
    if (a == null) a = audio.get(selune.trim());
    if (a == null) a = audio.get(clean(selune));
    return a;
  }

  private static String clean(String s) {
    // After lowercasing, keeps only a to z and apostrophes, so spaces and accented letters vanish:
    // "Good Night" becomes "goodnight". Null gives an empty string.
    return s == null ? "" : s.toLowerCase().replaceAll("[^a-z']", "").trim();
  }

  // ----------------------------------------------------------------- exercise run

  private void updateProgress() {
    // Share of exercises already passed: 2 of 5 gives 0.4. An empty list shows as full.
    float fill = exercises.isEmpty() ? 1f : (float) idx / exercises.size();
    Ui.setProgress(progressFill, progressGap, fill);
  }

  private void renderItem() {
    // Clears the feedback state left by onCorrect or onWrong before the card draws the item at
    // idx.
    body.removeAllViews();
    feedbackBar.setVisibility(View.GONE);
    checkBtn.setVisibility(View.VISIBLE);
    checkBtn.setText("CHECK");
    updateProgress();

    ExerciseCard.render(this, exercises.get(idx), body, checkBtn, handler,
        (correct, correctAnswer) -> {
          if (correct) onCorrect(); else onWrong(correctAnswer);
        });
  }

  private void onCorrect() {
    // Stops any prompt audio so it does not overlap the success sound.
    AudioPlayer.stop();
    Sfx.playCorrect(this);
    feedbackImg.setImageResource(R.drawable.star_proud);
    feedbackTv.setText(PRAISE[rng.nextInt(PRAISE.length)]);
    feedbackTv.setTextColor(0xFF8A6A1F);
    feedbackBar.setVisibility(View.VISIBLE);
    checkBtn.setVisibility(View.VISIBLE);
    checkBtn.setText("CONTINUE");
    checkBtn.setOnClickListener(v -> next());
  }

  private void onWrong(String correctAnswer) {
    Sfx.playWrong(this);
    feedbackImg.setImageResource(R.drawable.star_sleepy);
    String line = GENTLE[rng.nextInt(GENTLE.length)];
    // reveal the correct answer when one is given
    String reveal = (correctAnswer != null && !correctAnswer.isEmpty())
        ? line + " The answer is: " + correctAnswer : line;
    feedbackTv.setText(reveal);
    feedbackTv.setTextColor(0xFF232033);
    feedbackBar.setVisibility(View.VISIBLE);
    checkBtn.setVisibility(View.VISIBLE);
    // idx is unchanged here, so progress does not advance and the ramp ends only after every item
    // is answered correctly.
    checkBtn.setText("GOT IT");
    checkBtn.setOnClickListener(v -> renderItem()); // retry the same exercise
  }

  private void next() {
    idx++;
    if (idx >= exercises.size()) showCompletion(); else renderItem();
  }

  // ----------------------------------------------------------------- completion

  private void showCompletion() {
    // Each store call has its own try, so a failed XP grant still lets the ramp be marked done.
    if (!rewarded) {
      rewarded = true;
      // a small reward for coming back, and the ramp is marked done for today
      if (pid != null) try { Store.grantBonusXp(this, pid, 10); } catch (Exception ignored) {}
      try { RampStore.markDoneToday(this, pid); } catch (Exception ignored) {}
    }
    body.removeAllViews();
    feedbackBar.setVisibility(View.GONE);
    checkBtn.setVisibility(View.GONE);
    // Set to full explicitly, because completion is also reached directly from onCreate with an
    // empty list.
    Ui.setProgress(progressFill, progressGap, 1f);

    ImageView mascot = new ImageView(this);
    mascot.setImageResource(R.drawable.star_proud);
    mascot.setAdjustViewBounds(true);
    LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
        Ui.dp(this, 150), Ui.dp(this, 150));
    mlp.gravity = Gravity.CENTER_HORIZONTAL;
    mlp.topMargin = Ui.dp(this, 40);
    body.addView(mascot, mlp);

    TextView big = Ui.tv(this, "Welcome back.", 24, 0xFF232033, true);
    big.setGravity(Gravity.CENTER_HORIZONTAL);
    big.setPadding(0, Ui.dp(this, 16), 0, 0);
    body.addView(big);

    TextView sub = Ui.tv(this,
        "Streak rescued. Your seat was saved.", 16, 0xFF6B6580, false);
    sub.setGravity(Gravity.CENTER_HORIZONTAL);
    sub.setPadding(Ui.dp(this, 24), Ui.dp(this, 8),
        Ui.dp(this, 24), 0);
    body.addView(sub);

    Button back = Ui.pillButton(this, "Back", true);
    LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    blp.topMargin = Ui.dp(this, 28);
    blp.leftMargin = Ui.dp(this, 16); blp.rightMargin = Ui.dp(this, 16);
    body.addView(back, blp);
    back.setOnClickListener(v -> finish());
  }
}
