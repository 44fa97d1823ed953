package com.lornebex.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Shadow — one game, three screens per phrase.
 *
 *   LISTEN   a phrase appears with a waveform and the voice plays. The learner
 *            hears it as often as they like, then taps "My turn".
 *   RECORD   they say the phrase and tap the microphone ring when done.
 *   COMPARE  the voice and their take sit on screen as two players ; the
 *            learner decides whether to go again or mark it as got.
 *
 * There is no automatic grading. The round is six phrases.
 */
public class ShadowActivity extends Activity {

    private static final int ROUNDS  = 6;
    private static final int REQ_MIC = 43;

    /** Take length cap. */
    private static final int REC_CAP_MS = 30000;

    /** The time span the live recording's bars are spread across. */
    private static final int LIVE_WINDOW_MS = 8000;

    /**
     * Fixed bar count. The voice and yours are drawn with the same number of
     * bars at the same width, so “where your length breaks off” is a thing you
     * can point at.
     */
    private static final int BAR_COUNT = 29;

    private final Random  rng = new Random();
    /**
     * Ticks and callbacks all run on the main thread, so views and the recording flag are touched
     * without locking.
     */
    private final Handler ui  = new Handler(Looper.getMainLooper());

    private String pid;

    private static final class Phrase {
        String selune, english, audio;
    }
    private final List<Phrase> deck = new ArrayList<>();
    private int     index    = 0;
    private int     gotIt    = 0;
    private boolean over     = false;

    // ---- microphone state --------------------------------------------------
    private MediaRecorder recorder;
    private File  takeFile;      // this take, while both waveforms are on screen
    /** Counts takes at the current phrase. */
    private int   attempts = 0;

    private MediaPlayer takePlayer;
    private boolean     recording    = false;
    private long        recStartedAt = 0;
    private Runnable    recTick;

    /** Live waveform builder. Fixed width ; new bars replace the empty ones. */
    private final float[] liveBars   = new float[BAR_COUNT];
    private int           liveFilled = 0;
    private WaveView      liveWave;

    // The header stays in root ; each phase clears and refills stageBox.
    private LinearLayout root;
    private LinearLayout stageBox;

    // A leaving Activity that was recording cannot show the compare phase now,
    // but throwing the take away on pause turns an accidental tap on Home into
    // a lost take. Park it, restage it on resume.
    private boolean pendingCompare = false;
    private boolean pendingListen  = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);

        pid = Store.activeId(this);
        // Without an active profile nothing can be scored or stored, so the screen closes.
        if (pid == null) { Toast.makeText(this, "Pick a profile first.", Toast.LENGTH_SHORT).show(); finish(); return; }
        buildDeck();
        if (deck.size() < ROUNDS) {
            Toast.makeText(this, "Not enough phrases loaded.", Toast.LENGTH_SHORT).show();
            finish(); return;
        }

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        int p = Ui.dp(this, 16); root.setPadding(p, 0, p, p);
        root.addView(Arcade.gameHeader(this, "Shadow"));

        stageBox = new LinearLayout(this);
        stageBox.setOrientation(LinearLayout.VERTICAL);
        // Zero height with weight 1 lets stageBox fill everything below the header, which gives
        // the spacer in each phase room to push the actions down.
        root.addView(stageBox, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        setContentView(root);
        showListen();
    }

    /** Lowercases a phrase and reduces it to letters, apostrophes and single spaces. */
    private static String clean(String s) {
        if (s == null) return "";
        // Any character outside a to z and the apostrophe becomes a space. Runs of spaces then
        // collapse, so "Hello,  World!" becomes "hello world".
        return s.toLowerCase().replaceAll("[^a-z']", " ").replaceAll("\\s+", " ").trim();
    }

    private void buildDeck() {
        deck.clear();
        Map<String,String> audio = GameWords.wordAudio(this);

        Set<String> known = new HashSet<>();
        try { for (MemoryStore.Entry e : MemoryStore.known(this, pid, 4000)) {
            // Both the raw key and its cleaned form are stored, because lookups below use cleaned
            // text. If the store fails, the set stays empty and every phrase scores 0.
            if (e.key != null) { known.add(e.key); known.add(clean(e.key)); } } } catch (Exception ignored) {}

        // Build the whole pool first so the deck is weighted, not first-six.
        List<Phrase> pool = new ArrayList<>();
        Map<Phrase,Integer> score = new HashMap<>();
        for (String[] pr : GameWords.allPhrases(this)) {
            String src = audio.get(pr[0]);
            // Fallback audio key: the cleaned phrase with spaces removed, so "Hello, World!"
            // becomes "helloworld".
            if (src == null) src = audio.get(clean(pr[0]).replace(" ", ""));
            if (src == null || src.isEmpty()) continue;
            // Single words and phrases of ten or more words are left out. Phrases with no audio
            // never reach the pool.
            int n = pr[0].trim().split("\\s+").length;
            if (n < 2 || n > 9) continue;
            Phrase ph = new Phrase();
            ph.selune = pr[0]; ph.english = pr[1]; ph.audio = src;
            pool.add(ph);

            // Prefer phrases the learner is actually working on.
            int s = 0;
            // A known whole phrase is worth 3, plus 1 for each known word. A three-word phrase
            // that is known whole and has two known words scores 5.
            if (known.contains(clean(pr[0]))) s += 3;
            for (String w : clean(pr[0]).split("\\s+")) if (known.contains(w)) s++;
            score.put(ph, s);
        }

        Collections.shuffle(pool, rng);
        // The shuffle must come before the sort. Collections.sort is stable, so phrases with equal
        // scores keep their shuffled order and ties are broken at random. Scores are small and
        // never negative, so subtracting them in the comparator cannot overflow.
        Collections.sort(pool, (x, y) -> score.get(y) - score.get(x));

        // Take the top half as candidates so every round is not identical, then
        // pick six from that at random.
        int band = Math.min(pool.size(), Math.max(ROUNDS, pool.size() / 2));
        // The band is half the pool, but never fewer than ROUNDS and never more than the pool. For
        // a pool of 20 that gives max(6, 10) = 10, and six are drawn from those ten. For a pool of
        // 8 it gives max(6, 4) = 6, so every phrase is used. onCreate already rejects any deck
        // smaller than ROUNDS.
        List<Phrase> cand = new ArrayList<>(pool.subList(0, band));
        Collections.shuffle(cand, rng);
        for (int i = 0; i < ROUNDS && i < cand.size(); i++) deck.add(cand.get(i));
    }

    /**
     * Valid only while index < ROUNDS.
     */
    private Phrase cur() { return deck.get(index); }

    // ---- Layout blocks shared by both phases --------------------------------

    /** "Phrase n of 6" and a row of moons, lit up to the current phrase. */
    private LinearLayout progressBlock() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView label = Ui.tv(this, "Phrase " + (index + 1) + " of " + ROUNDS,
                12, 0xFF6B6580, true);
        label.setAllCaps(true);
        label.setLetterSpacing(.15f);
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        col.addView(label);

        LinearLayout dots = new LinearLayout(this);
        dots.setOrientation(LinearLayout.HORIZONTAL);
        dots.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        dlp.topMargin = Ui.dp(this, 6);
        for (int i = 0; i < ROUNDS; i++) {
            // The current phrase counts as lit, so one moon is lit on the first phrase.
            MoonView mv = new MoonView(this, i <= index);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 15), Ui.dp(this, 15));
            if (i > 0) lp.leftMargin = Ui.dp(this, 5);
            dots.addView(mv, lp);
        }
        col.addView(dots, dlp);
        return col;
    }

    /**
     * The card both the listen and record phases share : the phrase and its
     * English up top, a divider, then one waveform.
     */
    private LinearLayout phraseCard(boolean you, WaveView wave) {
        LinearLayout col = Ui.card(this);
        col.setPadding(Ui.dp(this, 20), Ui.dp(this, 22), Ui.dp(this, 20), Ui.dp(this, 18));
        col.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView q = Ui.tv(this, cur().selune, 27, 0xFF232033, true);
        q.setTypeface(Ui.fredokaSemi(this));
        q.setGravity(Gravity.CENTER_HORIZONTAL);
        q.setLineSpacing(0, 1.2f);
        col.addView(q);

        // The record phase dims the English.
        TextView eng = Ui.tv(this, cur().english, you ? 14 : 15,
                you ? 0xFFA79FC0 : 0xFF6B6580, true);
        eng.setGravity(Gravity.CENTER_HORIZONTAL);
        eng.setPadding(0, Ui.dp(this, 7), 0, 0);
        col.addView(eng);

        View divider = new View(this);
        divider.setBackgroundColor(0xFFE7E2F5);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 2));
        dlp.topMargin = Ui.dp(this, 16); dlp.bottomMargin = Ui.dp(this, 14);
        col.addView(divider, dlp);

        col.addView(wave, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 56)));
        return col;
    }

    private LinearLayout.LayoutParams cardLp(int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, topDp);
        return lp;
    }

    // ---- Waveforms ----------------------------------------------------------

    /**
     * A speech-like shape, 29 bars, generated rather than measured from the
     * audio.
     *
     * Seeded by the phrase, so a phrase has a stable shape across sessions.
     */
    private float[] voiceBars(String seed) {
        // The seed comes from the phrase's String.hashCode, which is fixed for given text, so a
        // phrase gets the same bars in every session. Multiplying by 31L does the arithmetic in
        // long, so the int hash cannot wrap.
        Random r = new Random(seed.hashCode() * 31L + 7);
        float[] raw = new float[BAR_COUNT];
        for (int i = 0; i < BAR_COUNT; i++) raw[i] = 0.20f + r.nextFloat() * 0.80f;
        // light smoothing so it reads as speech, not static
        float[] out = new float[BAR_COUNT];
        for (int i = 0; i < BAR_COUNT; i++) {
            float a = raw[Math.max(0, i - 1)], b = raw[i], c = raw[Math.min(BAR_COUNT - 1, i + 1)];
            // A 1-2-1 weighted average, where the edge bars reuse their own value for the missing
            // neighbour. For a = 0.2, b = 1, c = 0.6 the result is (0.2 + 2 + 0.6) / 4 = 0.7. The
            // result is clamped to [0.15, 1].
            out[i] = Math.max(0.15f, Math.min(1f, (a + b * 2f + c) / 4f));
        }
        return out;
    }

    /**
     * The learner’s own shape from the live recording. Empty bars are held at
     * a quiet level so the panel still reads as a waveform rather than a broken
     * progress bar.
     */
    private float[] takeBars() {
        float[] out = new float[BAR_COUNT];
        // The seed includes liveFilled, so the filler differs with take length but stays the same
        // when the same take is redrawn.
        Random r = new Random(cur().selune.hashCode() * 17L + liveFilled);
        for (int i = 0; i < BAR_COUNT; i++) {
            // A reached slot is always at least 0.16, so > 0 marks exactly the slots the take
            // reached. The rest get quiet filler between 0.14 and 0.22.
            out[i] = liveBars[i] > 0 ? liveBars[i] : 0.14f + r.nextFloat() * 0.08f;
        }
        return out;
    }

    // ---- LISTEN phase -------------------------------------------------------

    private void showListen() {
        stopAllAudio();

        stageBox.removeAllViews();
        stageBox.addView(progressBlock());

        WaveView wave = new WaveView(this);
        wave.setBars(voiceBars(cur().selune), BAR_COUNT);
        stageBox.addView(phraseCard(false, wave), cardLp(16));

        // The hero is the voice, so the big round button under the card plays it.
        View play = roundPlay(92, 8, v -> playVoice());
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        hlp.gravity = Gravity.CENTER_HORIZONTAL; hlp.topMargin = Ui.dp(this, 24);
        stageBox.addView(play, hlp);

        TextView hint = Ui.tv(this, "Tap to hear the voice.", 13, 0xFF6B6580, true);
        hint.setGravity(Gravity.CENTER_HORIZONTAL);
        hint.setPadding(0, Ui.dp(this, 16), 0, 0);
        stageBox.addView(hint);

        // Pushes the actions to the foot of the stage on tall screens.
        stageBox.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1));

        Button hear = Ui.ghostButton(this, "Hear it again");
        stageBox.addView(hear, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        hear.setOnClickListener(v -> playVoice());

        Button mine = Ui.purpleButton(this, "My turn");
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        mlp.topMargin = Ui.dp(this, 10);
        stageBox.addView(mine, mlp);
        mine.setOnClickListener(v -> ensureMicThenRecord());

        // Play the voice as soon as the phrase appears.
        playVoice();
    }

    private void playVoice() {
        stopTakePlayer();
        AudioPlayer.play(this, cur().audio);
    }

    // ---- RECORD phase -------------------------------------------------------

    private void ensureMicThenRecord() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, REQ_MIC);
            return;
        }
        showRecord();
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(req, perms, grants);
        if (req != REQ_MIC) return;
        // grants can be empty when the request is interrupted, which is treated as a refusal. The
        // learner stays on the listen screen.
        if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) showRecord();
        else Toast.makeText(this,
                "Shadow needs the microphone so you can say the phrase back. You can allow it in Settings whenever you are ready.",
                Toast.LENGTH_LONG).show();
    }

    private void showRecord() {
        stopAllAudio();

        stageBox.removeAllViews();
        stageBox.addView(progressBlock());

        // The same card, with the live waveform in place of the voice's.
        liveWave = new WaveView(this);
        // Each take starts with every bar empty. With a filled count of 0, all bars are drawn
        // pale.
        Arrays.fill(liveBars, 0f);
        liveFilled = 0;
        // WaveView keeps this array by reference. The poller writes into liveBars and calls
        // setBars again only to pass the new filled count and trigger a redraw.
        liveWave.setBars(liveBars, 0);
        stageBox.addView(phraseCard(true, liveWave), cardLp(16));

        LinearLayout rec = new LinearLayout(this);
        rec.setOrientation(LinearLayout.HORIZONTAL);
        rec.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rlp.topMargin = Ui.dp(this, 20);
        View recDot = new View(this);
        GradientDrawable rd = new GradientDrawable(); rd.setShape(GradientDrawable.OVAL);
        rd.setColor(0xFFF5C96B);
        recDot.setBackground(rd);
        rec.addView(recDot, new LinearLayout.LayoutParams(Ui.dp(this, 9), Ui.dp(this, 9)));
        TextView recLbl = Ui.tv(this, "Recording", 12, 0xFF8A6A1F, true);
        recLbl.setAllCaps(true); recLbl.setLetterSpacing(.15f);
        recLbl.setPadding(Ui.dp(this, 7), 0, 0, 0);
        rec.addView(recLbl);
        stageBox.addView(rec, rlp);

        // Hand-drawn microphone in a ring. Tapping it ends the take.
        MicRingView ring = new MicRingView(this);
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(Ui.dp(this, 124), Ui.dp(this, 124));
        glp.gravity = Gravity.CENTER_HORIZONTAL; glp.topMargin = Ui.dp(this, 16);
        stageBox.addView(ring, glp);
        ring.setOnClickListener(v -> finishTake());

        TextView hint = Ui.tv(this, "Tap when you are done.", 13, 0xFF6B6580, true);
        hint.setGravity(Gravity.CENTER_HORIZONTAL);
        hint.setPadding(0, Ui.dp(this, 16), 0, 0);
        stageBox.addView(hint);

        startRecording();
    }

    private void startRecording() {
        // This drops any previous take, so at most one take file is live at a time. The name
        // carries the phrase index and start time.
        deleteTake();

        try {
            File dir = new File(getCacheDir(), "shadow");
            if (!dir.exists()) dir.mkdirs();
            takeFile = new File(dir, "take_" + index + "_" + System.currentTimeMillis() + ".m4a");

            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioEncodingBitRate(32000);
            // The cap is enforced by the timer below ; the recorder's own limit
            // sits just past it.
            recorder.setMaxDuration(REC_CAP_MS + 500);
            recorder.setOutputFile(takeFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();

            recording    = true;
            recStartedAt = System.currentTimeMillis();
        } catch (Exception e) {
            // Any setup failure releases the recorder and returns to the listen screen, so the
            // learner can try again.
            releaseRecorder();
            Toast.makeText(this, "The microphone could not start.", Toast.LENGTH_LONG).show();
            showListen();
            return;
        }

        // getMaxAmplitude() reports the peak since the previous read, so only
        // this poller calls it.
        recTick = new Runnable() {
            @Override public void run() {
                if (!recording) return;
                long elapsed = System.currentTimeMillis() - recStartedAt;

                // amp stays 0 if the read throws. The level then becomes 0, and the 0.16 floor
                // still marks the slot as reached. Amplitude is divided by 16000 and capped at 1
                // before the square root, so 4000 gives sqrt(0.25) = 0.5.
                int amp = 0;
                try { amp = recorder.getMaxAmplitude(); } catch (Exception ignored) {}
                // sqrt gives speech a visible curve instead of mostly flat bars.
                float level = (float) Math.sqrt(Math.min(1f, amp / 16000f));

                // index advances with TIME, not with samples, so the picture
                // scrolls at a reading speed whatever the voice is doing.
                int slot = (int) Math.min(BAR_COUNT - 1, (elapsed * BAR_COUNT) / LIVE_WINDOW_MS);
                // Keep the loudest amplitude seen in each slot.
                liveBars[slot] = Math.max(liveBars[slot], Math.max(0.16f, level));
                // Slots follow elapsed time over an 8 s window. At 4000 ms the slot is 4000 * 29 /
                // 8000 = 14. From about 7.7 s until the 30 s cap, every reading lands in slot 28.
                // liveFilled only ever grows.
                liveFilled = Math.max(liveFilled, slot + 1);
                if (liveWave != null) liveWave.setBars(liveBars, liveFilled);

                // The cap is checked after the sample is drawn, so the final slot is filled first.
                // finishTake removes the callback, and the return skips the repost.
                if (elapsed >= REC_CAP_MS) { finishTake(); return; }
                ui.postDelayed(this, 100);
            }
        };
        ui.postDelayed(recTick, 100);
    }

    private void finishTake() {
        // Both the ring tap and the timer's cap end a take. The recording flag lets only the first
        // of them run, and onPause clears the flag before it stops the recorder itself.
        if (!recording) return;
        recording = false;
        if (recTick != null) ui.removeCallbacks(recTick);

        // False means one of three things: stop() threw, no file or an empty file is left, or the
        // probed length is 300 ms or less. In every case the file is deleted and a fresh take
        // starts at once.
        if (!stopRecorderKeepingFile()) {
            // Too short to be a phrase. Say so and let them have another go.
            deleteTake();
            Toast.makeText(this, "That take was too short. Try again.", Toast.LENGTH_SHORT).show();
            // showRecord starts a new take straight away.
            showRecord();
            return;
        }
        // attempts counts only takes that reached the compare screen. Takes rejected as too short
        // do not count.
        attempts++;
        showCompare();
    }

    /** Stop and release, returning whether a usable take remains on disk. */
    private boolean stopRecorderKeepingFile() {
        if (recorder != null) {
            // A failed stop releases the recorder and reports no usable take. The caller is
            // responsible for deleting the file.
            try { recorder.stop(); } catch (Exception e) { releaseRecorder(); return false; }
            releaseRecorder();
        }
        if (takeFile == null || !takeFile.exists() || takeFile.length() == 0) return false;
        return VoiceClip.probeDurationMs(takeFile) > 300;
    }

    private void releaseRecorder() {
        if (recorder != null) { try { recorder.release(); } catch (Exception ignored) {} recorder = null; }
    }

    /** Stop the microphone and drop whatever was captured. */
    private void cancelRecording() {
        // Removes the tick first, so it cannot poll a recorder that is being released.
        if (recTick != null) ui.removeCallbacks(recTick);
        recording = false;
        if (recorder != null) {
            try { recorder.stop(); } catch (Exception ignored) {}
            releaseRecorder();
        }
        deleteTake();
    }

    // ---- COMPARE phase ------------------------------------------------------

    private void showCompare() {
        stopAllAudio();

        stageBox.removeAllViews();

        // Prompt strip
        LinearLayout strip = new LinearLayout(this);
        strip.setOrientation(LinearLayout.VERTICAL);
        strip.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable sb = new GradientDrawable();
        sb.setColor(0xFFF5F3FF); sb.setCornerRadius(Ui.dp(this, 18));
        sb.setStroke(Ui.dp(this, 2), 0xFFEDE9FE);
        strip.setBackground(sb);
        strip.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 12));

        TextView q = Ui.tv(this, cur().selune, 18, 0xFF4C1D95, true);
        q.setTypeface(Ui.fredokaSemi(this));
        q.setGravity(Gravity.CENTER_HORIZONTAL);
        strip.addView(q);
        TextView eng = Ui.tv(this, cur().english, 13, 0xFF6B6580, true);
        eng.setGravity(Gravity.CENTER_HORIZONTAL);
        eng.setPadding(0, Ui.dp(this, 2), 0, 0);
        strip.addView(eng);

        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        slp.topMargin = Ui.dp(this, 14);
        stageBox.addView(strip, slp);

        // Two players with same-width waveforms, so a gap in length is
        // something you can see, not something you have to remember.
        stageBox.addView(playerCard("The voice", "The app, as recorded",
                voiceBars(cur().selune), v -> playVoice()), cardLp(12));
        stageBox.addView(playerCard("You", "Your voice, just now",
                takeBars(), v -> playTake()), cardLp(12));

        // Two buttons : one to go again, one to accept.
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        alp.topMargin = Ui.dp(this, 16);

        Button retry = Ui.ghostButton(this, "One more try");
        retry.setAllCaps(true);
        retry.setTextColor(0xFF4C1D95);
        retry.setMinHeight(Ui.dp(this, 54));
        actions.addView(retry, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        Button got = Ui.goldButton(this, "Got it");
        got.setTextColor(0xFF4C1D95);
        got.setMinHeight(Ui.dp(this, 54));
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        glp.leftMargin = Ui.dp(this, 10);
        actions.addView(got, glp);
        stageBox.addView(actions, alp);

        retry.setOnClickListener(v -> {
            // The take is deleted before a new one starts. startRecording deletes it again, which
            // does no harm.
            stopAllAudio();
            deleteTake();
            showRecord();
        });
        got.setOnClickListener(v -> onGotIt());

        TextView mutedLine = Ui.tv(this, "Only you grade you. The voice is patient.",
                13, 0xFF6B6580, false);
        mutedLine.setGravity(Gravity.CENTER_HORIZONTAL);
        mutedLine.setPadding(0, Ui.dp(this, 16), 0, 0);
        stageBox.addView(mutedLine);
    }

    /** A card with a label, a caption, a play button and one waveform. */
    private LinearLayout playerCard(String who, String caption, float[] bars, View.OnClickListener onPlay) {
        LinearLayout col = Ui.card(this);
        col.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 12));

        LinearLayout head = Ui.row(this);
        LinearLayout words = new LinearLayout(this);
        words.setOrientation(LinearLayout.VERTICAL);
        TextView w = Ui.tv(this, who, 12, 0xFF6B6580, true);
        w.setAllCaps(true); w.setLetterSpacing(.13f);
        words.addView(w);
        TextView c = Ui.tv(this, caption, 13, 0xFFA79FC0, true);
        c.setPadding(0, Ui.dp(this, 2), 0, 0);
        words.addView(c);
        head.addView(words, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        head.addView(roundPlay(52, 4, onPlay));
        col.addView(head);

        WaveView wave = new WaveView(this);
        wave.setBars(bars, BAR_COUNT);
        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 44));
        wlp.topMargin = Ui.dp(this, 10);
        col.addView(wave, wlp);
        return col;
    }

    // ---- Outcome ------------------------------------------------------------

    private void onGotIt() {
        stopAllAudio();

        try {
            // Only a phrase accepted after its first compared take adds to gotIt. Otherwise it is
            // recorded with 2 instead of 1. Storage errors are swallowed so the round still
            // advances.
            if (attempts <= 1) {
                // First go : said and got it.
                gotIt++;
                MemoryStore.record(this, pid, cur().selune, true, 1);
            } else {
                // Needed a retry.
                MemoryStore.record(this, pid, cur().selune, true, 2);
            }
        } catch (Exception ignored) {}

        deleteTake();
        // attempts is per phrase. Once index reaches ROUNDS, cur() would be out of range, so the
        // results path must not call it.
        index++; attempts = 0;
        if (index >= ROUNDS) showResults();
        else showListen();
    }

    private void showResults() {
        over = true;
        stopAllAudio();
        deleteTake();

        // Score is gotIt + 5, so 4 of 6 gives 9. Stars are 3 for all six, 2 for three to five, and
        // 1 otherwise.
        int score = gotIt + 5, stars = (gotIt == ROUNDS) ? 3 : (gotIt >= 3) ? 2 : 1;
        String sub  = gotIt + " of " + ROUNDS + " Got it";
        String newBest = Arcade.finish(this, pid, "shadow", gotIt, score, stars);
        // recreate reruns onCreate, which builds a fresh deck for the next round.
        Arcade.results(this, root, "Shadow done.", sub,
                ROUNDS + " phrases shadowed", newBest, score, stars, this::recreate);
    }

    // ---- Playback -----------------------------------------------------------

    private void playTake() {
        // Only one source plays at a time: this stops the voice, and playVoice stops the take.
        AudioPlayer.stop();
        stopTakePlayer();
        if (takeFile == null || !takeFile.exists()) return;
        try {
            takePlayer = new MediaPlayer();
            takePlayer.setDataSource(takeFile.getAbsolutePath());
            takePlayer.setOnCompletionListener(mp -> stopTakePlayer());
            // Returning true marks the error as handled, so the completion listener is not also
            // called.
            takePlayer.setOnErrorListener((mp, w, e) -> { stopTakePlayer(); return true; });
            takePlayer.prepare();
            takePlayer.start();
        } catch (Exception e) { stopTakePlayer(); }
    }

    private void stopTakePlayer() {
        if (takePlayer != null) { try { takePlayer.release(); } catch (Exception ignored) {} takePlayer = null; }
    }

    private void stopAllAudio() { AudioPlayer.stop(); stopTakePlayer(); }

    private void deleteTake() {
        if (takeFile != null) { try { takeFile.delete(); } catch (Exception ignored) {} takeFile = null; }
    }

    // ---- Lifecycle guardrails ----------------------------------------------
    // Voice notes are private ; a take must not outlive the screen that made it.

    @Override protected void onPause() {
        super.onPause();
        stopAllAudio();
        if (recording) {
            // Let go of the microphone ; a usable take is kept for the compare
            // screen rather than thrown away by switching apps.
            recording = false;
            if (recTick != null) ui.removeCallbacks(recTick);
            // This mirrors finishTake: a take that survives is counted and shown on resume. A take
            // that does not survive is deleted, and the listen screen comes back instead. Both
            // flags stay false in every other case, so a first resume does nothing.
            if (stopRecorderKeepingFile()) { attempts++; pendingCompare = true; }
            else { deleteTake(); pendingListen = true; }
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Compare wins over listen. Only one of the two flags is set per pause.
        if (pendingCompare)      { pendingCompare = false; showCompare(); }
        else if (pendingListen)  { pendingListen  = false; showListen();  }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // onPause normally stops the recorder first. This covers a destroy that arrives while a
        // take is still running.
        if (recording) cancelRecording();
        stopAllAudio();
        // Clears any pending tick so it cannot run after the screen is gone.
        ui.removeCallbacksAndMessages(null);
        try {
            File dir = new File(getCacheDir(), "shadow");
            File[] fs = dir.listFiles();
            // Every file in the shadow cache directory is removed, including ones left by earlier
            // sessions.
            if (fs != null) for (File f : fs) f.delete();
        } catch (Exception ignored) {}
    }

    // ---- Shared bits --------------------------------------------------------

    /** A purple push-button circle with a play glyph, sitting on its shadow. */
    private View roundPlay(int sizeDp, int depthDp, View.OnClickListener l) {
        int size = Ui.dp(this, sizeDp), depth = Ui.dp(this, depthDp);
        FrameLayout wrap = new FrameLayout(this);

        View shadow = new View(this);
        GradientDrawable sd = new GradientDrawable();
        sd.setShape(GradientDrawable.OVAL); sd.setColor(0xFF4C1D95);
        shadow.setBackground(sd);
        FrameLayout.LayoutParams hlp = new FrameLayout.LayoutParams(size, size);
        hlp.gravity = Gravity.BOTTOM; wrap.addView(shadow, hlp);

        FrameLayout face = new FrameLayout(this);
        View bg = new View(this);
        GradientDrawable bd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF7C3AED, 0xFF5B21B6});
        bd.setShape(GradientDrawable.OVAL);
        bg.setBackground(bd);
        face.addView(bg, new FrameLayout.LayoutParams(size, size));
        PlayGlyph pg = new PlayGlyph(this);
        // The glyph is two fifths of the button, but at least 16 dp: 92 gives 36 and 52 gives 20.
        int g = Ui.dp(this, Math.max(16, sizeDp * 2 / 5));
        FrameLayout.LayoutParams glp = new FrameLayout.LayoutParams(g, g);
        glp.gravity = Gravity.CENTER; face.addView(pg, glp);
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(size, size);
        // The face sits at the top and the shadow at the bottom of the wrap, so depth dp of shadow
        // show beneath it: 8 dp on the 92 dp button, 4 dp on the 52 dp one.
        blp.gravity = Gravity.TOP; blp.bottomMargin = depth;
        wrap.addView(face, blp);

        wrap.setOnClickListener(l);
        return wrap;
    }

    /** A play triangle drawn in code. */
    private static final class PlayGlyph extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        PlayGlyph(Context c) { super(c); p.setColor(0xFFFFFFFF); p.setStyle(Paint.Style.FILL); }
        @Override protected void onMeasure(int w, int h) {
            // Size comes only from an exact measure spec. Under wrap_content the view measures 0
            // and draws nothing, so every caller gives it a fixed size or match_parent.
            setMeasuredDimension(View.MeasureSpec.getMode(w) == View.MeasureSpec.EXACTLY
                    ? View.MeasureSpec.getSize(w) : 0,
                    View.MeasureSpec.getMode(h) == View.MeasureSpec.EXACTLY
                            ? View.MeasureSpec.getSize(h) : 0);
        }
        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            float w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            Path pt = new Path();
            pt.moveTo(w * 0.32f, h * 0.22f);
            pt.lineTo(w * 0.32f, h * 0.78f);
            pt.lineTo(w * 0.80f, h * 0.50f);
            pt.close();
            c.drawPath(pt, p);
        }
    }

    /** A crescent moon, gold when lit and pale otherwise. */
    private static final class MoonView extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean lit;
        MoonView(Context c, boolean lit) { super(c); this.lit = lit; }
        @Override protected void onMeasure(int w, int h) {
            setMeasuredDimension(View.MeasureSpec.getMode(w) == View.MeasureSpec.EXACTLY
                    ? View.MeasureSpec.getSize(w) : 0,
                    View.MeasureSpec.getMode(h) == View.MeasureSpec.EXACTLY
                            ? View.MeasureSpec.getSize(h) : 0);
        }

        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            float d = Math.min(getWidth(), getHeight());
            if (d <= 0) return;
            // The radius is one pixel short of half the size, so the anti-aliased edge stays
            // inside the view.
            float cx = getWidth() / 2f, cy = getHeight() / 2f, r = d / 2f - 1f;

            Path moon = new Path();
            moon.addCircle(cx, cy, r, Path.Direction.CW);
            // crescent : punch the gap out with a circle pushed up and right
            moon.addCircle(cx + r * 0.42f, cy - r * 0.30f, r * 0.84f, Path.Direction.CW);
            // EVEN_ODD turns the overlap of the two circles into a hole, which leaves the
            // crescent.
            moon.setFillType(Path.FillType.EVEN_ODD);
            p.setStyle(Paint.Style.FILL);
            p.setColor(lit ? 0xFFF5C96B : 0xFFEDE9FE);
            c.drawPath(moon, p);
        }
    }

    /** The recording control : a microphone drawn inside a gold ring. */
    private static final class MicRingView extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        MicRingView(Context c) { super(c); }

        @Override protected void onMeasure(int w, int h) {
            setMeasuredDimension(View.MeasureSpec.getMode(w) == View.MeasureSpec.EXACTLY
                    ? View.MeasureSpec.getSize(w) : 0,
                    View.MeasureSpec.getMode(h) == View.MeasureSpec.EXACTLY
                            ? View.MeasureSpec.getSize(h) : 0);
        }

        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            float d = Math.min(getWidth(), getHeight());
            if (d <= 0) return;
            // k maps the 124-unit design onto the real view, so the ring drawing scales with its
            // size.
            float cx = getWidth() / 2f, cy = getHeight() / 2f, k = d / 124f;

            // depth, on the same 3D-push-button language as the rest of the game
            p.setStyle(Paint.Style.FILL);
            p.setColor(0x224C1D95);
            c.drawCircle(cx, cy + 5f * k, 62f * k, p);
            p.setColor(0xFFF5C96B);
            c.drawCircle(cx, cy, 62f * k, p);
            // cream ring
            p.setColor(0xFFFDF3DC);
            c.drawCircle(cx, cy, 58f * k, p);

            float br = 52f * k;
            p.setShader(new LinearGradient(0, cy - br, 0, cy + br,
                    0xFF5B21B6, 0xFF4C1D95, Shader.TileMode.CLAMP));
            c.drawCircle(cx, cy, br, p);
            // The shader must be cleared, or it would override the plain white used for the glyph.
            p.setShader(null);

            // the mic glyph, drawn in code : capsule, cradle, stem, foot
            float s = 104f * k / 24f, left = cx - 12f * s, top = cy - 12f * s;
            // s fits a 24-unit glyph grid into 104 design units, centred on the ring.
            p.setColor(0xFFFFFFFF);
            p.setStyle(Paint.Style.FILL);
            c.drawRoundRect(left + 9f * s, top + 3f * s, left + 15f * s, top + 13.5f * s, 3f * s, 3f * s, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.9f * s);
            p.setStrokeCap(Paint.Cap.ROUND);
            c.drawArc(left + 6f * s, top + 5.5f * s, left + 18f * s, top + 16.5f * s, 20f, 140f, false, p);
            c.drawLine(left + 12f * s, top + 16.5f * s, left + 12f * s, top + 19.5f * s, p);
            c.drawLine(left + 8.5f * s, top + 20f * s, left + 15.5f * s, top + 20f * s, p);
        }
    }

    /**
     * Bars sized relative to the view. Height is the peak ; the bar count never
     * changes, so both panels line up bar for bar.
     */
    private static final class WaveView extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float[] bars = new float[0];
        private int     filled = 0;

        WaveView(Context c) { super(c); }

        void setBars(float[] b, int filledCount) {
            bars = b; filled = filledCount;
            invalidate();
        }

        @Override protected void onMeasure(int w, int h) {
            setMeasuredDimension(View.MeasureSpec.getMode(w) == View.MeasureSpec.EXACTLY
                    ? View.MeasureSpec.getSize(w) : 0,
                    View.MeasureSpec.getMode(h) == View.MeasureSpec.EXACTLY
                            ? View.MeasureSpec.getSize(h) : 0);
        }

        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0 || bars.length == 0) return;

            // Bar and gap widths are fixed, so 29 bars take 29 * 5 + 28 * 3 = 229 dp and are
            // centred. In a narrower view, x starts negative and both ends are cut off equally.
            float barW = Ui.dp(getContext(), 5), gap = Ui.dp(getContext(), 3);
            float total = bars.length * barW + (bars.length - 1) * gap;
            float x = (w - total) / 2f;
            float maxH = h - Ui.dp(getContext(), 4);

            p.setStyle(Paint.Style.FILL);
            for (int i = 0; i < bars.length; i++) {
                // Empty slots are still drawn at 0.16 of the height, and no bar is shorter than 3
                // dp.
                float f = bars[i] <= 0 ? 0.16f : bars[i];
                float bh = Math.max(Ui.dp(getContext(), 3), f * maxH);
                float top = (h - bh) / 2f;
                // Bars below the filled count are purple and the rest pale. Voice panels pass
                // BAR_COUNT, so all of their bars are lit.
                p.setColor(i < filled ? 0xFF7C3AED : 0xFFDDD6FE);
                c.drawRoundRect(x, top, x + barW, top + bh, barW / 2f, barW / 2f, p);
                x += barW + gap;
            }
        }
    }
}
