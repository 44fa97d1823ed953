package com.lornebex.app;

import android.content.Context;

import java.util.Map;

/** Selune and English through the app's word and phrase lists. Issue 4 adds the translation. */
public final class Translator {

    private static Translator instance;
    private final Context app;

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
}
