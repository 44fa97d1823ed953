/*
 * Builds the interactive view for one lesson exercise inside a host layout and decides whether the
 * learner's answer is right. render() clears the host, picks a layout by ex.type and gives that
 * layout a fresh State, which the option and token click handlers write into. The CHECK button
 * then reads that State through check() and passes the grade, plus correctText(), to the Listener.
 * Matching works differently: it hides CHECK, tracks its own selections and calls the Listener
 * itself once every pair is found. Audio buttons appear only when Curriculum.audioExists confirms
 * the clip, and delayed work runs on the supplied Handler.
 */
package com.lornebex.app;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Renders one lesson exercise into the lesson screen. Modes:
 *   listening       - Play sound, tap the matching option
 *   multiple_choice - read the question, tap an option
 *   selune_to_en    - Selune phrase built from a word bank (tap / un-tap)
 *   en_to_selune    - English phrase built from a word bank
 *   matching        - pair two columns; grades itself
 *
 * Rendering and the checking rule live here so the lesson screen stays thin.
 */
public final class ExerciseCard {
    private ExerciseCard() {}

    /**
     * Choice and translation modes call this on every CHECK tap, so it can fire more than once per
     * exercise; matching calls it once, with correct=true and a null answer.
     */
    public interface Listener {
        /** Called once the exercise can be graded, with the correct answer (may be empty or null). */
        void onAnswered(boolean correct, String correctAnswer);
    }

    /** Builds the UI for one exercise and wires the CHECK button to check()/correctText(). */
    public static void render(final Activity a, final Curriculum.Exercise ex,
                              LinearLayout host, final Button checkBtn,
                              Handler h, final Listener listener) {
        // The host and button are reused between exercises, so the old views are removed and CHECK
        // is reset; the new State means no earlier pick carries over.
        host.removeAllViews();
        if (checkBtn != null) { checkBtn.setVisibility(View.VISIBLE); checkBtn.setText("CHECK"); }
        final State st = new State();

        // Any type not listed falls through to the word-bank layout.
        switch (ex.type) {
            case "multiple_choice": renderChoice(a, ex, host, false, false, h, st); break;
            case "listening":       renderChoice(a, ex, host, true, true, h, st); break;
            case "selune_to_en": case "en_to_selune": renderTranslation(a, ex, host, st); break;
            // Returns before the CHECK listener is attached, because matching reports to the
            // listener on its own.
            case "matching":        renderMatching(a, ex, host, checkBtn, h, listener); return; // hides CHECK; grades itself
            default:                renderTranslation(a, ex, host, st); break;
        }
        // State is read when CHECK is tapped, so the grade reflects the picks at that moment;
        // tapping CHECK again grades again.
        if (checkBtn != null) checkBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                boolean ok = check(a, ex, st);
                listener.onAnswered(ok, correctText(ex));
            }
        });
    }

    // ── Checking ─────────────────────────────────────────────────────────────
    private static boolean check(Activity a, Curriculum.Exercise ex, State st) {
        // Types outside the four listed grade as false, including unknown types that were rendered
        // with the word-bank layout.
        switch (ex.type) {
            case "selune_to_en": case "en_to_selune": {
                String built = TextUtils.join(" ", st.picked);
                String want = ex.answer == null ? "" : ex.answer;
                return built.equals(want);
            }
            case "multiple_choice": case "listening":
                // Require a pick: no selection is never correct.
                return st.selectedIdx >= 0 && st.selectedIdx == ex.answerIndex;
            default:
                return false;
        }
    }

    /** What to show on the wrong-answer reveal: the right option or the right line. */
    public static String correctText(Curriculum.Exercise ex) {
        switch (ex.type) {
            case "multiple_choice": case "listening":
                // The range check stops a bad answerIndex, such as -1 or one past the last choice,
                // from throwing; in that case the reveal is "".
                return (ex.answerIndex >= 0 && ex.answerIndex < ex.choices.size())
                        ? ex.choices.get(ex.answerIndex) : "";
            case "selune_to_en": case "en_to_selune":
                return ex.answer == null ? "" : ex.answer;
            default: return "";
        }
    }

    /**
     * Per-render answer state shared by the click handlers and check(); a selectedIdx of -1 means
     * nothing is chosen yet.
     */
    private static class State {
        int selectedIdx = -1;            // multiple choice / listening
        final List<String> picked = new ArrayList<>(); // translation tokens
    }

    // ── Multiple choice / listening ──────────────────────────────────────────
    private static void renderChoice(final Activity a, Curriculum.Exercise ex, LinearLayout host,
                                     boolean listening, boolean autoplay, final Handler h, final State st) {
        // Heading: for listening, the instruction (default "Tap what you hear.");
        // for multiple choice, the question, else the instruction.
        String question = ex.question != null ? ex.question : (ex.instruction != null ? ex.instruction : "");
        // The heading is chosen by ex.type, not by the listening flag; a listening exercise with a
        // null or empty instruction falls back to the default prompt.
        String head = "listening".equals(ex.type)
                ? (ex.instruction != null && !ex.instruction.isEmpty() ? ex.instruction : "Tap what you hear.")
                : question;
        host.addView(Ui.tv(a, head, 20, 0xFF232033, true));

        if ("listening".equals(ex.type)) {
            // When the clip is missing there is no Play button and no autoplay, so the exercise
            // shows only the heading and the options.
            if (Curriculum.audioExists(a, ex.audio)) {
                final Button play = Ui.pillButton(a, "Play sound", true);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = Ui.dp(a, 16); lp.bottomMargin = Ui.dp(a, 8);
                play.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { AudioPlayer.play(a, ex.audio); }
                });
                host.addView(play, lp);
                // Posted on h with a 400 ms delay, so h must be non-null whenever audio exists in
                // this mode.
                if (autoplay) h.postDelayed(new Runnable() { public void run() {
                    AudioPlayer.play(a, ex.audio); } }, 400);
            }
        } else {
            // Speaker button for the stimulus, if it has audio.
            addSpeaker(a, ex.audio, host);
            // An empty 8 dp spacer separates the heading block from the options.
            host.addView(new LinearLayout(a), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(a, 8)));
        }

        // Kept so each tap can reset every option to pill_dark before marking the tapped one; the
        // loop fills it before any tap can happen, so it holds all the options by then.
        final List<Button> btns = new ArrayList<>();
        for (int i = 0; i < ex.choices.size(); i++) {
            final int idx = i;
            Button b = Ui.optionButton(a, ex.choices.get(i));
            if (listening) Ui.setSelune(b);
            b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                // The index into ex.choices that check() compares with answerIndex.
                st.selectedIdx = idx;
                for (Button o : btns) o.setBackgroundResource(R.drawable.pill_dark);
                b.setBackgroundResource(R.drawable.pill_selected);
            }});
            btns.add(b);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = Ui.dp(a, 10);
            host.addView(b, lp);
        }
    }

    // ── Translation: build the phrase from a word bank ───────────────────────
    private static void renderTranslation(final Activity a, Curriculum.Exercise ex, LinearLayout host, final State st) {
        // en_to_selune shows an English prompt and Selune tokens; selune_to_en, and any fallback
        // type, shows a Selune prompt instead.
        boolean toSelune = "en_to_selune".equals(ex.type);
        host.addView(Ui.tv(a, toSelune ? "Write this in Selune." : "Write this in English.",
                16, 0xFF6B6580, false));
        TextView prompt = Ui.tv(a, ex.prompt == null ? "" : ex.prompt, 24, 0xFF232033, true);
        if (!toSelune) Ui.setSelune(prompt); // a Selune prompt is Selune
        prompt.setPadding(0, Ui.dp(a, 12), 0, Ui.dp(a, 8));
        host.addView(prompt);
        addSpeaker(a, ex.audio, host);

        // The built-answer strip (tap a token to return it to the bank).
        final FlowLayout answerRow = new FlowLayout(a);
        answerRow.setBackgroundResource(R.drawable.card_bg);
        int ap = Ui.dp(a, 12); answerRow.setPadding(ap, ap, ap, ap);
        answerRow.setMinimumHeight(Ui.dp(a, 76));
        host.addView(answerRow);

        final FlowLayout bank = new FlowLayout(a);
        bank.setPadding(0, Ui.dp(a, 16), 0, 0);
        host.addView(bank);

        // The copy leaves ex.wordBank in its original order; tokens and bankBtns stay
        // index-aligned, and the un-tap lookup depends on that.
        final List<String> tokens = new ArrayList<>(ex.wordBank);
        Collections.shuffle(tokens, new Random());
        final List<Button> bankBtns = new ArrayList<>();

        // Re-render the answer strip from st.picked.
        final Runnable renderAnswer = new Runnable() {
            @Override public void run() {
                answerRow.removeAllViews();
                // Iterates over a copy because a chip's handler edits st.picked; every chip tap
                // rebuilds the whole strip.
                for (final String tok : new ArrayList<>(st.picked)) {
                    Button chip = Ui.answerToken(a, tok);
                    chip.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                        // remove(Object) drops the first equal string; with duplicate tokens the
                        // joined phrase comes out the same whichever copy is removed.
                        st.picked.remove(tok);
                        // Show the first hidden bank button with this token again.
                        for (int i = 0; i < tokens.size(); i++)
                            if (tokens.get(i).equals(tok) && bankBtns.get(i).getVisibility() != View.VISIBLE) {
                                bankBtns.get(i).setVisibility(View.VISIBLE); break; }
                        // Calls this Runnable's own run(), which rebuilds the strip after the
                        // removal.
                        run();
                    }});
                    answerRow.addView(chip);
                }
            }
        };

        for (final String tok : tokens) {
            Button b = Ui.tokenButton(a, tok, toSelune);
            b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                st.picked.add(tok);
                b.setVisibility(View.GONE);
                renderAnswer.run();
            }});
            bankBtns.add(b);
            bank.addView(b);
        }
    }

    // ── Matching: pair the two columns ───────────────────────────────────────
    /** Pair two columns by tapping one from each. Graded automatically once all
     *  pairs are matched (CHECK is hidden). */
    private static void renderMatching(final Activity a, final Curriculum.Exercise ex, LinearLayout host,
                                       Button checkBtn, final Handler h, final Listener listener) {
        host.addView(Ui.tv(a,
                ex.instruction != null && !ex.instruction.isEmpty() ? ex.instruction : "Match the pairs.",
                18, 0xFF232033, true));
        final int n = ex.pairs.size();
        final TextView progress = Ui.tv(a, "0 of " + n + " matched", 14, 0xFF6B6580, false);
        progress.setPadding(0, Ui.dp(a, 8), 0, Ui.dp(a, 12));
        host.addView(progress);

        LinearLayout cols = new LinearLayout(a);
        cols.setOrientation(LinearLayout.HORIZONTAL);
        final LinearLayout left = new LinearLayout(a); left.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout right = new LinearLayout(a); right.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.rightMargin = Ui.dp(a, 8);
        cols.addView(left, lp);
        cols.addView(right, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        host.addView(cols);
        if (checkBtn != null) checkBtn.setVisibility(View.GONE); // grades itself

        // Independent shuffles so the right column isn't just the answer order.
        final Random rng = new Random();
        // lShuf[pos] and rShuf[pos] give the pair index shown at each column position; for example
        // with n=3, lShuf=[2,0,1] and rShuf=[1,2,0], left position 0 and right position 1 both
        // hold pair 2.
        final List<Integer> lShuf = new ArrayList<>(), rShuf = new ArrayList<>();
        for (int i = 0; i < n; i++) { lShuf.add(i); rShuf.add(i); }
        Collections.shuffle(lShuf, rng); Collections.shuffle(rShuf, rng);

        final Button[] lBtns = new Button[n], rBtns = new Button[n];
        // matched is indexed by pair, while sel and the button arrays are indexed by column
        // position.
        final boolean[] matched = new boolean[n]; // matched[pairIdx]
        // These are one- or two-element arrays so the anonymous handlers can change their values.
        final int[] sel = {-1, -1};               // selected left pos / right pos
        final int[] count = {0};
        final boolean[] graded = {false};

        // Clears both selections and repaints every unmatched tile dark; matched tiles keep their
        // token_answer look.
        final Runnable clearSel = new Runnable() { public void run() {
            sel[0] = sel[1] = -1;
            for (int p = 0; p < n; p++) {
                if (!matched[lShuf.get(p)] && lBtns[p] != null) lBtns[p].setBackgroundResource(R.drawable.pill_dark);
                if (!matched[rShuf.get(p)] && rBtns[p] != null) rBtns[p].setBackgroundResource(R.drawable.pill_dark);
            }
        }};

        final Runnable tryMatch = new Runnable() { public void run() {
            // Does nothing until one tile is picked in each column; picking again in the same
            // column just replaces that side's selection.
            if (sel[0] < 0 || sel[1] < 0) return;
            int pairIdx = lShuf.get(sel[0]);
            // A match means both positions map to the same pair index.
            if (pairIdx == rShuf.get(sel[1])) {
                matched[pairIdx] = true;
                lBtns[sel[0]].setBackgroundResource(R.drawable.token_answer);
                rBtns[sel[1]].setBackgroundResource(R.drawable.token_answer);
                lBtns[sel[0]].setAlpha(0.55f); rBtns[sel[1]].setAlpha(0.55f);
                lBtns[sel[0]].setEnabled(false); rBtns[sel[1]].setEnabled(false);
                count[0]++;
                progress.setText(count[0] + " of " + n + " matched");
                sel[0] = sel[1] = -1;
                // graded stops a second onAnswered call; the call is posted 500 ms later, after
                // the last pair's styling has been applied.
                if (count[0] >= n && !graded[0]) { graded[0] = true;
                    h.postDelayed(new Runnable() { public void run() { listener.onAnswered(true, null); } }, 500); }
            } else {
                // On a wrong pair both tiles stay highlighted for 450 ms; then clearSel resets
                // them and the selection.
                lBtns[sel[0]].setBackgroundResource(R.drawable.pill_selected);
                rBtns[sel[1]].setBackgroundResource(R.drawable.pill_selected);
                h.postDelayed(clearSel, 450);
            }
        }};

        for (int pos = 0; pos < n; pos++) {
            final int pairIdx = lShuf.get(pos); final int p = pos;
            Button b = Ui.optionButton(a, ex.pairs.get(pairIdx)[0]);
            Ui.setSelune(b); b.setTextSize(16);
            b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                // Matched tiles are disabled as well, and this check ignores taps on them anyway.
                if (matched[pairIdx]) return;
                // Play the pair's audio on pick, if it has a clip.
                if (pairIdx < ex.pairAudio.size()) {
                    String au = ex.pairAudio.get(pairIdx);
                    if (Curriculum.audioExists(a, au)) AudioPlayer.play(a, au);
                }
                // The selection is recorded before tryMatch runs, so tryMatch sees this tap.
                sel[0] = p; b.setBackgroundResource(R.drawable.pill_selected); tryMatch.run(); }});
            lBtns[p] = b;
            LinearLayout.LayoutParams tileLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tileLp.bottomMargin = Ui.dp(a, 10);
            left.addView(b, tileLp);
        }
        for (int pos = 0; pos < n; pos++) {
            final int pairIdx = rShuf.get(pos); final int p = pos;
            Button b = Ui.optionButton(a, ex.pairs.get(pairIdx)[1]);
            b.setTextSize(16);
            b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                if (matched[pairIdx]) return;
                sel[1] = p; b.setBackgroundResource(R.drawable.pill_selected); tryMatch.run(); }});
            rBtns[p] = b;
            LinearLayout.LayoutParams tileLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tileLp.bottomMargin = Ui.dp(a, 10);
            right.addView(b, tileLp);
        }
    }

    /** A "hear it" button if the clip exists; otherwise nothing. */
    private static void addSpeaker(final Activity a, final String clip, LinearLayout host) {
        // A missing clip adds nothing, so an exercise without audio simply has no Hear it button.
        if (!Curriculum.audioExists(a, clip)) return;
        Button b = Ui.pillButton(a, "Hear it", false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(a, 4); lp.bottomMargin = Ui.dp(a, 12);
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { AudioPlayer.play(a, clip); }
        });
        host.addView(b, lp);
    }
}
