package com.lornebex.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Plays single-word / short-phrase recordings through a shared SoundPool,
 * which keeps decoded clips in memory so repeated plays start quickly.
 * Clips that SoundPool cannot load are handed to AudioPlayer instead.
 */
public final class WordSpeaker {

    /** Called from the main thread when a clip could not be played. */
    public interface Failure { void onFailure(String reason); }

    /**
     * Target size of the LRU; evictOverflow() may leave more entries while some are still loading
     * or queued.
     */
    private static final int MAX_CACHED = 24;
    /**
     * How long a load may stay unreported before its queued plays go to AudioPlayer.
     */
    private static final long LOAD_WATCHDOG_MS = 2500;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final String PREFS = "lornebex_audio";
    private static final String KEY_SLOW = "slow";
    /** Speaking-speed multiplier for the slow mode (1.0 = normal). */
    static final float SLOW_RATE = 0.6f;
    /**
     * Set on the first pool() call; until then rate() returns normal speed.
     */
    private static Context appCtx;

    /** Whether word/phrase audio should play at reduced speed. */
    public static boolean slowEnabled(Context ctx) {
        try {
            return ctx.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getBoolean(KEY_SLOW, false);
        } catch (Exception e) {
            return false;
        }
    }

    /** Persists the slow-speech setting; applies to every later play. */
    public static void setSlow(Context ctx, boolean slow) {
        try {
            ctx.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putBoolean(KEY_SLOW, slow).apply();
        } catch (Exception ignored) {}
    }

    private static float rate() {
        return (appCtx != null && slowEnabled(appCtx)) ? SLOW_RATE : 1f;
    }

    // LRU of loaded sounds by asset path, plus the reverse id->path map we
    // need when a load completes (SoundPool's completion callback only hands
    // us back the id, not the path). Both maps are shared across every
    // Activity so a clip loaded on one screen is already warm on another.
    private static SoundPool pool;
    /**
     * Access order means get() moves an entry to the tail, so iteration starts at the least
     * recently used one.
     */
    private static final LinkedHashMap<String, Integer> cache =
            new LinkedHashMap<>(16, 0.75f, true);
    private static final Map<Integer, String> byId = new HashMap<>();
    /**
     * Ids whose load reported success; only these are played directly.
     */
    private static final Set<Integer> loaded = new HashSet<>();
    private static final Map<String, ArrayDeque<Runnable>> pendingPlays = new HashMap<>();
    /**
     * Holds only the callback of the request that started the load; callbacks from later requests
     * for the same path are not kept.
     */
    private static final Map<String, Failure> pendingFailure = new HashMap<>();

    private WordSpeaker() {}

    private static synchronized SoundPool pool(Context ctx) {
        if (pool == null) {
            appCtx = ctx.getApplicationContext();
            pool = new SoundPool.Builder()
                    .setMaxStreams(4)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .build();
            // Queued plays run outside the lock; each one takes the lock again for its own
            // lookups.
            pool.setOnLoadCompleteListener((p, soundId, status) -> {
                String asset;
                synchronized (WordSpeaker.class) {
                    asset = byId.get(soundId);
                }
                if (asset == null) return; // evicted before its load finished
                if (status == 0) {
                    ArrayDeque<Runnable> waiting;
                    synchronized (WordSpeaker.class) {
                        loaded.add(soundId);
                        waiting = pendingPlays.remove(asset);
                        pendingFailure.remove(asset);
                    }
                    if (waiting != null) for (Runnable r : waiting) r.run();
                } else {
                    Failure f;
                    synchronized (WordSpeaker.class) {
                        pendingPlays.remove(asset);
                        f = pendingFailure.remove(asset);
                        // Dropping the failed entry lets the next request start a fresh load.
                        Integer stale = cache.remove(asset);
                        if (stale != null) byId.remove(stale);
                    }
                    fallbackToMediaPlayer(asset, f, "decoder status " + status);
                }
            });
        }
        return pool;
    }

    /**
     * Plays an asset at the speed chosen in the slow-speech setting.
     *
     * The first speak() for a new asset kicks off loading it; the play is
     * queued and runs on the SoundPool load-callback. Subsequent speak() calls
     * for the same asset play at once as long as the entry is still cached.
     */
    public static void speak(Context ctx, String assetPath, Failure onFailure) {
        if (assetPath == null || assetPath.isEmpty()) {
            // Posted so the callback always arrives on the main thread, as Failure promises.
            if (onFailure != null) MAIN.post(() -> onFailure.onFailure("no audio path"));
            return;
        }
        // All maps are keyed by the resolved path, not by the argument.
        final String path = VoiceStore.resolve(ctx, assetPath);
        SoundPool sp = pool(ctx);
        synchronized (WordSpeaker.class) {
            Integer sid = cache.get(path);
            if (sid != null && loaded.contains(sid)) {
                // Play inside the lock so the entry cannot be evicted and
                // unloaded in the meantime.
                int streamId = sp.play(sid, 1f, 1f, 1, 0, rate());
                if (streamId != 0) lastStreamId = streamId;
                return;
            }
            // Only the first request for a path starts a load; later ones join its queue.
            ArrayDeque<Runnable> waiting = pendingPlays.get(path);
            if (waiting == null) {
                waiting = new ArrayDeque<>();
                pendingPlays.put(path, waiting);
                pendingFailure.put(path, onFailure);
                startLoad(sp, path);
            }
            // The id is looked up again when the play runs; if the entry is gone by then, nothing
            // plays.
            waiting.add(() -> {
                Integer soundId;
                synchronized (WordSpeaker.class) {
                    soundId = cache.get(path);
                }
                if (soundId != null) {
                    int streamId = sp.play(soundId, 1f, 1f, 1, 0, rate());
                    if (streamId != 0) {
                        synchronized (WordSpeaker.class) {
                            lastStreamId = streamId;
                        }
                    }
                }
            });
        }
    }

    // Exactly one clip at a time: each exclusive request stops whatever is
    // still playing, and the generation counter drops requests that were
    // superseded while they were still waiting for their sound to load.
    private static int playGeneration = 0;

    /** SoundPool stream of the last started play, for stopExclusive(); 0 = none. */
    private static int lastStreamId = 0;

    /**
     * Like speak(), but guarantees a single voice: stops anything currently
     * playing (a SoundPool stream from this class or AudioPlayer) and speaks
     * at the given rate.
     */
    public static void speakExclusive(Context ctx, String assetPath, float rate, Failure onFailure) {
        if (assetPath == null || assetPath.isEmpty()) {
            if (onFailure != null) MAIN.post(() -> onFailure.onFailure("no audio path"));
            return;
        }
        final String path = VoiceStore.resolve(ctx, assetPath);
        SoundPool sp = pool(ctx);
        // Stop AudioPlayer's track; SoundPool streams are stopped below.
        try { AudioPlayer.stop(); } catch (Exception ignored) {}
        synchronized (WordSpeaker.class) {
            // Any later speakExclusive() or stopExclusive() changes the counter, which cancels
            // this request's queued play. Plays queued by speak() do not check it.
            final int gen = ++playGeneration;
            if (lastStreamId != 0) {
                try { sp.stop(lastStreamId); } catch (Exception ignored) {}
                lastStreamId = 0;
            }
            Integer sid = cache.get(path);
            if (sid != null && loaded.contains(sid)) {
                // Uses the caller's rate, not the slow-speech setting.
                int streamId = sp.play(sid, 1f, 1f, 1, 0, rate);
                if (streamId != 0) lastStreamId = streamId;
                return;
            }
            ArrayDeque<Runnable> waiting = pendingPlays.get(path);
            if (waiting == null) {
                waiting = new ArrayDeque<>();
                pendingPlays.put(path, waiting);
                pendingFailure.put(path, onFailure);
                startLoad(sp, path);
            }
            waiting.add(() -> {
                Integer soundId;
                synchronized (WordSpeaker.class) {
                    if (gen != playGeneration) return; // superseded by a later request
                    soundId = cache.get(path);
                }
                if (soundId != null) {
                    int streamId = sp.play(soundId, 1f, 1f, 1, 0, rate);
                    if (streamId != 0) {
                        synchronized (WordSpeaker.class) {
                            lastStreamId = streamId;
                        }
                    }
                }
            });
        }
    }

    /** Stops the last SoundPool stream and drops exclusive plays still waiting to load. */
    public static void stopExclusive() {
        synchronized (WordSpeaker.class) {
            // Cancels exclusive plays still waiting for their load.
            playGeneration++;
            if (pool != null && lastStreamId != 0) {
                try { pool.stop(lastStreamId); } catch (Exception ignored) {}
                lastStreamId = 0;
            }
        }
    }

    /**
     * Callers hold the class lock, so the maps are changed here without taking it again.
     */
    private static void startLoad(SoundPool sp, String assetPath) {
        // Load straight from the APK via openFd(); if that fails, copy the
        // file to the cache dir and load it by path.
        int sid = -1;
        try {
            AssetFileDescriptor afd = appCtx.getAssets().openFd(assetPath);
            sid = sp.load(afd, 1);
            afd.close();
        } catch (Exception ignored) {
            sid = -1;
        }
        // A load id of 0 or less counts as failure.
        if (sid <= 0) {
            try {
                File f = copyToCache(assetPath);
                sid = sp.load(f.getAbsolutePath(), 1);
            } catch (Exception e) {
                sid = -1;
            }
        }
        // The caller still appends its play to the queue removed here; that play never runs, and
        // AudioPlayer plays the clip instead.
        if (sid <= 0) {
            // Could not load at all: hand the pending plays off to the classic
            // player immediately instead of letting them stall.
            pendingPlays.remove(assetPath);
            fallbackToMediaPlayer(assetPath, pendingFailure.remove(assetPath),
                    "could not load audio");
            return;
        }
        cache.put(assetPath, sid);
        byId.put(sid, assetPath);
        final int mySid = sid;
        // The new entry is the newest, so eviction starts with older ones.
        evictOverflow(sp);
        // If the load has not reported back after a while, hand the pending
        // plays to the fallback player.
        MAIN.postDelayed(() -> {
            Failure f;
            synchronized (WordSpeaker.class) {
                // Does nothing if the load finished or its queue was already handed off; the cache
                // entry is kept either way.
                if (loaded.contains(mySid) || !pendingPlays.containsKey(assetPath)) return;
                pendingPlays.remove(assetPath);
                f = pendingFailure.remove(assetPath);
            }
            fallbackToMediaPlayer(assetPath, f, "audio load timed out");
        }, LOAD_WATCHDOG_MS);
    }

    private static void evictOverflow(SoundPool sp) {
        // Eviction stops at the oldest busy entry rather than skipping it, so the cache can stay
        // over MAX_CACHED until that entry settles.
        while (cache.size() > MAX_CACHED) {
            Map.Entry<String, Integer> oldest = cache.entrySet().iterator().next();
            // Stop at an entry that still has queued plays or has not
            // finished loading.
            if (pendingPlays.containsKey(oldest.getKey())
                    || !loaded.contains(oldest.getValue())) return;
            cache.remove(oldest.getKey());
            byId.remove(oldest.getValue());
            loaded.remove(oldest.getValue());
            // Frees the decoded sample held by SoundPool.
            try { sp.unload(oldest.getValue()); } catch (Exception ignored) {}
        }
    }

    /**
     * On the main thread, plays the clip through AudioPlayer instead of
     * SoundPool, or reports to onFailure when the asset cannot be opened.
     */
    private static void fallbackToMediaPlayer(String assetPath, Failure onFailure, String reason) {
        MAIN.post(() -> {
            boolean present;
            String why = reason;
            try {
                // openFd() throws for assets stored compressed, so a plain open() is tried before
                // deciding the file is missing.
                appCtx.getAssets().openFd(assetPath).close();
                present = true;
            } catch (Exception e) {
                try {
                    appCtx.getAssets().open(assetPath).close();
                    present = true;
                } catch (Exception e2) {
                    present = false;
                    why += ": " + e2.getMessage();
                }
            }
            if (present) {
            AudioPlayer.play(appCtx, assetPath);
            } else if (onFailure != null) {
                onFailure.onFailure(why);
            }
        });
    }

    private static File copyToCache(String assetPath) throws Exception {
        // The file name comes from the path's hash, so each path maps to one cache file.
        File out = new File(appCtx.getCacheDir(), "ws_" + Integer.toHexString(assetPath.hashCode()) + ".mp3");
        // A non-empty earlier copy is reused, so each file is copied once.
        if (out.isFile() && out.length() > 0) return out;
        try (InputStream in = appCtx.getAssets().open(assetPath);
             FileOutputStream os = new FileOutputStream(out)) {
            byte[] b = new byte[8 * 1024];
            int n;
            while ((n = in.read(b)) > 0) os.write(b, 0, n);
        } catch (Exception e) {
            // A copy cut short is removed, so it is never reused as the clip.
            out.delete();
            throw e;
        }
        return out;
    }
}
