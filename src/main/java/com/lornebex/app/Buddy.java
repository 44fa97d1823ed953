package com.lornebex.app;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Arrays;

/** The mascot stage: the buddy art with what the profile wears from GemsStore on top. */
public final class Buddy {

    private Buddy() {}

    /**
     * A new, unparented stage of sizeDp: the base image, then the worn hat, shades, neck piece
     * and badge (shop hats and extras, or gold outfits drawn by their g_<id> art). With no
     * profile it holds the base image alone.
     */
    public static FrameLayout buildStage(Context c, String profileId, int sizeDp, int baseDrawableRes) {
        FrameLayout stage = new FrameLayout(c);
        int size = Ui.dp(c, sizeDp);
        ImageView base = new ImageView(c);
        base.setImageResource(baseDrawableRes);
        base.setAdjustViewBounds(true);
        stage.addView(base, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        if (profileId == null) return stage;
        // slot, width and height (share of the stage), top (share), horizontal gravity
        wear(c, stage, size, profileId, GemsStore.SLOT_HAT, 0.5f, 0.34f, 0f, Gravity.CENTER_HORIZONTAL);
        wear(c, stage, size, profileId, GemsStore.SLOT_SHADES, 0.46f, 0.2f, 0.38f, Gravity.CENTER_HORIZONTAL);
        wear(c, stage, size, profileId, GemsStore.SLOT_NECK, 0.46f, 0.22f, 0.64f, Gravity.CENTER_HORIZONTAL);
        wear(c, stage, size, profileId, GemsStore.SLOT_BADGE, 0.22f, 0.22f, 0.62f, Gravity.RIGHT);
        return stage;
    }

    private static void wear(Context c, FrameLayout stage, int size, String pid, String slot,
                             float w, float h, float top, int gravity) {
        String id = GemsStore.equippedInSlot(c, pid, slot);
        if (id == null) return;
        int art;
        if (Arrays.asList(GemsStore.HAT_IDS_ALL).contains(id)) art = GemsStore.hatDrawableId(id);
        else if (Arrays.asList(GemsStore.EXTRA_IDS).contains(id)) art = GemsStore.extraDrawableId(id);
        else art = c.getResources().getIdentifier(id.startsWith("g_") ? id : "g_" + id,
                "drawable", c.getPackageName());
        if (art == 0) return;
        ImageView piece = new ImageView(c);
        piece.setImageResource(art);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                Math.round(size * w), Math.round(size * h), Gravity.TOP | gravity);
        lp.topMargin = Math.round(size * top);
        stage.addView(piece, lp);
    }
}
