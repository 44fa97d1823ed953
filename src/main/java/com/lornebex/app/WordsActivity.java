package com.lornebex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WordsActivity extends Activity {

    private static final int NEW_WORD_COUNT = 42; // newest words that get the NEW badge

    /**
     * Lowercase copies are made once at load, so filtering does not lowercase every item on each
     * keystroke.
     */
    private static class Word {
        final String text, gloss, lowerText, lowerGloss;
        final int index;
        boolean isPhrase = false;     // true when loaded from phrases.json
        String category = "";         // phrase-only category tag
        Word(String t, String g, int i) {
            text = t; gloss = g; index = i;
            lowerText = t.toLowerCase(Locale.US);
            lowerGloss = g.toLowerCase(Locale.US);
        }
    }

    private final List<Word> all = new ArrayList<>();
    private int wordCount = 0;        // single words (those with index < wordCount)
    private int phraseCount = 0;      // phrases (those with index >= wordCount)
    private int newCutoff = 0;

    // ---- pre-recorded word audio (assets/word_audio.json: {word: fileId}) ----
    // Keys are also stored normalized (lowercase, alnum + spaces) so "po?" / "po"
    // both match the recorded word. Missing word -> "Audio coming soon" toast.
    private final Map<String, String> wordAudio = new HashMap<>();
    private boolean wordsMode = true;


    private WordAdapter adapter;
    private View chipBox;
    private View letterBox;
    private final Handler filterHandler = new Handler();
    private Runnable pendingFilter;
    private char selectedLetter = 0; // '\0' = ALL; otherwise the picked letter (word-start)
    private final List<TextView> letterChips = new ArrayList<>();
    private final List<Character> letterValues = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(0xFFFFFFFF);

        int p = Ui.dp(this, 22);
        TextView title = Ui.heading(this, "Words", 25, 0xFF4C1D95);
        title.setPadding(p, p, p, Ui.dp(this, 12));
        page.addView(title);

        // Loading must come first: the search hint, the letter scan and the NEW cutoff all read
        // the lists and counts filled here.
        loadWords();
        loadWordAudio();
        // Word.index is the entry's position among the kept words, so the newest NEW_WORD_COUNT
        // words get the badge. With 300 words the cutoff is 258 and indices 258 to 299 show
        // NEW. With 42 or fewer words the cutoff clamps to 0 and every word shows NEW.
        newCutoff = Math.max(0, wordCount - NEW_WORD_COUNT);

        // Search.
        LinearLayout searchRow = new LinearLayout(this);
        searchRow.setOrientation(LinearLayout.HORIZONTAL);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchRow.setBackgroundResource(R.drawable.input_bg);
        int sp = Ui.dp(this, 16);
        searchRow.setPadding(sp, Ui.dp(this, 14), sp, Ui.dp(this, 14));
        View glass = new SearchGlyph(this);
        searchRow.addView(glass, new LinearLayout.LayoutParams(Ui.dp(this, 19), Ui.dp(this, 19)));
        EditText search = new EditText(this);
        search.setBackgroundColor(Color.TRANSPARENT);
        search.setHint("Search " + wordCount + " words · " + phraseCount + " phrases");
        search.setHintTextColor(0xFFA79FC0);
        search.setTextColor(0xFF232033);
        search.setTypeface(Ui.nunito(this));
        search.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setSingleLine(true);
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        glp.leftMargin = Ui.dp(this, 10);
        searchRow.addView(search, glp);
        LinearLayout.LayoutParams srLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        srLp.leftMargin = p; srLp.rightMargin = p;
        srLp.bottomMargin = Ui.dp(this, 10);
        page.addView(searchRow, srLp);

        // Filter and action chips: WORDS · PHRASES | TRANSLATE | SLOW | VOICE.
        LinearLayout actionsBox = new LinearLayout(this);
        actionsBox.setOrientation(LinearLayout.VERTICAL);
        chipBox = actionsBox;
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);

        // Two icon-only filter buttons: WORDS and PHRASES. Exactly one is ON,
        // defaulting to WORDS; tapping the selected one is a no-op.
        final FilterChip wordsChip   = new FilterChip(this, Glyphs.BOOK, true);
        final FilterChip phrasesChip = new FilterChip(this, Glyphs.PHRASES, false);
        wordsChip.setContentDescription("WORDS");
        phrasesChip.setContentDescription("PHRASES");
        wordsChip.setOnClickListener(v -> {
            if (wordsMode) return; // already on WORDS — no-op
            wordsMode = true;
            wordsChip.style(true);
            phrasesChip.style(false);
            adapter.setKindFilter(true, false);
        });
        phrasesChip.setOnClickListener(v -> {
            if (!wordsMode) return; // already on PHRASES — no-op
            wordsMode = false;
            wordsChip.style(false);
            phrasesChip.style(true);
            adapter.setKindFilter(false, true);
        });
        actions.addView(wordsChip,   iconChipLp(false));
        actions.addView(phrasesChip, iconChipLp(true));
        // Translate launcher: icon-only action chip.
        FilterChip translate = new FilterChip(this, Glyphs.TRANSLATE, false);
        translate.setContentDescription("Translate");
        translate.styleAction();
        translate.setOnClickListener(v -> startActivity(new Intent(this, TranslateActivity.class)));
        actions.addView(translate, iconChipLp(true));

        // Slow-audio toggle: icon-only, the chip itself shows the on/off state.
        final FilterChip slow = new FilterChip(this, Glyphs.TURTLE, WordSpeaker.slowEnabled(this));
        slow.setContentDescription("SLOW");
        slow.setOnClickListener(v -> {
            // State is read back from WordSpeaker rather than the chip, so the toggle stays
            // correct if slow mode was changed on another screen.
            boolean on = !WordSpeaker.slowEnabled(this);
            WordSpeaker.setSlow(this, on);
            slow.style(on); // highlighted when on
            Toast.makeText(this, on ? "Slow audio on" : "Slow audio off", Toast.LENGTH_SHORT).show();
        });
        actions.addView(slow, iconChipLp(true));

        // Voice toggle: switches the active profile's voice and stores it per profile.
        voiceChip = new FilterChip(this, 0, false); // glyph set in syncVoiceChip()
        voiceChip.setOnClickListener(v -> {
            String kid = Store.activeId(this);
            String next = VoiceStore.nextVoice(VoiceStore.voiceFor(this, kid));
            VoiceStore.setVoice(this, kid, next);
            syncVoiceChip();
            Toast.makeText(this, voiceToast(next), Toast.LENGTH_SHORT).show();
        });
        actions.addView(voiceChip, iconChipLp(true));
        // Must follow the assignment of voiceChip; earlier, syncVoiceChip returns without doing
        // anything.
        syncVoiceChip();

        actionsBox.addView(actions);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        alp.leftMargin = p; alp.rightMargin = p; alp.bottomMargin = Ui.dp(this, 10);
        page.addView(actionsBox, alp);

        // Letters present in the data, in A–Z order (case-insensitive).
        boolean[] have = new boolean[26];
        for (Word w : all) {
            if (!w.lowerText.isEmpty()) {
                char c = w.lowerText.charAt(0);
                if (c >= 'a' && c <= 'z') have[c - 'a'] = true;
            }
        }

        // Letter picker: word-start letters (so "Y" lives under Y). To change
        // the chip size edit CHIP_COUNT (columns per row) and TEXT_SP (label size).
        final int CHIP_COUNT = 9;   // chips per row
        final float TEXT_SP  = 12.5f; // letter font size
        LinearLayout letterBox = new LinearLayout(this);
        letterBox.setOrientation(LinearLayout.VERTICAL);
        this.letterBox = letterBox;
        // Wrap ALL + the letters into rows of `perRow`. Whatever a row doesn't fill
        // is left empty (weighted invisible spacers) — its letters do NOT stretch
        // wider to compensate, so every chip is the same width as the first row's.
        final int perRow = CHIP_COUNT;
        List<String> labels = new ArrayList<>();
        List<Character> vals = new ArrayList<>();
        // '\0' is the ALL sentinel; the adapter treats letter 0 as "no letter filter".
        labels.add("ALL"); vals.add('\0');
        for (int i = 0; i < 26; i++) {
            if (have[i]) {
                char lc = (char) ('a' + i);
                labels.add(String.valueOf(Character.toUpperCase(lc))); vals.add(lc); // uppercase label, lowercase value
            }
        }
        // Example: ALL plus 26 letters is 27 labels, giving rows 0-8, 9-17 and 18-26. With 20
        // letters, the 21 labels make rows of 9, 9 and 3, and the last row gets 6 fillers.
        for (int start = 0; start < labels.size(); start += perRow) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            if (start > 0) {
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rlp.topMargin = Ui.dp(this, 6);
                letterBox.addView(row, rlp);
            } else {
                letterBox.addView(row);
            }
            int end = Math.min(start + perRow, labels.size());
            for (int j = start; j < end; j++) {
                addLetterChip(row, labels.get(j), vals.get(j), j == start, TEXT_SP);
            }
            // Pad short rows with weighted spacers so all chips stay CHIP_COUNT-wide.
            for (int m = end - start; m < perRow; m++) {
                // this filler holds a grid cell so the row keeps perRow width (but is invisible)
                View filler = new View(this);
                // Weight 1 matches a letter chip's share, so a filler takes a letter-sized cell.
                // Its height of 1 keeps it from affecting row height.
                row.addView(filler, new LinearLayout.LayoutParams(0, 1, 1f));
            }
        }
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.leftMargin = p; blp.rightMargin = p; blp.bottomMargin = Ui.dp(this, 10);
        page.addView(letterBox, blp);

        // List.
        FrameLayout listWrap = new FrameLayout(this);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        llp.leftMargin = p; llp.rightMargin = p; llp.bottomMargin = Ui.dp(this, 10);
        page.addView(listWrap, llp);

        ListView list = new ListView(this);
        // A transparent divider 10dp high acts as the gap between cards.
        list.setDivider(new ColorDrawable(0x00000000));
        list.setDividerHeight(Ui.dp(this, 10));
        list.setFastScrollEnabled(false);
        // Transparent selector: no highlight flash on a row tap.
        list.setSelector(new ColorDrawable(0x00000000));
        listWrap.addView(list, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Empty state shown when nothing matches the filters.
        TextView empty = Ui.tv(this, "Nothing matches.", 15, 0xFF6B6580, false);
        empty.setGravity(Gravity.CENTER);
        listWrap.addView(empty, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        list.setEmptyView(empty);

        // The adapter must exist before selectLetter runs, or the letter filter is never applied.
        adapter = new WordAdapter();
        list.setAdapter(adapter);
        // The constructor shows every item, so the kind filter must be set to match the default
        // wordsMode of WORDS.
        adapter.setKindFilter(true, false); // default: show single WORDS
        // Default to the first letter chip (letterValues index 1; index 0 is ALL).
        // Falls back to ALL if there are no letters.
        if (!letterValues.isEmpty()) {
            // letterValues always holds ALL at index 0. With no letters present, '\0' (ALL) is
            // selected instead.
            selectLetter(letterValues.size() > 1 ? letterValues.get(1) : '\0');
        }

        list.setOnItemClickListener((parent, view, pos, id) -> {
            Word w = (Word) adapter.getItem(pos);
            if (w != null) {
                // Bounce the speaker (visual feedback), then play the recording.
                View v = view.getTag() instanceof ViewHolder ? ((ViewHolder) view.getTag()).speaker : null;
                if (v != null) {
                    v.animate().scaleX(1.14f).scaleY(1.14f).setDuration(90)
                     .withEndAction(() -> v.animate().scaleX(1f).scaleY(1f).setDuration(140).start())
                     .start();
                }
                playWord(w.text, w.isPhrase);
            }
        });
        // Live filter; the chips and letter picker hide while searching.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                // The list update waits for the debounce, but the chips and letter picker hide at
                // once. Whitespace-only text counts as not searching, and filter() trims it to an
                // empty query, so the letter filter applies again.
                adapter.filterDebounced(s.toString());
                boolean searching = s != null && s.toString().trim().length() > 0;
                if (chipBox != null)   chipBox.setVisibility(searching ? View.GONE : View.VISIBLE);
                if (letterBox != null) letterBox.setVisibility(searching ? View.GONE : View.VISIBLE);
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        Tabs.attach(this, page, 2);
        setContentView(page);
    }

    private void loadWords() {
        // Reset first so a repeat call never duplicates entries or counts.
        all.clear(); wordCount = 0; phraseCount = 0;
        // 1) Single words from assets/words.json.
        try {
            InputStream is = getAssets().open("words.json");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            is.close();
            // Assets are decoded as UTF-8.
            JSONArray arr = new JSONArray(bos.toString("UTF-8"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                String s = o.optString("s", "").trim();
                String e = o.optString("e", "").trim();
                // Entries with a blank "s" or "e" are dropped, and index counts only the kept
                // words, so skipped entries leave no gaps in the index values.
                if (!s.isEmpty() && !e.isEmpty()) all.add(new Word(s, e, all.size()));
            }
        } catch (Exception ignore) {
        }
        // wordCount counts only the words actually kept, not the array length.
        wordCount = all.size();

        // 2) Phrases appended from assets/phrases.json, indexed after the words
        //    (index >= wordCount).
        try {
            InputStream is = getAssets().open("phrases.json");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            is.close();
            JSONArray arr = new JSONArray(bos.toString("UTF-8"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                String s = o.optString("s", "").trim();
                String e = o.optString("e", "").trim();
                String category = o.optString("category", "").trim();
                if (!s.isEmpty() && !e.isEmpty()) {
                    // Phrase indices start at wordCount and follow the phrases.json position, so
                    // they sort after every kept word.
                    Word w = new Word(s, e, wordCount + i);
                    w.isPhrase = true;
                    w.category = category;
                    all.add(w);
                }
            }
        } catch (Exception ignore) {
        }
        phraseCount = all.size() - wordCount;
    }

    /** Load pre-recorded word audio map (word -> audio file id). Missing -> {}. */
    private void loadWordAudio() {
        wordAudio.clear();
        try {
            InputStream is = getAssets().open("word_audio.json");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            is.close();
            JSONObject o = new JSONObject(bos.toString("UTF-8"));
            Iterator<String> it = o.keys();
            while (it.hasNext()) {
                String k = it.next();
                String v = o.optString(k, "").trim();
                // Blank keys or file ids are skipped, so they count as unmapped.
                if (k.isEmpty() || v.isEmpty()) continue;
                // Store raw key AND normalized key so lookups are forgiving of
                // case/punctuation ("po" "Po?" both hit the recorded "po?").
                wordAudio.put(k, v);
                String nk = normAudioKey(k);
                // A raw key always wins over a normalized one. Among raw keys that normalize
                // alike, the first one iterated keeps the slot. Example: "Po?" is stored as-is and
                // also as "po".
                if (!nk.isEmpty() && !wordAudio.containsKey(nk)) wordAudio.put(nk, v);
            }
        } catch (Exception ignore) {
            // No map shipped / unreadable -> every word shows "Audio coming soon".
        }
    }

    /** Lowercase, keep a-z0-9 and single spaces only (audio-key normalization). */
    private static String normAudioKey(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length());
        String t = s.toLowerCase(Locale.US).trim();
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == ' ') b.append(c);
        }
        // Example: "  Hello,  World! " becomes "hello world". Characters outside a-z, 0-9 and
        // space are dropped, so "café" becomes "caf". An all-punctuation key becomes "" and is not
        // stored.
        return b.toString().trim().replaceAll(" +", " ");
    }

    @Override protected void onResume() {
        super.onResume();
        // Restore the normal audio mode in case it was left changed elsewhere.
        resetAudioMode();
        syncVoiceChip(); // pick up a voice changed on another screen
    }

    private void resetAudioMode() {
        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The mode is only written when it differs, to avoid needless mode switches.
            if (am != null && am.getMode() != AudioManager.MODE_NORMAL) {
                am.setMode(AudioManager.MODE_NORMAL);
            }
        } catch (Exception ignore) {}
    }

    /** Just before playing, force MODE_NORMAL and take transient audio focus.
     *  Focus is released ~4s later so other audio isn't held. */
    private void prepareAudio() {
        resetAudioMode(); // converge mode right now, before the source starts
        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            android.media.AudioAttributes attrs =
                    new android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build();
            android.media.AudioFocusRequest req =
                    new android.media.AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                            .setAudioAttributes(attrs)
                            .setOnAudioFocusChangeListener(focus -> {})
                            .build();
            // The focus result is ignored; playback goes ahead even if focus is denied.
            am.requestAudioFocus(req);
            // Release focus soon so other audio isn't held.
            new Handler().postDelayed(() -> {
                try { am.abandonAudioFocusRequest(req); } catch (Exception ignore) {}
            }, 4000);
        } catch (Exception ignore) {}
    }

    /** Play the recording for this item. Looks up the pre-recorded audio by the
     *  key (exact, then lowercase, then normalized) and plays it locally.
     *  If unmapped -> an "Audio coming soon" toast.
     *  `phrase` is passed on to the badge and memory records. */
    private void playWord(String word, boolean phrase) {
        // Lookups run in order: exact text, then US-lowercase, then the normalized key. The first
        // hit wins.
        String fileId = wordAudio.get(word);
        if (fileId == null) fileId = wordAudio.get(word.toLowerCase(Locale.US));
        if (fileId == null) fileId = wordAudio.get(normAudioKey(word));

        if (fileId != null) {
            // Audio mode + focus first, then play.
            prepareAudio();
            WordSpeaker.speak(this, fileId, msg -> Toast.makeText(this,
                    "Couldn't play that audio (" + msg + ")", Toast.LENGTH_LONG).show());
            // Record the play for the active profile and announce any milestones.
            String kid = Store.activeId(this);
            BadgeStore.recordWordPlay(this, kid, word, phrase);
            BadgeStore.announce(this, BadgeStore.checkMilestones(this, kid));
            // Record a little partial memory credit (3) for having listened; failures are ignored.
            try { MemoryStore.record(this, kid, word, phrase, 3); } catch (Exception ignore) {}
        } else {
            Toast.makeText(this, "Audio coming soon", Toast.LENGTH_SHORT).show();
        }
    }

    /** Adds one letter chip to a row. The first chip of each row gets no left
     *  margin so columns line up across rows. */
    private void addLetterChip(LinearLayout row, String text, char value, boolean firstInRow,
                               float textSp) {
        TextView chip = new TextView(this);
        chip.setText(text);
        chip.setSingleLine(true);
        chip.setEllipsize(null);
        chip.setGravity(Gravity.CENTER);
        chip.setTypeface(Ui.nunitoBold(this));
        chip.setLetterSpacing(0);
        chip.setIncludeFontPadding(true);
        // ALL gets a smaller label so the word fits; letters use textSp.
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, value == 0 ? (textSp - 2) : textSp);
        chip.setPadding(0, 0, 0, 0);
        styleChip(chip, false);
        // Weight 1.7 against 1 per letter. On a full first row of ALL plus 8 letters, ALL takes
        // 1.7/9.7 of the width left after margins.
        float w = (value == 0) ? 1.7f : 1f; // ALL is 70% wider than a letter
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, Ui.dp(this, 34), w);
        // Only non-first chips get the 6dp gap, so rows start flush left.
        if (!firstInRow) lp.leftMargin = Ui.dp(this, 6);
        row.addView(chip, lp);
        // letterChips and letterValues are parallel lists with the same index per chip;
        // selectLetter relies on that pairing.
        letterChips.add(chip);
        letterValues.add(value);
        chip.setOnClickListener(v -> selectLetter(value));
    }

    /** Apply the picked letter: restyle chips and filter the list. */
    private void selectLetter(char value) {
        selectedLetter = value;
        for (int i = 0; i < letterChips.size(); i++) {
            boolean on = letterValues.get(i) == value;
            styleChip(letterChips.get(i), on);
        }
        if (adapter != null) adapter.setLetterFilter(value);
    }

    private void styleChip(TextView chip, boolean on) {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        // A 999dp radius exceeds half the chip height, so the ends are fully round.
        bg.setCornerRadius(Ui.dp(this, 999));
        if (on) {
            bg.setColor(0xFFEDE9FE);
            bg.setStroke(Ui.dp(this, 1), 0xFFDDD6FE);
            chip.setTextColor(0xFF4C1D95);
        } else {
            bg.setColor(0xFFF5F3FF);
            bg.setStroke(Ui.dp(this, 1), 0xFFE7E2F5);
            chip.setTextColor(0xFF6B6580);
        }
        chip.setBackground(bg);
        // Letter chips set no Integer tag here, so this returns without adding an icon.
        refreshChipIcon(chip); // icon color tracks the button's on/off state
    }

    /** Re-tint the icon whose glyph id is in the chip's tag to the text color. */
    private void refreshChipIcon(TextView chip) {
        Object tag = chip.getTag();
        if (!(tag instanceof Integer)) return;
        int glyph = (Integer) tag;
        // Glyph 0 means no icon.
        if (glyph == 0) return;
        android.graphics.drawable.Drawable icon = Glyphs.drawable(
                this, glyph, Ui.dp(this, 20), chip.getCurrentTextColor());
        chip.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        chip.setCompoundDrawablePadding(0);
    }

    private class WordAdapter extends BaseAdapter {
        private final List<Word> shown = new ArrayList<>();
        private boolean kindWords = true;     // show single WORDS (index < wordCount)
        private boolean kindPhrases = true;   // show PHRASES (index >= wordCount)
        private String lastQuery = "";
        private char letter = 0; // 0 = ALL; else show only headwords starting with this

        WordAdapter() {
            // Starts unfiltered; onCreate applies the kind and letter filters right after.
            shown.addAll(all);
        }

        /** Toggle which kinds are visible. */
        void setKindFilter(boolean words, boolean phrases) {
            kindWords = words; kindPhrases = phrases;
            filter(lastQuery);
        }

        /** Show only headwords whose first letter is {ch}; 0 = ALL letters. */
        void setLetterFilter(char ch) {
            letter = ch;
            filter(lastQuery);
        }

        void filter(String query) {
            if (query == null) query = "";
            lastQuery = query;
            String q = query.toLowerCase(Locale.US).trim();
            shown.clear();
            for (Word w : all) {
                // Kind is decided by isPhrase, not by comparing index with wordCount.
                if (w.isPhrase ? !kindPhrases : !kindWords) continue;
                if (!q.isEmpty()) {
                    // Text search ignores the letter filter.
                    if (w.lowerText.contains(q) || w.lowerGloss.contains(q)) shown.add(w);
                } else if (letter == 0
                        || (!w.lowerText.isEmpty() && w.lowerText.charAt(0) == letter)) {
                    // Empty query -> exact first-letter match, no fuzzy.
                    shown.add(w);
                }
            }
            notifyDataSetChanged();
        }

        /** Debounced filter for search-as-you-type: waits ~250ms of no new input so
         *  it never filters mid-word. Same contains logic as {@link #filter}. */
        void filterDebounced(String query) {
            // Only the last query posted within 250 ms runs. Each keystroke cancels the previous
            // pending filter.
            if (pendingFilter != null) filterHandler.removeCallbacks(pendingFilter);
            pendingFilter = () -> filter(query);
            filterHandler.postDelayed(pendingFilter, 250);
        }

        @Override public int getCount() { return shown.size(); }
        @Override public Object getItem(int p) { return shown.get(p); }
        /**
         * Ids are positions only and change whenever the filter changes.
         */
        @Override public long getItemId(int p) { return p; }

        @Override public View getView(int pos, View convert, ViewGroup parent) {
            ViewHolder holder;
            View row;
            // Reuse only rows built by buildRow; they carry a ViewHolder tag.
            if (convert instanceof LinearLayout && convert.getTag() instanceof ViewHolder) {
                row = convert;
                holder = (ViewHolder) row.getTag();
            } else {
                holder = new ViewHolder();
                row = buildRow(holder);
            }
            Word w = shown.get(pos);
            holder.word.setText(w.text);
            // Reset badge shape/visibility; phrases always show a PHRASE pill and a
            // category after the gloss, words show NEW only if in the newest batch.
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setCornerRadius(Ui.dp(WordsActivity.this, 999));
            if (w.isPhrase) {
                holder.gloss.setText(w.gloss + (w.category.isEmpty() ? "" : " · " + w.category));
                holder.badge.setText("PHRASE");
                holder.badge.setTextColor(0xFF4C1D95);
                bg.setColor(0xFFEDE9FE);
                holder.badge.setBackground(bg);
                holder.badge.setVisibility(View.VISIBLE);
            } else {
                holder.gloss.setText(w.gloss);
                holder.badge.setText("NEW");
                holder.badge.setTextColor(0xFF8A6A1F);
                bg.setColor(0xFFFDF3DC);
                holder.badge.setBackground(bg);
                // Words whose index is below newCutoff hide the badge entirely (GONE), so it takes
                // no space.
                holder.badge.setVisibility(w.index >= newCutoff ? View.VISIBLE : View.GONE);
            }

            // Rebind the speaker tap for this row. Record the headword + whether
            // it's a phrase so the recording can be looked up by its key.
            final String headword = w.text;
            final boolean isPhrase = w.isPhrase;
            holder.speaker.setOnClickListener(v -> {
                // Press bounce: grow quick, spring back, then speak.
                v.animate().scaleX(1.14f).scaleY(1.14f).setDuration(90)
                 .withEndAction(() -> v.animate().scaleX(1f).scaleY(1f).setDuration(140).start())
                 .start();
                playWord(headword, isPhrase);
            });
            return row;
        }

        /** Build a single row: word + [badge] and the gloss on the left, a round
         *  speaker on the right. */
        private View buildRow(ViewHolder holder) {
            LinearLayout row = new LinearLayout(WordsActivity.this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundResource(R.drawable.card_bg);
            int cp = Ui.dp(WordsActivity.this, 15);
            row.setPadding(cp, cp, cp, cp);

            // Left: headword + badge on the first line, gloss on the second.
            LinearLayout left = new LinearLayout(WordsActivity.this);
            left.setOrientation(LinearLayout.VERTICAL);
            row.addView(left, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            LinearLayout line = new LinearLayout(WordsActivity.this);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setGravity(Gravity.CENTER_VERTICAL);
            left.addView(line);

            holder.word = new TextView(WordsActivity.this);
            holder.word.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            holder.word.setTextColor(0xFF232033);
            holder.word.setTypeface(Ui.fredokaBold(WordsActivity.this));
            line.addView(holder.word);

            holder.badge = new TextView(WordsActivity.this);
            holder.badge.setText("NEW");
            holder.badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            holder.badge.setTypeface(Ui.nunitoBold(WordsActivity.this));
            holder.badge.setTextColor(0xFF8A6A1F);
            holder.badge.setLetterSpacing(0.08f);
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setCornerRadius(Ui.dp(WordsActivity.this, 999));
            bg.setColor(0xFFFDF3DC);
            holder.badge.setBackground(bg);
            int bp = Ui.dp(WordsActivity.this, 8);
            int bph = Ui.dp(WordsActivity.this, 4);
            holder.badge.setPadding(bp, bph, bp, bph);
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            blp.leftMargin = Ui.dp(WordsActivity.this, 8);
            line.addView(holder.badge, blp);

            holder.gloss = Ui.tv(WordsActivity.this, "", 14, 0xFF6B6580, true);
            holder.gloss.setPadding(0, Ui.dp(WordsActivity.this, 2), 0, 0);
            left.addView(holder.gloss);

            // Right: round speaker button, 40dp wide and 43dp tall.
            int size = Ui.dp(WordsActivity.this, 40);
            holder.speaker = speakerButton();
            // The extra 3dp of height holds the press offset. At 40×43dp, r is 19dp, and the
            // raised cap spans about 1 to 39dp while the shade reaches 42dp.
            row.addView(holder.speaker, new LinearLayout.LayoutParams(size, Ui.dp(WordsActivity.this, 43)));

            holder.card = row;
            row.setTag(holder);
            return row;
        }
    }

    /** A round speaker button: a violet disc over a deeper shade, with a white
     *  speaker cone + sound waves drawn on a Canvas. Press moves the disc down
     *  over the shade. Tap handling + bounce animation stay in getView. */
    private static class SpeakerButton extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path cone = new Path();

        SpeakerButton(Context c) {
            super(c);
            setClickable(true);
        }

        // Repaint whenever the pressed state changes.
        @Override public void setPressed(boolean pressed) { super.setPressed(pressed); invalidate(); }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            float TILT = Ui.dp(getContext(), 3); // 3D "pop" offset (~3dp)
            // The 1dp inset keeps the stroke-free disc inside the view bounds after antialiasing.
            float r = Math.min(w, h) / 2f - Ui.dp(getContext(), 1); // half the short side, less 1dp
            float cx = w / 2f, cyFlat = h / 2f;
            // Pressed: the colour cap slides DOWN so it covers the shade (it "pressed
            // in"). Released: sits up at -TILT/2 with the shade peeking out below.
            float cy = isPressed() ? (cyFlat + TILT / 2f) : (cyFlat - TILT / 2f);

            p.setStyle(Paint.Style.FILL);
            // Static deeper shade = the edge of an unpressed key.
            p.setColor(0xFF5B21B6);
            canvas.drawCircle(cx, cyFlat + TILT / 2f, r, p);
            // The colour cap (white glyph), drawn on top, shifted by press state.
            p.setColor(0xFF7C3AED);
            canvas.drawCircle(cx, cy, r, p);
            // Centre the speaker glyph INSIDE the circle. It's all built from one
            // size s anchored to the cap centre (cx,cy), so it rides with the pop.
            float s = r * 1.04f; // glyph box size
            float gl = cx - s / 2f;   // glyph left
            float gt = cy - s / 2f;   // glyph top

            // Speaker glyph in white.
            p.setColor(0xFFFFFFFF);
            p.setStyle(Paint.Style.FILL);
            // Magnet (solid rect) + tapered cone.
            canvas.drawRect(gl +  0.14f*s, gt + 0.38f*s, gl + 0.32f*s, gt + 0.62f*s, p);
            cone.reset();
            cone.moveTo(gl + 0.32f*s, gt + 0.38f*s);
            cone.lineTo(gl + 0.56f*s, gt + 0.20f*s);
            cone.lineTo(gl + 0.56f*s, gt + 0.80f*s);
            cone.lineTo(gl + 0.32f*s, gt + 0.62f*s);
            cone.close();
            canvas.drawPath(cone, p);
            // Sound waves (two arcs), white stroke.
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(0.08f*s);
            p.setStrokeCap(Paint.Cap.ROUND);
            // Both arcs sweep from -55° to +55° around 3 o'clock (Android angles run clockwise),
            // so the waves open to the right.
            canvas.drawArc(new android.graphics.RectF(gl + 0.52f*s, gt + 0.30f*s, gl + 0.78f*s, gt + 0.70f*s),
                    -55, 110, false, p);
            canvas.drawArc(new android.graphics.RectF(gl + 0.52f*s, gt + 0.18f*s, gl + 0.94f*s, gt + 0.82f*s),
                    -55, 110, false, p);
        }
    }

    /** A magnifying-glass search icon drawn on a Canvas: hint-colored stroke +
     *  handle, transparent fill. */
    private static class SearchGlyph extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        SearchGlyph(Context c) { super(c); }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth(), h = getHeight();
            // The icon is drawn in a square of the shorter side anchored at the top-left.
            float s = Math.min(w, h);
            if (s <= 0) return;
            p.setColor(0xFFA79FC0);     // hint color — icon tone
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(s * 0.13f);
            p.setStrokeCap(Paint.Cap.ROUND);
            float cx = s * 0.42f, cy = s * 0.42f, lr = s * 0.28f;
            canvas.drawCircle(cx, cy, lr, p);
            // Handle from the lens edge down-right.
            float hx1 = cx + lr * 0.72f, hy1 = cy + lr * 0.72f;
            canvas.drawLine(hx1, hy1, s * 0.92f, s * 0.92f, p);
        }
    }

    /**
     * A compact icon chip: ON = tinted fill + thin ring + dark icon (matches the
     * A-Z letter picker); OFF = pale with a light border and gray icon; action =
     * solid fill with a white icon. The caller wires the click and flips the state.
     */
    private static class FilterChip extends FrameLayout {
        private boolean on;
        private boolean action; // solid-colored launcher button (e.g. Translate)
        private int glyph; // glyph id, 0 for none
        private View ic;   // built icon, null when none

        FilterChip(Context c, int glyph, boolean on) {
            super(c);
            this.glyph = glyph; this.on = on;
            applyStyle();
        }

        void setGlyph(int glyph) { this.glyph = glyph; buildIcon(); }

        /**
         * style() clears action, so calling it on an action chip drops the solid look.
         */
        void style(boolean on) { this.on = on; this.action = false; applyStyle(); }

        /** Style as the action launcher (solid fill + white icon). */
        void styleAction() { this.action = true; applyStyle(); }

        // Icon ink follows the button: white on action, dark when on, gray when off.
        private int iconColor() {
            if (action) return 0xFFFFFFFF;
            return on ? 0xFF4C1D95 : 0xFF6B6580;
        }

        private void applyStyle() {
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setCornerRadius(Ui.dp(getContext(), 999));
            if (action) {
                bg.setColor(0xFF7C3AED);
            } else if (on) {
                bg.setColor(0xFFEDE9FE);
                bg.setStroke(Ui.dp(getContext(), 1), 0xFFDDD6FE);
            } else {
                bg.setColor(0xFFF5F3FF);
                bg.setStroke(Ui.dp(getContext(), 1), 0xFFE7E2F5);
            }
            setBackground(bg);
            buildIcon();
        }

        private void buildIcon() {
            // The old icon is removed first, so repeated restyling never stacks icons.
            if (ic != null) removeView(ic);
            ic = null;
            if (glyph == 0) return;
            int sz = Ui.dp(getContext(), 20);
            ic = Glyphs.of(getContext(), glyph, 20, iconColor());
            addView(ic, new FrameLayout.LayoutParams(sz, sz, Gravity.CENTER));
        }
    }

    /**
     * Stored as the row's tag; both getView reuse and the item click handler read it from there.
     */
    private static class ViewHolder {
        LinearLayout card;   // row root
        TextView word;
        TextView gloss;
        TextView badge;
        View speaker;
    }

    // ---- per-profile voice toggle (highlighted when a non-default voice) ----
    private FilterChip voiceChip;
    private void syncVoiceChip() {
        if (voiceChip == null) return;
        String v = VoiceStore.voiceFor(this, Store.activeId(this));
        voiceChip.setContentDescription(voiceToast(v));
        voiceChip.setGlyph(voiceGlyph(v));
        // Highlighted when a non-default voice is active.
        voiceChip.style(!"bouquet".equals(v));
    }

    /**
     * Values other than "young" and "jesting" fall back to the default label.
     */
    private static String voiceToast(String v) {
        if ("young".equals(v)) return "Voice: Young Bouquet";
        if ("jesting".equals(v)) return "Voice: Jesting Scarf";
        return "Voice: Bouquet";
    }

    /** Glyph id for the voice chip. */
    private static int voiceGlyph(String v) {
        if ("young".equals(v)) return Glyphs.SPROUT;
        if ("jesting".equals(v)) return Glyphs.SCARF;
        return Glyphs.BOUQUET;
    }

    /** Weighted, equal-share layout params for the small icon-only chips. */
    private LinearLayout.LayoutParams iconChipLp(boolean leftGap) {
        // Zero width with weight 1 splits the row equally among all five chips, whatever their
        // content.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, Ui.dp(this, 40), 1f);
        if (leftGap) lp.leftMargin = Ui.dp(this, 6);
        return lp;
    }

    /** Fresh speaker button — a new instance on every call so each row gets its own View. */
    private View speakerButton() {
        return new SpeakerButton(this);
    }
}
