/*
 * Plays two short feedback sounds through one lazily built static SoundPool. Each play call first
 * runs ensure, which builds the pool once and starts loading both assets. A sound plays only after
 * its load callback reports success, so calls made before loading finishes are silent. release
 * clears the pool and both flags, and the next play call rebuilds it.
 */
package com.lornebex.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;

// Short correct/wrong feedback sounds, played from a single static SoundPool
// shared by every game surface.
public final class Sfx {

    private static SoundPool pool;
    private static int correctId;
    private static int wrongId;
    private static boolean correctReady;
    private static boolean wrongReady;
    private static final float VOLUME = 0.5f;

    private Sfx() {}

    private static synchronized void ensure(Context ctx) {
        if (pool != null) return;
        try {
            pool = new SoundPool.Builder()
                    .setMaxStreams(2)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .build();
            // Status 0 means the load succeeded; any other status leaves that sound marked not
            // ready.
            pool.setOnLoadCompleteListener((sp, id, status) -> {
                if (id == correctId) correctReady = (status == 0);
                if (id == wrongId) wrongReady = (status == 0);
            });
            correctId = load(ctx.getApplicationContext(), "audio/sfx_correct.mp3");
            wrongId = load(ctx.getApplicationContext(), "audio/sfx_wrong.mp3");
        } catch (Exception e) {
            // A failed SoundPool is not a crash: release it so the sounds stay silent.
            release();
        }
    }

    /**
     * If openFd throws, the exception reaches ensure, which releases the half-built pool.
     */
    private static int load(Context ctx, String asset) throws Exception {
        AssetFileDescriptor afd = ctx.getAssets().openFd(asset);
        int id = pool.load(afd, 1);
        afd.close();
        return id;
    }

    public static void playCorrect(Context ctx) {
        ensure(ctx);
        if (pool != null && correctReady)
            pool.play(correctId, VOLUME, VOLUME, 1, 0, 1f);
    }

    public static void playWrong(Context ctx) {
        ensure(ctx);
        if (pool != null && wrongReady)
            pool.play(wrongId, VOLUME, VOLUME, 1, 0, 1f);
    }

    /**
     * With the ready flags cleared, a rebuilt pool stays silent until its reloads complete.
     */
    public static void release() {
        if (pool != null) {
            try {
                pool.release();
            } catch (Exception e) {
                // Teardown must not throw.
            }
            pool = null;
            correctReady = false;
            wrongReady = false;
        }
    }
}
