/*
 * Reads a story's JSON from the app's assets and turns it into plain Story objects holding their
 * lines and quiz questions. loadStory parses one file, filling absent fields with defaults and
 * skipping array entries that are not objects; any read or parse error makes it return null.
 * loadAll tries ten fixed story names in order and keeps only the stories that loaded and have at
 * least one line.
 */
package com.lornebex.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Loads story content from assets/stories/*.json. */
public final class Stories {
    private Stories() {}

    private static String readAsset(Context c, String path) throws Exception {
        InputStream in = c.getAssets().open(path);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        in.close();
        return bo.toString("UTF-8");
    }

    public static class Line { public String speaker = "", s = "", e = "", audio = ""; }
    public static class Question {
        public String q = "";
        public List<String> options = new ArrayList<>();
        public int answer = 0;
    }
    public static class Story {
        public String id = "", title = "", titleEn = "";
        public int xp = 15;
        public List<Line> lines = new ArrayList<>();
        public List<Question> questions = new ArrayList<>();
    }

    public static Story loadStory(Context c, String id) {
        try {
            // The id names the file under stories/, so story_03 reads stories/story_03.json.
            JSONObject r = new JSONObject(readAsset(c, "stories/" + id + ".json"));
            Story st = new Story();
            // The id inside the file wins over the requested one when present.
            st.id = r.optString("id", id);
            st.title = r.optString("title", "");
            st.titleEn = r.optString("title_en", "");
            st.xp = r.optInt("xp", 15);
            JSONArray lines = r.optJSONArray("lines");
            if (lines != null) for (int i = 0; i < lines.length(); i++) {
                JSONObject o = lines.optJSONObject(i); if (o == null) continue;
                Line line = new Line();
                line.speaker = o.optString("speaker", "");
                line.s = o.optString("s", "");
                line.e = o.optString("e", "");
                line.audio = o.optString("audio", "");
                st.lines.add(line);
            }
            JSONArray qs = r.optJSONArray("questions");
            if (qs != null) for (int i = 0; i < qs.length(); i++) {
                JSONObject o = qs.optJSONObject(i); if (o == null) continue;
                Question question = new Question();
                question.q = o.optString("q", "");
                // answer defaults to 0 when the field is absent.
                question.answer = o.optInt("answer", 0);
                JSONArray opts = o.optJSONArray("options");
                if (opts != null) for (int j = 0; j < opts.length(); j++) question.options.add(opts.optString(j, ""));
                st.questions.add(question);
            }
            return st;
        } catch (Exception e) { return null; }
    }

    /** Load bundled stories story_01..story_10, skipping missing or empty ones. */
    public static List<Story> loadAll(Context c) {
        List<Story> out = new ArrayList<>();
        for (int i = 1; i <= 10; i++) {
            // %02d pads to two digits, so i = 3 gives story_03 and i = 10 gives story_10.
            Story st = loadStory(c, String.format(Locale.US, "story_%02d", i));
            // A missing or unparsable file yields null and is skipped, as is a story with no
            // lines, so the list can hold fewer than ten stories.
            if (st != null && !st.lines.isEmpty()) out.add(st);
        }
        return out;
    }
}
