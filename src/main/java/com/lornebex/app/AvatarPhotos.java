package com.lornebex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache of profile photos fetched through {@link PbClient}, keyed by user id and
 * invalidated by a stamp. Decoded bitmaps are cropped to a circle once and reused.
 * A failed fetch just leaves the image view hidden.
 */
public final class AvatarPhotos {

    private static final String PREFS = "lornebex_avatars";

    /** Size budget for one prepared avatar JPEG. */
    static final int MAX_PHOTO_BYTES = 48 * 1024;

    // userId -> decoded, already circle-cropped bitmap.
    private static final Map<String, Bitmap> MEM = new HashMap<>();
    // userId -> the stamp the decoded bitmap in MEM belongs to.
    private static final Map<String, String> MEM_STAMP = new HashMap<>();
    // userId -> a fetch is in flight.
    private static final Map<String, Boolean> IN_FLIGHT = new HashMap<>();

    private AvatarPhotos() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static File file(Context c, String userId) {
        File dir = new File(c.getFilesDir(), "avatars");
        if (!dir.isDirectory()) dir.mkdirs();
        // One file per user, named directly from userId.
        return new File(dir, userId + ".jpg");
    }

    /**
     * A null stamp is treated as "", so null and "" count as the same stamp.
     */
    private static String stampOf(String s) { return s == null ? "" : s; }

    /**
     * The tag joins user and stamp with a newline: user "u1", stamp "7" gives "u1\n7".
     */
    private static String key(String userId, String stamp) { return userId + "\n" + stampOf(stamp); }

    /** Center-crop to a square, then clip to a circle. */
    static Bitmap circleCrop(Bitmap src) {
        // Returns null for a null or zero-sized bitmap. For example, 300x200 takes the middle
        // 200x200 square at offset (50, 0).
        if (src == null) return null;
        int w = src.getWidth(), h = src.getHeight();
        int size = Math.min(w, h);
        if (size <= 0) return null;
        Bitmap square = (w == size && h == size) ? src
                : Bitmap.createBitmap(src, (w - size) / 2, (h - size) / 2, size, size);
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Path clip = new Path();
        float r = size / 2f;
        clip.addCircle(r, r, r, Path.Direction.CW);
        // Pixels outside the circle stay transparent in the ARGB_8888 output.
        canvas.clipPath(clip);
        canvas.drawBitmap(square, 0, 0, null);
        return out;
    }

    /**
     * Render {@code userId}'s photo into {@code img}, fetching it if it isn't cached.
     * Hides {@code img} unless a photo resolves. A stamp change forces a re-fetch.
     * {@code showAvatar} false evicts the cached photo and hides+clears the view.
     */
    public static void bind(Context c, ImageView img, String userId, String stamp, boolean showAvatar) {
        if (img == null || userId == null || userId.isEmpty()) return;
        final String tag = key(userId, stamp);
        // The tag is set before any early return, so a late fetch callback from an earlier bind of
        // this view sees a mismatch and leaves it alone.
        img.setTag(tag);

        if (!showAvatar) {
            // Eviction also deletes the disk copy and saved stamp, so turning the avatar back on
            // fetches it again.
            evict(c, userId);
            img.setImageBitmap(null);
            img.setVisibility(View.GONE);
            return;
        }

        Bitmap mem = MEM.get(userId);
        // A memory hit counts only when the cached bitmap's stamp matches the requested one.
        if (mem != null && stampOf(stamp).equals(MEM_STAMP.get(userId))) {
            img.setImageBitmap(mem);
            img.setVisibility(View.VISIBLE);
            return;
        }

        img.setVisibility(View.GONE);
        // Disk cache, only if it was written for this stamp.
        File f = file(c, userId);
        if (f.isFile() && f.length() > 0
                && stampOf(stamp).equals(prefs(c).getString("stamp_" + userId, ""))) {
            // If the file doesn't decode, this falls through to a network fetch.
            Bitmap disk = decodeFile(f);
            if (disk != null) {
                Bitmap cropped = circleCrop(disk);
                MEM.put(userId, cropped);
                MEM_STAMP.put(userId, stampOf(stamp));
                img.setImageBitmap(cropped);
                img.setVisibility(View.VISIBLE);
                return;
            }
        }

        // A fetch for this user is already running.
        if (Boolean.TRUE.equals(IN_FLIGHT.get(userId))) return;
        IN_FLIGHT.put(userId, Boolean.TRUE);
        PbClient.fetchAvatar(c, userId, new PbClient.Cb<byte[]>() {
            @Override public void onOk(byte[] bytes) {
                IN_FLIGHT.remove(userId);
                // Bytes are stored under the stamp captured at bind time.
                storeBytes(c, userId, stamp, bytes);
                Bitmap b = MEM.get(userId);
                // The view is updated only if it still carries this bind's tag, so a view rebound
                // to another user keeps its own photo.
                if (b != null && tag.equals(img.getTag())) {
                    img.setImageBitmap(b);
                    img.setVisibility(View.VISIBLE);
                }
            }
            @Override public void onFail(PbClient.Fail fail) {
                // On failure the view stays hidden. The flag is cleared so a later bind can retry.
                IN_FLIGHT.remove(userId);
            }
        });
    }

    /** Persist photo bytes into the disk and memory caches. */
    public static void storeBytes(Context c, String userId, String stamp, byte[] bytes) {
        // Null or empty bytes change nothing in either cache.
        if (bytes == null || bytes.length == 0) return;
        try {
            FileOutputStream out = new FileOutputStream(file(c, userId));
            out.write(bytes);
            out.close();
        } catch (Exception ignored) {}
        prefs(c).edit().putString("stamp_" + userId, stampOf(stamp)).apply();
        Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (b != null) {
            MEM.put(userId, circleCrop(b));
            MEM_STAMP.put(userId, stampOf(stamp));
        }
    }

    /** Forget a profile's photo. Forces a re-fetch next time. */
    public static void evict(Context c, String userId) {
        if (userId == null || userId.isEmpty()) return;
        MEM.remove(userId);
        MEM_STAMP.remove(userId);
        prefs(c).edit().remove("stamp_" + userId).apply();
        try {
            File f = file(c, userId);
            if (f.isFile()) f.delete();
        } catch (Exception ignored) {}
    }

    private static Bitmap decodeFile(File f) {
        try {
            FileInputStream in = new FileInputStream(f);
            Bitmap b = BitmapFactory.decodeStream(in);
            in.close();
            return b;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Turn a picked image {@link Uri} into a small, square JPEG: downsample to
     * about 1024px, honour the EXIF orientation, center-crop square, then try
     * decreasing sizes and JPEG qualities until the result is at most
     * {@link #MAX_PHOTO_BYTES}. Returns null if the photo can't be read or
     * doesn't fit the budget.
     */
    public static byte[] prepareJpeg(Context c, Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream in0 = c.getContentResolver().openInputStream(uri);
            if (in0 == null) return null;
            BitmapFactory.decodeStream(in0, null, bounds);
            in0.close();
            // The bounds-only pass decodes no pixels. Unreadable or non-image input gives
            // non-positive sizes and returns null.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

            // EXIF rotation in quarter turns.
            int rot = 0;
            try {
                // Each decode consumes its stream, so the Uri is opened again for EXIF and again
                // for the real decode.
                InputStream in1 = c.getContentResolver().openInputStream(uri);
                if (in1 != null) {
                    ExifInterface ex = new ExifInterface(in1);
                    int orientation = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
                    in1.close();
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rot = 1;
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rot = 2;
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rot = 3;
                }
            } catch (Exception ignored) {}

            int sample = 1;
            while (bounds.outWidth / sample > 1024 || bounds.outHeight / sample > 1024) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            InputStream in2 = c.getContentResolver().openInputStream(uri);
            if (in2 == null) return null;
            Bitmap bmp = BitmapFactory.decodeStream(in2, null, opts);
            in2.close();
            if (bmp == null) return null;

            // Rotation comes before the crop, so the crop is centered on the upright image.
            if (rot > 0) {
                Matrix m = new Matrix();
                m.postRotate(rot * 90f);
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            }

            // Center-crop square, then step down size and JPEG quality to fit the budget.
            int w = bmp.getWidth(), h = bmp.getHeight();
            int size = Math.min(w, h);
            if (size <= 0) return null;
            Bitmap sq = Bitmap.createBitmap(bmp, (w - size) / 2, (h - size) / 2, size, size);
            // Steps pair by index: 256 at q82, 256 at q66, 192 at q60, 160 at q52. The first
            // result within 49152 bytes wins, and null means even the last step was too large. A
            // square smaller than 256 is scaled up.
            int[] sideSteps = {256, 256, 192, 160};
            int[] qualitySteps = {82, 66, 60, 52};
            for (int i = 0; i < qualitySteps.length; i++) {
                Bitmap scaled = Bitmap.createScaledBitmap(sq, sideSteps[i], sideSteps[i], true);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                scaled.compress(Bitmap.CompressFormat.JPEG, qualitySteps[i], bos);
                byte[] data = bos.toByteArray();
                if (data.length <= MAX_PHOTO_BYTES) return data;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
