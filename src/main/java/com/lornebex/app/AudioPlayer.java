package com.lornebex.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.PlaybackParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Plays one audio clip at a time from anywhere in the app. Playing a new clip
 * cuts off whatever was playing before, so two clips never overlap.
 */
public final class AudioPlayer {

    /**
     * This is the only live player, so starting a clip always releases the previous one first.
     */
    private static MediaPlayer current;
    private static boolean slow;   // WordSpeaker's slow-playback setting, captured per clip

    private AudioPlayer() {}

    /** Stop anything currently playing, then play the clip at the given asset path
     *  (relative to assets/). Missing/unplayable files are silently ignored.
     *
     *  The path is first resolved through {@link VoiceStore}. */
    public static void play(Context c, String assetPath) {
        // stop() and the slow setting run before the empty-path check, so play(c, null) still
        // silences the current clip.
        stop();
        slow = WordSpeaker.slowEnabled(c);
        if (assetPath == null || assetPath.isEmpty()) return;
        String resolved = VoiceStore.resolve(c, assetPath);
        MediaPlayer mp = null;
        try {
            AssetFileDescriptor afd = c.getAssets().openFd(resolved);
            mp = new MediaPlayer();
            // The descriptor is closed once setDataSource has taken it, or refused it.
            try { mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()); }
            finally { afd.close(); }
            start(mp);
        } catch (Exception e) {
            // A player that refused the clip is released. Fall back to a temp-file copy for clips
            // that openFd refuses.
            if (mp != null) mp.release();
            mp = null;
            try {
                // The fallback always uses this one cache file, so each fallback clip overwrites
                // the last.
                File tmp = new File(c.getCacheDir(), "lornebex_audio_tmp.mp3");
                try (InputStream in = c.getAssets().open(resolved);
                     FileOutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
                mp = new MediaPlayer();
                mp.setDataSource(tmp.getAbsolutePath());
                start(mp);
            } catch (Exception e2) { if (mp != null) mp.release(); stop(); }
        }
    }

    private static void start(MediaPlayer mp) throws Exception {
        // Preparing synchronously blocks until the clip is ready, so playback params can be
        // applied before start.
        mp.prepare();
        // Slow playback: reduced speed, unchanged pitch.
        if (slow) {
            // Plays at 0.6x speed with pitch unchanged. If setting this fails, the clip plays at
            // normal speed.
            try { mp.setPlaybackParams(new PlaybackParams().setSpeed(0.6f).setPitch(1.0f)); } catch (Exception ignored) {}
        }
        // Only clear current if it is still this player, so a finished old clip can't drop a newer
        // one.
        mp.setOnCompletionListener(m -> { m.release(); if (current == m) current = null; });
        mp.setOnErrorListener((m, w, x) -> { m.release(); if (current == m) current = null; return true; });
        // current is set before start() so the next play() or stop() can release it.
        current = mp;
        mp.start();
    }

    /** Stop whatever is currently playing, if anything. */
    public static void stop() {
        if (current != null) {
            try { current.release(); } catch (Exception ignored) {}
            current = null;
        }
    }
}
