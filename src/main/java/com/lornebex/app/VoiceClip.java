package com.lornebex.app;

import android.media.MediaMetadataRetriever;

import java.io.File;

/** Facts about a recorded voice clip. */
public final class VoiceClip {

    private VoiceClip() {}

    /** The clip's length in ms from its media metadata, or 0 when it cannot be read. */
    public static long probeDurationMs(File f) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(f.getAbsolutePath());
            String ms = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms == null ? 0 : Long.parseLong(ms.trim());
        } catch (Exception e) {
            return 0;
        } finally {
            try { r.release(); } catch (Exception ignored) {}
        }
    }
}
