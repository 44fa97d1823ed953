/*
 * Static factory for views and typefaces. Sizes go through dp(), and text views start from tv(),
 * which heading() and sectionHeader() then restyle. Every button comes from the private button()
 * and differs only in background drawable, text colour and size; chips then lower button()'s
 * minimum sizes. Fonts load lazily into a static slot cache shared by all callers, with one slot
 * per font (0 fredoka, 1 fredoka_bold, 2 fredoka_semibold, 3 nunito, 4 nunito_bold). Progress bars
 * are a horizontal track holding a fill view and a gap view, and setProgress() splits the track
 * between them by layout weight.
 */
package com.lornebex.app;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * The app-wide view and typeface factory. Every screen builds its views in code through these
 * helpers, so the look stays the same everywhere.
 */
public final class Ui {

    private Ui() {}

    /**
     * Dark text colour used by option buttons and chips.
     */
    private static final int INK = 0xFF232033;
    private static final int PURPLE = 0xFF7C3AED;

    /** Fonts are read once per id; a font that fails to load stays null (callers check). */
    private static final Typeface[] FONTS = new Typeface[7];
    /**
     * TRIED[slot] is set once a load has been attempted, whether or not it worked. This tells "not
     * tried yet" apart from "tried and failed", since both leave FONTS[slot] null.
     */
    private static final boolean[] TRIED = new boolean[7];

    /**
     * Scales by screen density and rounds to the nearest pixel: 22dp at density 2.625 is 57.75,
     * which becomes 58.
     */
    public static int dp(Context c, int dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    public static TextView tv(Context c, String text, int sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(text);
        // Sizes are in sp, so text follows the user's font-size setting.
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setTypeface(bold ? nunitoBold(c) : nunito(c));
        return t;
    }

    public static TextView heading(Context c, String text, int sp, int color) {
        // Starts as a bold tv() and then swaps in fredoka bold, keeping tv()'s size and colour.
        TextView t = tv(c, text, sp, color, true);
        t.setTypeface(fredokaBold(c));
        return t;
    }

    /** Small spaced capitals above a section. */
    public static TextView sectionHeader(Context c, String text, int color) {
        // Upper-casing with Locale.US keeps device-locale case rules, such as Turkish dotted i,
        // from changing the letters.
        TextView t = tv(c, text.toUpperCase(Locale.US), 13, color, false);
        t.setTypeface(fredokaSemi(c));
        t.setLetterSpacing(0.09f);
        t.setPadding(0, dp(c, 16), 0, dp(c, 8));
        return t;
    }

    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    public static LinearLayout card(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackgroundResource(R.drawable.card_bg);
        int p = dp(c, 16);
        l.setPadding(p, p, p, p);
        return l;
    }

    /**
     * Shared base for all buttons: text keeps its own case, the default press elevation animation
     * is removed, and the minimum height is 50dp before chips lower it.
     */
    private static Button button(Context c, String text, int bg, int color, int sp) {
        Button b = new Button(c);
        b.setText(text);
        b.setAllCaps(false);
        b.setBackgroundResource(bg);
        b.setTextColor(color);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        b.setTypeface(nunitoBold(c));
        b.setStateListAnimator(null);
        b.setMinHeight(dp(c, 50));
        b.setPadding(dp(c, 18), dp(c, 8), dp(c, 18), dp(c, 8));
        return b;
    }

    /** Full-width call to action: primary is filled, secondary is outlined. */
    public static Button pillButton(Context c, String text, boolean primary) {
        // Primary is teal with white text, secondary is the ghost outline with purple text; both
        // are 17sp.
        return primary ? button(c, text, R.drawable.btn_teal, 0xFFFFFFFF, 17)
                : button(c, text, R.drawable.btn_ghost, PURPLE, 17);
    }

    public static Button purpleButton(Context c, String text) {
        return button(c, text, R.drawable.btn_purple, 0xFFFFFFFF, 17);
    }

    public static Button ghostButton(Context c, String text) {
        return button(c, text, R.drawable.btn_ghost, PURPLE, 16);
    }

    public static Button goldButton(Context c, String text) {
        return button(c, text, R.drawable.pill_gold, 0xFF8A6A1F, 16);
    }

    /** An answer option; ExerciseCard marks the chosen one pill_selected and the rest pill_dark. */
    public static Button optionButton(Context c, String text) {
        return button(c, text, R.drawable.pill_dark, INK, 18);
    }

    /** A word-bank chip; Selune words get the Selune font. */
    public static Button tokenButton(Context c, String text, boolean selune) {
        Button b = chip(c, text, R.drawable.chip_bg);
        if (selune) setSelune(b);
        return b;
    }

    /** A chip in the built-answer strip. */
    public static Button answerToken(Context c, String text) {
        return chip(c, text, R.drawable.token_answer);
    }

    /**
     * Lowers the minimum height to 40dp and clears both the TextView and the View minimum widths,
     * so a short word gets a narrow chip instead of a default-width button.
     */
    private static Button chip(Context c, String text, int bg) {
        Button b = button(c, text, bg, INK, 16);
        b.setMinHeight(dp(c, 40));
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(dp(c, 14), dp(c, 6), dp(c, 14), dp(c, 6));
        return b;
    }

    /** A small square header button, such as "X" (close) or "<" (back). */
    public static View iconButton(Context c, String label, View.OnClickListener onClick) {
        // A 42x42dp TextView, not a Button, so it gets none of button()'s background or padding.
        TextView t = tv(c, label, 20, 0xFF6B6580, true);
        t.setGravity(Gravity.CENTER);
        t.setLayoutParams(new LinearLayout.LayoutParams(dp(c, 42), dp(c, 42)));
        t.setOnClickListener(onClick);
        return t;
    }

    public static LinearLayout progressTrack(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setBackgroundResource(R.drawable.progress_track);
        return l;
    }

    public static View progressFill(Context c) {
        View v = new View(c);
        v.setBackgroundResource(R.drawable.progress_fill);
        return v;
    }

    public static View progressGap(Context c) {
        return new View(c);
    }

    /**
     * Clamps the fraction to 0..1, then gives the fill weight f and the gap weight 1-f with zero
     * widths, so they split the track: 0.25 fills a quarter, and 1.4 fills it all with no gap.
     */
    public static void setProgress(View fill, View gap, float fraction) {
        float f = Math.max(0f, Math.min(1f, fraction));
        fill.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, f));
        gap.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f - f));
        fill.requestLayout();
    }

    /** Shows the text in the Selune font; the colour and size stay the caller's. */
    public static void setSelune(TextView tv) {
        // Slot 0 holds regular fredoka; if it failed to load, the view keeps its current typeface.
        Typeface t = font(tv.getContext(), 0, R.font.fredoka);
        if (t != null) tv.setTypeface(t);
    }

    public static Typeface fredokaBold(Context c) { return font(c, 1, R.font.fredoka_bold); }

    public static Typeface fredokaSemi(Context c) { return font(c, 2, R.font.fredoka_semibold); }

    public static Typeface nunito(Context c) { return font(c, 3, R.font.nunito); }

    public static Typeface nunitoBold(Context c) { return font(c, 4, R.font.nunito_bold); }

    /**
     * The first call for a slot tries getFont and stores null on any exception, and later calls
     * return the stored value without retrying. The id is only read on that first call, so each
     * slot stays bound to one font.
     */
    private static Typeface font(Context c, int slot, int id) {
        if (!TRIED[slot]) {
            TRIED[slot] = true;
            try { FONTS[slot] = c.getResources().getFont(id); } catch (Exception e) { FONTS[slot] = null; }
        }
        return FONTS[slot];
    }
}
