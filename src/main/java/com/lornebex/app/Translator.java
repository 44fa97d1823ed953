package com.lornebex.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Selune and English through the app's word and phrase lists. */
public final class Translator {

    private static Translator instance;
    private final Context app;
    /** Normalised text to its translation, one map per direction: [0] Selune to English, [1] English to Selune. */
    private Map<String, String>[] dicts;

    private Translator(Context app) { this.app = app; }

    public static synchronized Translator get(Context c) {
        if (instance == null) instance = new Translator(c.getApplicationContext());
        return instance;
    }

    /** The asset path of a Selune word's clip, or null. */
    public String audioPathFor(String seluneWord) {
        Map<String, String> audio = GameWords.wordAudio(app);
        String a = audio.get(seluneWord);
        if (a == null) a = audio.get(seluneWord.trim());
        if (a == null) a = audio.get(GameWords.cleanSelune(seluneWord));
        return a;
    }

    /**
     * The translation of English (toSelune) or Selune text: the longest known runs of words from the
     * left, so a known phrase goes whole; unknown words stay as typed. Null when no word is known.
     */
    public String translate(String text, boolean toSelune) {
        Map<String, String> dict = dict(toSelune ? 1 : 0);
        String[] tokens = norm(text).split(" ");
        StringBuilder out = new StringBuilder();
        boolean known = false;
        for (int i = 0; i < tokens.length; ) {
            int j = tokens.length;
            while (j > i && !dict.containsKey(String.join(" ", Arrays.copyOfRange(tokens, i, j)))) j--;
            if (out.length() > 0) out.append(' ');
            if (j > i) {
                out.append(dict.get(String.join(" ", Arrays.copyOfRange(tokens, i, j))));
                known = true;
                i = j;
            } else {
                out.append(tokens[i++]);
            }
        }
        return known ? out.toString() : null;
    }

    @SuppressWarnings("unchecked")
    private synchronized Map<String, String> dict(int from) {
        if (dicts == null) {
            dicts = new Map[]{new HashMap<String, String>(), new HashMap<String, String>()};
            List<String[]> pairs = new ArrayList<>(GameWords.allWords(app));
            pairs.addAll(GameWords.allPhrases(app));
            for (String[] p : pairs) {
                dicts[0].putIfAbsent(norm(p[0]), p[1]);
                dicts[1].putIfAbsent(norm(p[1]), p[0]);
            }
        }
        return dicts[from];
    }

    /** Lower case, letters, digits and apostrophes only, single spaces: "Good  night!" is "good night". */
    private static String norm(String s) {
        return s.toLowerCase(Locale.US).replaceAll("[^a-z0-9' ]", " ").trim().replaceAll(" +", " ");
    }
}
