/*
 * Shows a two-stage first screen by rebuilding a single vertical container whenever the stage
 * changes. The stage field drives render(), which clears the body and calls the builder for stage
 * 1 or stage 2. Small helpers append the mascot, text and buttons to that body in call order. The
 * stage survives recreation through the saved-instance bundle, and the back key steps from stage 2
 * to stage 1 before leaving. The last stage either opens the placement test or goes home, and both
 * choices finish this screen.
 */
package com.lornebex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Two-step first screen: a welcome, then a short offer of the placement test.
 * Nothing here is required; a learner can skip to the path from the last step.
 */
public class WelcomeActivity extends Activity {

    /**
     * Bundle key under which the current stage is saved in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String STATE_STAGE = "stage";

    /**
     * Only 1 and 2 are set here; render() treats any value other than 1 as the level-check stage.
     */
    private int stage = 1;
    /**
     * Every helper appends to this container, so it must be created before render() or any helper
     * runs.
     */
    private LinearLayout body;

    public static void open(Activity from) {
        from.startActivity(new Intent(from, WelcomeActivity.class));
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A restored stage replaces the default, so recreating the activity on stage 2 keeps stage
        // 2; a bundle without the key gives 1.
        if (saved != null) stage = saved.getInt(STATE_STAGE, 1);

        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setGravity(Gravity.CENTER);
        wrap.setBackgroundColor(Color.WHITE);
        int pad = Ui.dp(this, 34);
        wrap.setPadding(pad, pad, pad, pad);

        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        wrap.addView(body, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(wrap);
        // This call comes after body is built and attached, since the stage builders add views
        // straight into it.
        render();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt(STATE_STAGE, stage);
    }

    @Override
    public void onBackPressed() {
        // On stage 2, back re-renders the welcome instead of closing the activity; on stage 1 it
        // falls through to the default behaviour.
        if (stage == 2) { stage = 1; render(); return; }
        super.onBackPressed();
    }

    private void render() {
        // Clearing first stops a new stage's views from stacking under the previous stage's views.
        body.removeAllViews();
        if (stage == 1) renderWelcome(); else renderLevelCheck();
    }

    // ---- pieces ----

    private void mascot(int drawable, int sizeDp, int ringDp) {
        // The frame is sized for the image plus a ring margin on each side, e.g. 168 + 24 * 2 =
        // 216 dp for the welcome mascot.
        int outer = sizeDp + ringDp * 2;
        FrameLayout img = new FrameLayout(this);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(
                Ui.dp(this, outer), Ui.dp(this, outer));
        ip.gravity = Gravity.CENTER_HORIZONTAL;
        ip.bottomMargin = Ui.dp(this, 26);
        body.addView(img, ip);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(0xFFF5F3FF);
        ImageView bg = new ImageView(this);
        bg.setImageDrawable(ring);
        // The oval fills the whole frame as a backdrop; the image added after it draws on top,
        // centred at its own smaller size.
        img.addView(bg, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView star = new ImageView(this);
        star.setImageResource(drawable);
        star.setAdjustViewBounds(true);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(
                Ui.dp(this, sizeDp), Ui.dp(this, sizeDp));
        sp.gravity = Gravity.CENTER;
        img.addView(star, sp);
    }

    private void headline(String text, int size) {
        TextView tt = Ui.heading(this, text, size, 0xFF4C1D95);
        tt.setGravity(Gravity.CENTER_HORIZONTAL);
        tt.setPadding(0, 0, 0, Ui.dp(this, 10));
        body.addView(tt);
    }

    private void sub(String text, int size, boolean bold) {
        TextView st = Ui.tv(this, text, size, 0xFF6B6580, bold);
        st.setGravity(Gravity.CENTER_HORIZONTAL);
        st.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), 0);
        st.setLineSpacing(Ui.dp(this, 4), 1f);
        body.addView(st);
    }

    private Button primaryButton(String label, View.OnClickListener on) {
        Button btn = Ui.purpleButton(this, label);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 40 dp gap sets the main action apart from the text, while the ghost button's 12 dp
        // keeps it close underneath.
        bp.topMargin = Ui.dp(this, 40);
        body.addView(btn, bp);
        btn.setOnClickListener(on);
        return btn;
    }

    private Button ghostBlockButton(String label, View.OnClickListener on) {
        Button btn = Ui.ghostButton(this, label);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.topMargin = Ui.dp(this, 12);
        body.addView(btn, bp);
        btn.setOnClickListener(on);
        return btn;
    }

    // ---- stages ----

    private void renderWelcome() {
        mascot(R.drawable.star_hello, 168, 24);
        headline("Welcome to Lornebex", 34);
        sub("Learn Selune\nas a family.", 18, true);
        sub("Selune is a language invented for families: your own private language to learn, play in, and speak together.", 15, false);
        // Advancing only changes the field and rebuilds the body; no new activity starts.
        primaryButton("Get started", v -> { stage = 2; render(); });
        // Opens the profile screen on top of this one, which stays in the back stack.
        ghostBlockButton("Pick a profile", v ->
                startActivity(new Intent(this, ProfileActivity.class)));
    }

    private void renderLevelCheck() {
        mascot(R.drawable.star_proud, 128, 20);
        headline("Find your level", 27);
        sub("Answer 15 quick questions so we can place you on the right step of the path.", 16, false);

        LinearLayout info = Ui.card(this);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ip.topMargin = Ui.dp(this, 14);
        info.setLayoutParams(ip);
        LinearLayout row = Ui.row(this);
        TextView bolt = Ui.tv(this, "⚡︎", 24, 0xFF7C3AED, true);
        bolt.setPadding(0, 0, Ui.dp(this, 12), 0);
        row.addView(bolt);
        // Zero width with weight 1 gives the text whatever width the bolt leaves, so long text
        // wraps inside the row.
        row.addView(Ui.tv(this, "It starts easy and gets harder as you go.", 14, 0xFF232033, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        info.addView(row);
        body.addView(info);

        sub("Skipping is fine. You start at the beginning of the path and lose nothing. The test only helps you start further along.", 14, false);

        primaryButton("Start test", v -> {
            startActivity(new Intent(this, PlacementActivity.class));
            // Finishing removes this screen, so back from the placement test does not return here.
            finish();
        });
        ghostBlockButton("Not sure? Start at the beginning", v -> goHome());
    }

    private void goHome() {
        Intent home = new Intent(this, HomeActivity.class);
        // With CLEAR_TOP, if a HomeActivity is already in the task, the activities above it are
        // removed instead of another home screen being stacked.
        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(home);
        finish();
    }
}
