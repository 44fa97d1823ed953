/*
 * Loads the game's vocabulary from bundled JSON assets and hands out [selune, english] string
 * pairs for quizzes. allWords, allPhrases, wordAudio and sentences each parse their asset on the
 * first call and keep the result in a static cache for later calls; they are synchronized on the
 * class, so concurrent first calls parse only once. sentences builds on allPhrases and wordAudio,
 * themePools groups allWords by keyword matches on the English side, and distractors and pickPairs
 * draw random choices from any such list. Cached lists are returned directly, so a caller that
 * changes one changes what every later caller sees.
 */
package com.lornebex.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GameWords {
    // Lazy caches so each asset is read only once.
    private static List<String[]> wordsCache, phrasesCache, sentenceCache;
    private static Map<String, String> audioCache;

    private GameWords() {}

    private static String readAsset(Context context, String name) {
        try {
            InputStream in = context.getAssets().open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // Bytes are gathered first and decoded as UTF-8 once, so a multibyte character split
            // across two chunks stays intact.
            in.close(); return out.toString("UTF-8");
        } catch (Exception e) { return null; }
    }

    // Lowercase, keeping only a-z and apostrophes.
    static String cleanSelune(String s) {
        // Null gives an empty string; "Ka La!" gives "kala".
        return s == null ? "" : s.toLowerCase().replaceAll("[^a-z']", "").trim();
    }

    public static synchronized List<String[]> allWords(Context context) {
        // The cached list is returned even when it is empty, so a missing or broken asset is not
        // read again.
        if (wordsCache != null) return wordsCache;
        List<String[]> out = new ArrayList<>();
        String raw = readAsset(context, "words.json");
        if (raw != null) {
            try {
                JSONArray a = new JSONArray(raw);
                // The catch wraps the whole loop, so a bad element stops parsing there but keeps
                // the pairs already added.
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    String s = o.optString("s", "").trim(), e = o.optString("e", "").trim();
                    if (!s.isEmpty() && !e.isEmpty()) out.add(new String[]{s, e});
                }
            } catch (Exception ignored) {}
        }
        wordsCache = out; return out;
    }

    /**
     * Same parsing, filtering and caching rules as allWords, read from phrases.json.
     */
    public static synchronized List<String[]> allPhrases(Context context) {
        if (phrasesCache != null) return phrasesCache;
        List<String[]> out = new ArrayList<>();
        String raw = readAsset(context, "phrases.json");
        if (raw != null) {
            try {
                JSONArray a = new JSONArray(raw);
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    String s = o.optString("s", "").trim(), e = o.optString("e", "").trim();
                    if (!s.isEmpty() && !e.isEmpty()) out.add(new String[]{s, e});
                }
            } catch (Exception ignored) {}
        }
        phrasesCache = out; return out;
    }

    public static List<String[]> unlockedPool(Context context, String level) {
        // Returns a fresh copy on each call, so callers may shuffle or trim it without touching
        // the cache.
        return new ArrayList<>(allWords(context));
    }

    private static LinkedHashMap<String, Set<String>> themeKeywords() {
        // Insertion order here fixes the order of themes in the themePools result; a keyword may
        // sit in two sets, as orange does in Food and Colors.
        LinkedHashMap<String, Set<String>> t = new LinkedHashMap<>();
        t.put("Animals", keywordSet("dog cat bird fish cow wolf horse pig sheep chicken duck goat rabbit mouse rat bear lion tiger elephant monkey snake spider bee butterfly frog deer fox owl whale shark crab turtle lizard animal pet paw tail feather fur wing beak horn hoof"));
        t.put("Food", keywordSet("bread water milk apple cheese egg meat rice soup coffee tea juice cake fruit vegetable dinner lunch breakfast eat drink hungry thirsty meal cook bake sweet salt sugar butter honey food dish plate cup bottle orange banana grape lemon potato tomato carrot onion pie"));
        t.put("Family", keywordSet("mother father sister brother family baby child son daughter parent grandmother grandfather uncle aunt cousin niece nephew wife husband man woman boy girl friend stranger guest person people"));
        t.put("Nature", keywordSet("sun moon star sky cloud rain snow wind river mountain sea ocean tree flower leaf stone fire earth weather island thunder lightning storm wave sand grass forest lake pond ice frost nature"));
        t.put("Body", keywordSet("head eye ear nose mouth hand foot leg arm heart body hair tooth teeth tongue finger knee shoulder back neck chest skin bone health sick doctor hospital pain"));
        t.put("Home", keywordSet("house home room door window bed table chair kitchen bathroom bedroom wall roof floor lamp key garden"));
        t.put("Clothes", keywordSet("shirt pants dress shoe hat jacket coat clothes wear sock boot glove scarf belt button"));
        t.put("Colors", keywordSet("red blue green yellow black white pink purple orange brown gray grey color colour gold silver"));
        return t;
    }

    private static Set<String> keywordSet(String words) {
        Set<String> s = new HashSet<>();
        for (String w : words.split(" ")) s.add(w);
        return s;
    }

    /**
     * Recomputed on every call; only the allWords list underneath is cached.
     */
    public static LinkedHashMap<String, List<String[]>> themePools(Context context) {
        List<String[]> words = allWords(context);
        LinkedHashMap<String, Set<String>> keywords = themeKeywords();
        LinkedHashMap<String, List<String[]>> themes = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> entry : keywords.entrySet()) {
            List<String[]> pool = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (String[] pair : words) {
                // seen is reset for each theme, so repeats of one selune are dropped within a
                // theme, while the same word may still join several themes.
                if (!seen.add(pair[0])) continue;
                boolean match = false;
                // The English side is lowercased and split on runs of non-letters, so "Brown
                // dog's" yields brown, dog and s, and matches both Colors and Animals.
                for (String token : pair[1].toLowerCase().split("[^a-z]+")) {
                    if (entry.getValue().contains(token)) { match = true; break; }
                }
                if (match) pool.add(pair);
            }
            // Themes with fewer than four matching pairs are left out.
            if (pool.size() >= 4) themes.put(entry.getKey(), pool);
        }
        return themes;
    }

    public static synchronized Map<String, String> wordAudio(Context context) {
        if (audioCache != null) return audioCache;
        Map<String, String> out = new LinkedHashMap<>();
        String raw = readAsset(context, "word_audio.json");
        if (raw != null) {
            try {
                JSONObject o = new JSONObject(raw);
                Iterator<String> keys = o.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String val = o.optString(key, "").trim();
                    if (key.isEmpty() || val.isEmpty()) continue;
                    // The first mapping wins: the raw key is stored as it is, and its cleaned form
                    // is added only if no earlier key claimed it, so "Ka La" also answers lookups
                    // for "kala".
                    if (!out.containsKey(key)) out.put(key, val);
                    String clean = cleanSelune(key);
                    if (!clean.isEmpty() && !out.containsKey(clean)) out.put(clean, val);
                }
            } catch (Exception ignored) {}
        }
        audioCache = out; return out;
    }

    /** [selune, english, audioPath] triples: all phrases plus story lines of 3 to 8 words; audioPath is empty when none is known. */
    public static synchronized List<String[]> sentences(Context context) {
        if (sentenceCache != null) return sentenceCache;
        List<String[]> out = new ArrayList<>();
        // wordAudio takes the same class lock, which this thread already holds, so the call does
        // not block.
        Map<String, String> audio = wordAudio(context);
        for (String[] p : allPhrases(context)) {
            String a = audio.get(p[0]);
            // Falls back to the cleaned form, which matches the extra keys that wordAudio adds.
            if (a == null) a = audio.get(cleanSelune(p[0]));
            out.add(new String[]{p[0], p[1], a == null ? "" : a});
        }
        String[] files = null;
        // If the listing fails, files stays null and the result holds phrases only.
        try { files = context.getAssets().list("stories"); } catch (Exception ignored) {}
        if (files != null) for (String f : files) {
            if (!f.endsWith(".json")) continue;
            String raw = readAsset(context, "stories/" + f);
            if (raw == null) continue;
            try {
                // A file without a lines array, or one that fails to parse, adds nothing but does
                // not stop the other files.
                JSONArray lines = new JSONObject(raw).optJSONArray("lines");
                if (lines == null) continue;
                for (int i = 0; i < lines.length(); i++) {
                    JSONObject o = lines.optJSONObject(i);
                    if (o == null) continue;
                    String s = o.optString("s", "").trim(), e = o.optString("e", "").trim();
                    if (s.isEmpty() || e.isEmpty()) continue;
                    // Words are counted on the trimmed line by runs of whitespace; "a b c" counts
                    // 3 and is kept, while a 9-word line is skipped.
                    int words = s.split("\\s+").length;
                    if (words < 3 || words > 8) continue;
                    // The null default gives null when the key is absent; a path that
                    // Curriculum.audioExists rejects is handled the same way, and both are stored
                    // as an empty string.
                    String aud = o.optString("audio", null);
                    if (aud != null && !Curriculum.audioExists(context, aud)) aud = null;
                    out.add(new String[]{s, e, aud == null ? "" : aud});
                }
            } catch (Exception ignored) {}
        }
        sentenceCache = out; return out;
    }

    /**
     * Returns up to n distinct english values taken from index 1, none equal to correct. A pool
     * with english values cat, dog, dog, fish, with correct set to cat and n to 3, yields only dog
     * and fish, in random order. Shuffling a copy leaves pool untouched.
     */
    public static List<String> distractors(Random rng, List<String[]> pool, String correct, int n) {
        List<String> out = new ArrayList<>();
        List<String[]> shuffled = new ArrayList<>(pool);
        Collections.shuffle(shuffled, rng);
        for (String[] p : shuffled) {
            if (out.size() >= n) break;
            if (!p[1].equals(correct) && !out.contains(p[1])) out.add(p[1]);
        }
        return out;
    }

    public static List<String[]> pickPairs(Random rng, List<String[]> pool, String excludeSelune, int n) {
        List<String[]> out = new ArrayList<>();
        List<String[]> shuffled = new ArrayList<>(pool);
        Collections.shuffle(shuffled, rng);
        for (String[] p : shuffled) {
            if (out.size() >= n) break;
            // A null excludeSelune turns the filter off; repeated pairs in pool are not removed,
            // and the returned arrays are the same objects held in pool.
            if (excludeSelune != null && p[0].equals(excludeSelune)) continue;
            out.add(p);
        }
        return out;
    }
}
