package com.lornebex.app;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The voice each profile hears: bouquet (the default recordings), young or jesting. A voice's clip
 * of assets/&lt;path&gt; ships as assets/voices/&lt;voice&gt;/&lt;path&gt;; a clip with no such copy plays as it is.
 */
public final class VoiceStore {

    private static final String DEFAULT = "bouquet";
    private static final String[] VOICES = {DEFAULT, "young", "jesting"};
    private static final String DIR = "voices/";
    /** Whether an asset exists, by path; asked once per path. */
    private static final Map<String, Boolean> EXISTS = new HashMap<>();

    private VoiceStore() {}

    public static String voiceFor(Context c, String profileId) {
        String v = c.getSharedPreferences("lornebex_voice", Context.MODE_PRIVATE)
                .getString("voice_" + profileId, DEFAULT);
        for (String known : VOICES) if (known.equals(v)) return v;
        return DEFAULT;
    }

    /** A null profile stores under "voice_null", the same key voiceFor reads for it. */
    public static void setVoice(Context c, String profileId, String voice) {
        c.getSharedPreferences("lornebex_voice", Context.MODE_PRIVATE)
                .edit().putString("voice_" + profileId, voice).apply();
    }

    /** bouquet, young, jesting, then bouquet again; anything unknown gives bouquet. */
    public static String nextVoice(String current) {
        for (int i = 0; i < VOICES.length; i++)
            if (VOICES[i].equals(current)) return VOICES[(i + 1) % VOICES.length];
        return DEFAULT;
    }

    /** The active profile's voice's copy of the clip if the app ships one, else the path itself. */
    public static String resolve(Context c, String path) {
        // A path already in a voice's folder stays as it is, so resolving twice changes nothing.
        if (path == null || path.startsWith(DIR)) return path;
        String voice = voiceFor(c, Store.activeId(c));
        if (DEFAULT.equals(voice)) return path;
        String alt = DIR + voice + "/" + path;
        return exists(c, alt) ? alt : path;
    }

    private static synchronized boolean exists(Context c, String asset) {
        Boolean known = EXISTS.get(asset);
        if (known == null) {
            try { c.getAssets().open(asset).close(); known = true; } catch (Exception e) { known = false; }
            EXISTS.put(asset, known);
        }
        return known;
    }
}
