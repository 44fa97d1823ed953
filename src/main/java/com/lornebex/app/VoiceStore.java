package com.lornebex.app;

import android.content.Context;

/** SKELETON: issue 4 fills it. */
public final class VoiceStore {
    public static String resolve(Context c, String path) { return path; }
}
