/*
 * Runs a timed listening quiz. onCreate needs an active profile and a deck of at least 12 rounds,
 * builds the views, then calls startRound, which starts one 60-second CountDownTimer and serves
 * the first word. nextWord either plays a word's audio or shows the written word for 1.5 seconds,
 * and fills four buttons with shuffled English choices. onPick moves on after a right answer and
 * disables the button after a wrong one. When the timer finishes, endGame sets over, passes score,
 * XP and stars to Arcade.finish and shows a results card; over then blocks further picks and stops
 * the hide-word task from changing the text.
 */
package com.lornebex.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Listen & Pick: one Selune word plays, you pick what it means in English.
 * 60-second rounds, fast. Words come only from the unlocked GameWords pool; words without
 * audio are shown briefly instead.
 */
public class ListenDashActivity extends Activity {
    /**
     * Length of one game and the denominator of the time bar fraction, so 30,000 ms left draws the
     * bar half full.
     */
    private static final long ROUND_MS = 60_000;

    private final Random rng = new Random();
    private final Handler handler = new Handler();
    private String pid;

    /**
     * Unlocked word pairs as [Selune, English]; kept after buildDeck because nextWord draws
     * distractors from the whole pool, not just the deck.
     */
    private List<String[]> vocabPool;
    private final List<Round> deck = new ArrayList<>();
    /**
     * Index of the next round in deck; when it passes the end, nextWord reshuffles and wraps to 0,
     * so words can repeat within one game.
     */
    private int deckPos = 0;

    private int score = 0;
    /**
     * Remaining time, updated on every tick; startRound uses it as the timer length.
     */
    private long timeLeftMs = ROUND_MS;
    /**
     * Set only by endGame; afterwards onPick returns at once and a pending hide-word task leaves
     * the text alone.
     */
    private boolean over = false;

    private TextView scoreTv, timeTv, wordTv;
    private Button replayBtn;
    private final Button[] optionBtns = new Button[4];
    /**
     * Option texts in button order, so onPick can map a button index back to its answer.
     */
    private List<String> currentOptions;
    private Round current;
    private CountDownTimer timer;
    private LinearLayout gameRoot;

    /** Holds the time bar's fill and gap views. */
    private static class ViewHolder { View timeFill, timeGap; }
    private ViewHolder views;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        pid = Store.activeId(this);
        // Without an active profile nothing can be recorded, so the screen closes before building
        // any views.
        if (pid == null) { Toast.makeText(this, "Pick a profile first.", Toast.LENGTH_SHORT).show(); finish(); return; }

        buildDeck();
        // The deck holds at most 100 rounds (60 with audio, 40 without); fewer than 12 ends the
        // activity here.
        if (deck.size() < 12) {
            Toast.makeText(this, "Not enough words loaded.", Toast.LENGTH_SHORT).show();
            finish(); return;
        }

        gameRoot = new LinearLayout(this);
        gameRoot.setOrientation(LinearLayout.VERTICAL);
        gameRoot.setBackgroundColor(Color.WHITE);
        int pad = Ui.dp(this, 16);
        gameRoot.setPadding(pad, 0, pad, pad);

        gameRoot.addView(Arcade.gameHeader(this, "Listening Dash"));

        // Score + timer row
        LinearLayout topBar = Ui.row(this);
        topBar.setPadding(pad, Ui.dp(this, 4), pad, 0);
        scoreTv = Ui.tv(this, "0", 22, 0xFF8A6A1F, true);
        topBar.addView(scoreTv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        timeTv = Ui.tv(this, "60s", 22, 0xFF232033, true);
        timeTv.setGravity(Gravity.END);
        topBar.addView(timeTv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        gameRoot.addView(topBar);

        views = new ViewHolder();
        LinearLayout track = Ui.progressTrack(this);
        views.timeFill = Ui.progressFill(this);
        views.timeGap = Ui.progressGap(this);
        track.addView(views.timeFill);
        track.addView(views.timeGap);
        Ui.setProgress(views.timeFill, views.timeGap, 1f);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 10));
        tlp.setMargins(pad, Ui.dp(this, 8), pad, Ui.dp(this, 16));
        gameRoot.addView(track, tlp);

        // Selune word (shown briefly only when there's no audio) + replay button
        TextView prompt = Ui.tv(this, "What did you hear?", 14, 0xFF6B6580, false);
        prompt.setGravity(Gravity.CENTER_HORIZONTAL);
        gameRoot.addView(prompt);
        wordTv = Ui.tv(this, "?", 44, 0xFF8A6A1F, true);
        Ui.setSelune(wordTv);
        wordTv.setGravity(Gravity.CENTER_HORIZONTAL);
        wordTv.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 4));
        gameRoot.addView(wordTv);

        replayBtn = Ui.ghostButton(this, "Hear it again");
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.gravity = Gravity.CENTER_HORIZONTAL;
        rlp.bottomMargin = Ui.dp(this, 16);
        gameRoot.addView(replayBtn, rlp);
        // Only rounds with audio replay anything; for word-only rounds nextWord hides this button.
        replayBtn.setOnClickListener(v -> { if (current != null && current.audio != null) AudioPlayer.play(this, current.audio); });

        // Answer buttons (4)
        LinearLayout options = new LinearLayout(this);
        options.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < 4; i++) {
            final int ix = i;
            Button btn = Ui.optionButton(this, "");
            LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            olp.setMargins(pad, 0, pad, Ui.dp(this, 10));
            // ix is a final copy of i so each listener keeps its own button index.
            btn.setOnClickListener(v -> onPick(ix));
            optionBtns[i] = btn;
            options.addView(btn, olp);
        }
        gameRoot.addView(options);

        setContentView(gameRoot);
        startRound();
    }

    /** Builds a shuffled deck of up to 60 words with audio and up to 40 without, from the unlocked vocab. */
    private void buildDeck() {
        vocabPool = GameWords.unlockedPool(this, pid);
        Map<String, String> audioMap = GameWords.wordAudio(this);
        List<Round> withAudio = new ArrayList<>();
        List<Round> noAudio = new ArrayList<>();
        // Shuffle a copy so the capped subset is a random pick while vocabPool keeps its order.
        List<String[]> pool = new ArrayList<>(vocabPool);
        Collections.shuffle(pool, rng);

        for (String[] wm : pool) {
            String sel = wm[0], eng = wm[1];
            Round r = new Round();
            r.selune = sel;
            r.english = eng;
            r.audio = audioMap.get(sel);
            if (r.audio != null) {
                if (withAudio.size() < 60) withAudio.add(r);
            } else {
                if (noAudio.size() < 40) noAudio.add(r);
            }
            // Stop scanning once both caps are full; with a large pool the remaining words are
            // never examined.
            if (withAudio.size() >= 60 && noAudio.size() >= 40) break;
        }
        deck.addAll(withAudio);
        deck.addAll(noAudio);
        // Shuffle again so audio and word-only rounds are mixed instead of grouped.
        Collections.shuffle(deck, rng);
    }

    /** (Re)starts the countdown and serves the first round. */
    private void startRound() {
        // Ticks every 100 ms and counts down from timeLeftMs, not ROUND_MS, so a restart continues
        // from the stored remaining time.
        timer = new CountDownTimer(timeLeftMs, 100) {
            @Override public void onTick(long ms) {
                timeLeftMs = ms;
                // Rounds up: 59,001 ms shows 60s and 9,000 ms shows 9s, so the label reads 1s
                // until time is gone.
                timeTv.setText(((ms + 999) / 1000) + "s");
                Ui.setProgress(views.timeFill, views.timeGap, ms / (float) ROUND_MS);
                // The warning colour is set once at 10 seconds; nothing in this class sets it
                // back.
                if (ms <= 10_000) timeTv.setTextColor(0xFFF5C96B);
            }
            @Override public void onFinish() { timeLeftMs = 0; endGame(); }
        };
        timer.start();
        nextWord();
    }

    private Runnable hideWordTask;

    /** Picks the next word, displays audio and options. */
    private void nextWord() {
        if (deckPos >= deck.size()) { Collections.shuffle(deck, rng); deckPos = 0; }
        current = deck.get(deckPos++);

        // Build 4 options: correct + 3 distractors from the same pool
        List<String> options = new ArrayList<>();
        options.add(current.english);
        // Asks for 3 wrong answers other than the correct English; if fewer come back, the loop
        // below pads with copies of the correct answer so all four buttons get text.
        options.addAll(GameWords.distractors(rng, vocabPool, current.english, 3));
        // fallback if pool too small (need 4 total)
        while (options.size() < 4) options.add(current.english);
        Collections.shuffle(options, rng);
        currentOptions = options;

        // Cancel the previous word's hide task so it cannot blank this word early.
        if (hideWordTask != null) handler.removeCallbacks(hideWordTask);

        // Play audio if available; otherwise show the word for a moment.
        if (current.audio != null) {
            wordTv.setText("?");
            Ui.setSelune(wordTv);
            replayBtn.setVisibility(View.VISIBLE);
            AudioPlayer.play(this, current.audio);
        } else {
            wordTv.setText(current.selune);
            Ui.setSelune(wordTv);
            replayBtn.setVisibility(View.GONE);
            hideWordTask = () -> { if (!over) { wordTv.setText("?"); Ui.setSelune(wordTv); } };
            // After 1.5 s the written word turns back into "?" unless the game has ended.
            handler.postDelayed(hideWordTask, 1500);
        }

        for (int i = 0; i < 4; i++) {
            optionBtns[i].setText(options.get(i));
            // Re-enable and restore buttons that wrong picks faded on the previous word.
            optionBtns[i].setEnabled(true);
            optionBtns[i].setAlpha(1f);
        }
    }

    /** Checks the pick. Right answer: next word. Wrong: that option fades. */
    private void onPick(int index) {
        if (over) return;
        String chosen = currentOptions.get(index);
        if (chosen.equals(current.english)) {
            // Recording errors are swallowed so storage cannot interrupt play; the last argument
            // is 1 here and 0 on a wrong pick.
            try { MemoryStore.record(this, pid, current.selune, false, 1); } catch (Exception ignored) {}
            Sfx.playCorrect(this);
            score++;
            scoreTv.setText(String.valueOf(score));
            nextWord(); // immediate next word
        } else {
            try { MemoryStore.record(this, pid, current.selune, false, 0); } catch (Exception ignored) {}
            Sfx.playWrong(this);
            Arcade.shake(this, optionBtns[index]);
            // A wrong pick does not advance; the player keeps choosing among the other buttons
            // while the clock runs.
            optionBtns[index].setEnabled(false);
            optionBtns[index].setAlpha(0.5f);
        }
    }

    /** Stops the round, books the reward, shows the results card. */
    private void endGame() {
        // over makes this body run only once.
        if (over) return;
        over = true;
        if (timer != null) { timer.cancel(); timer = null; }
        AudioPlayer.stop();
        if (hideWordTask != null) handler.removeCallbacks(hideWordTask);

        // Five XP base plus one per correct answer, capped at 10 extra: score 3 gives 8 XP,
        // score 20 gives 15.
        int xp = Math.min(score, 10) + 5;
        // Stars: 15 or more correct gives 3, 8 to 14 gives 2, fewer gives 1.
        int stars = score >= 15 ? 3 : score >= 8 ? 2 : 1;
        String record = Arcade.finish(this, pid, "listendash", score, xp, stars);
        int best = EngagementStore.gameBest(this, pid, "listendash");
        // The callback resets the counters, reshuffles the deck and calls recreate() to rebuild
        // the activity for a new game.
        Arcade.results(this, gameRoot, "Dash done.", score + " correct", "Best: " + best, record, xp, stars, () -> {
            score = 0; timeLeftMs = ROUND_MS;
            Collections.shuffle(deck, rng); deckPos = 0;
            recreate();
        });
    }

    @Override protected void onPause() {
        super.onPause();
        // Cancelling the timer stops onFinish from firing, and so stops endGame from booking a
        // result, while the screen is hidden.
        if (timer != null) { timer.cancel(); timer = null; }
        AudioPlayer.stop();
        // Leaving mid-round closes the game without a reward.
        if (!over) finish();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        AudioPlayer.stop();
        // Drops any pending hide-word task so it cannot touch views after destruction.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * One quiz item; audio is null when wordAudio has no entry for the Selune word, which chooses
     * the show-the-word path in nextWord.
     */
    private static class Round { String selune, english, audio; }
}
