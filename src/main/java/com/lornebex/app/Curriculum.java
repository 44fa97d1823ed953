/*
 * Reads lesson content from JSON files in the APK assets into plain model objects. loadUnits
 * parses curriculum/units.json into Units holding ordered lesson ids, and loadLesson parses
 * curriculum/lessons/<id>.json into a Lesson whose exercises come from parseExercise. Both read
 * through readAsset and turn any failure into an empty list or null rather than throwing.
 * audioExists separately checks that an audio asset holds at least MIN_AUDIO_BYTES bytes.
 */
package com.lornebex.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bundled lesson content reader. All data is read from the APK's
 * assets (assets/curriculum/). One JSON file per lesson; units.json
 * groups them.
 */
public final class Curriculum {

    /**
     * Threshold shared by both checks in audioExists: a 1500-byte file fails, and a 4096-byte file
     * passes.
     */
    public static final long MIN_AUDIO_BYTES = 2048L;

    /**
     * No instances; every member is static.
     */
    private Curriculum() {}

    /* Audio counts as present only with at least 2048 bytes. Catches truncated/placeholder files. */
    public static boolean audioExists(Context c, String assetPath) {
        if (assetPath == null || assetPath.isEmpty()) return false;
        long size = -1;
        try {
            // openFd works only for assets stored uncompressed in the APK and throws otherwise,
            // leaving size at -1 so that the streaming check below runs.
            AssetFileDescriptor afd = c.getAssets().openFd(assetPath);
            try { size = afd.getLength(); } finally { afd.close(); }
        } catch (Exception e) {
            /* compressed asset: fall through to a streaming sniff */
        }
        if (size >= MIN_AUDIO_BYTES) return true;
        try {
            InputStream in = c.getAssets().open(assetPath);
            try {
                byte[] buf = new byte[8192];
                long total = 0;
                // The loop stops as soon as 2048 bytes have been counted, so it rarely needs more
                // than one 8192-byte read; an empty file, or one that fails to open, ends with
                // false.
                int n;
                while (total < MIN_AUDIO_BYTES && (n = in.read(buf)) > 0) total += n;
                return total >= MIN_AUDIO_BYTES;
            } finally { in.close(); }
        } catch (Exception e) { return false; }
    }

    // ---- models ----
    public static class Unit {
        /**
         * These fields default to empty strings, never null, when the JSON omits them.
         */
        public String id = "", title = "", subtitle = "", icon = "";
        public List<String> lessons = new ArrayList<>();
    }

    public static class Exercise {
        public String id = "", type = "";
        /**
         * Unlike id and type, these stay null when their key is absent, so callers must check
         * them, as peekForNextLesson does through nonEmpty.
         */
        public String prompt, question, instruction, answer, sentence, audio;
        public List<String> wordBank = new ArrayList<>();
        public List<String> choices = new ArrayList<>();
        public int answerIndex = -1;
        /**
         * Each entry is a two-string array; parseExercise drops entries with fewer than two items
         * and ignores any items beyond the second.
         */
        public List<String[]> pairs = new ArrayList<>();
        /** Audio paths for the matching pairs, read from "pair_audio". */
        public List<String> pairAudio = new ArrayList<>();
    }

    public static class Lesson {
        public String id = "", unit = "", title = "";
        /**
         * Stays 10 unless the lesson JSON gives its own xp.
         */
        public int xp = 10;
        public List<Exercise> exercises = new ArrayList<>();
    }

    // ---- loading ----
    private static String readAsset(Context c, String path) throws Exception {
        InputStream is = c.getAssets().open(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // The whole asset is collected before decoding, so a multi-byte UTF-8 character split
        // across two 8192-byte reads still decodes correctly.
        int n;
        while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
        is.close();
        return out.toString("UTF-8");
    }

    public static List<Unit> loadUnits(Context c) {
        List<Unit> units = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(readAsset(c, "curriculum/units.json"));
            JSONArray arr = root.optJSONArray("units");
            // A file without a units array yields an empty list rather than null.
            if (arr == null) return units;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject u = arr.optJSONObject(i);
                if (u == null) continue;
                Unit unit = new Unit();
                unit.id = u.optString("id", "");
                unit.title = u.optString("title", "");
                unit.subtitle = u.optString("subtitle", "");
                unit.icon = u.optString("icon", "");
                JSONArray lessons = u.optJSONArray("lessons");
                // Missing entries become empty strings rather than being skipped, so the lesson
                // ids keep their order from the file.
                if (lessons != null)
                    for (int j = 0; j < lessons.length(); j++)
                        unit.lessons.add(lessons.optString(j, ""));
                units.add(unit);
            }
        } catch (Exception ignored) {}
        return units;
    }

    public static Lesson loadLesson(Context c, String lessonId) {
        try {
            // The lesson id becomes part of the asset path; a missing file or malformed JSON lands
            // in the catch below and returns null.
            JSONObject l = new JSONObject(readAsset(c, "curriculum/lessons/" + lessonId + ".json"));
            Lesson lesson = new Lesson();
            // Falls back to the requested id when the file gives none.
            lesson.id = l.optString("id", lessonId);
            lesson.unit = l.optString("unit", "");
            lesson.title = l.optString("title", "");
            lesson.xp = l.optInt("xp", 10);
            JSONArray ex = l.optJSONArray("exercises");
            if (ex != null)
                for (int i = 0; i < ex.length(); i++) {
                    JSONObject e = ex.optJSONObject(i);
                    if (e == null) continue;
                    lesson.exercises.add(parseExercise(e));
                }
            return lesson;
        } catch (Exception e) {
            return null;
        }
    }

    private static Exercise parseExercise(JSONObject e) {
        Exercise x = new Exercise();
        x.id = e.optString("id", "");
        x.type = e.optString("type", "");
        x.prompt = e.optString("prompt", null);
        x.question = e.optString("question", null);
        x.instruction = e.optString("instruction", null);
        x.answer = e.optString("answer", null);
        x.sentence = e.optString("sentence", null);
        x.audio = e.optString("audio", null);
        x.answerIndex = e.optInt("answer_index", -1);
        JSONArray wb = e.optJSONArray("word_bank");
        if (wb != null) for (int i = 0; i < wb.length(); i++) x.wordBank.add(wb.optString(i, ""));
        JSONArray ch = e.optJSONArray("choices");
        if (ch != null) for (int i = 0; i < ch.length(); i++) x.choices.add(ch.optString(i, ""));
        JSONArray pr = e.optJSONArray("pairs");
        if (pr != null)
            for (int i = 0; i < pr.length(); i++) {
                JSONArray p = pr.optJSONArray(i);
                if (p != null && p.length() >= 2) x.pairs.add(new String[]{p.optString(0, ""), p.optString(1, "")});
            }
        /* Optional field: when absent, pairAudio stays empty. */
        JSONArray pa = e.optJSONArray("pair_audio");
        // pair_audio is copied whole while pairs skips short entries, so the two lists line up by
        // position only when every pairs entry has at least two items.
        if (pa != null)
            for (int i = 0; i < pa.length(); i++) x.pairAudio.add(pa.optString(i, ""));
        return x;
    }
}
