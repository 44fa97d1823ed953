package com.lornebex.app;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * A floating "START" label with a downward arrow, drawn by hand
 * (shadow, two rim layers, main sheet, text, arrow).
 */
public class StartRibbonView extends View {

    private static final String TEXT = "START";
    private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path pointerPath = new Path();

    private final int contentW, contentH;
    private final ObjectAnimator floatAnimator;
    private final int padH, padV, pointerH, radius, twoDp, fourDp, sixDp;

    public StartRibbonView(Context ctx) {
        super(ctx);
        // A software layer, so the shadow (setShadowLayer) is drawn.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        padH = Ui.dp(ctx, 18);
        padV = Ui.dp(ctx, 9);
        pointerH = Ui.dp(ctx, 10);
        radius = Ui.dp(ctx, 13);
        twoDp = Ui.dp(ctx, 2);
        fourDp = Ui.dp(ctx, 4);
        sixDp = Ui.dp(ctx, 6);

        basePaint.setShadowLayer(Ui.dp(ctx, 6), 0, Ui.dp(ctx, 3),
                0x244C1D95);

        textPaint.setColor(0xFF4C1D95);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                ctx.getResources().getDisplayMetrics()));
        Typeface f = Ui.fredokaBold(ctx);
        textPaint.setTypeface(f != null ? f : Typeface.DEFAULT_BOLD);
        textPaint.setLetterSpacing(0.11f);
        textPaint.setTextAlign(Paint.Align.CENTER);

        pointerPaint.setColor(0xFFFFFFFF);

        Rect tb = new Rect();
        textPaint.getTextBounds(TEXT, 0, TEXT.length(), tb);
        // Letter spacing of 0.11em is not in measureText here, so one extra em × 0.11 is added. At
        // a 28px text size that adds about 3px, plus padH on each side.
        contentW = Math.round(textPaint.measureText(TEXT)
                + textPaint.getTextSize() * 0.11f
                + padH * 2);
        // The height uses the tight glyph bounds of "START", not the font metrics. The pointer
        // height is added separately in onMeasure.
        contentH = Math.round(tb.height() + padV * 2);

        // A vertical float: 7dp up and down, 850 ms, back and forth forever.
        floatAnimator = ObjectAnimator
                .ofFloat(this, "translationY", 0f, -Ui.dp(ctx, 7));
        floatAnimator.setDuration(850);
        floatAnimator.setRepeatMode(android.animation.ValueAnimator.REVERSE);
        floatAnimator.setRepeatCount(android.animation.ValueAnimator.INFINITE);
        floatAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        floatAnimator.start();
    }

    // The endless float runs only while the ribbon is on screen, so a closed path lets it go.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!floatAnimator.isStarted()) floatAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        floatAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        // Both specs are ignored, so the view always reports its fixed content size plus room for
        // the arrow below.
        setMeasuredDimension(contentW, contentH + pointerH);
    }

    @Override
    protected void onDraw(Canvas c) {
        float w = contentW, h = contentH;

        // The lowest, darker layer (the 3D rim showing below)
        basePaint.setColor(0xFFD9D2EC);
        c.drawRoundRect(new RectF(0, 0, w, h), radius, radius, basePaint);
        // The light middle layer, a little lower
        basePaint.setColor(0xFFE7E2F5);
        c.drawRoundRect(new RectF(0, 0, w, h - fourDp), radius, radius, basePaint);
        // The main white sheet
        basePaint.setColor(0xFFFFFFFF);
        // The main sheet is inset 2dp on the sides and top and 6dp at the bottom, so the two
        // darker layers show as a rim. Its radius shrinks by 2dp so the corners stay concentric.
        c.drawRoundRect(new RectF(twoDp, twoDp, w - twoDp, h - sixDp), radius - twoDp, radius - twoDp, basePaint);

        // The text, centred vertically on the main sheet
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // This centres the text between twoDp and h - sixDp, the main sheet's vertical span.
        // Ascent is negative, so subtracting the average of ascent and descent moves the baseline
        // to the visual middle.
        float baseline = ((h - sixDp) + twoDp) / 2f - (fm.ascent + fm.descent) / 2f;
        c.drawText(TEXT, w / 2f, baseline, textPaint);

        // A white downward arrow below the frame
        float pw = Ui.dp(getContext(), 18);
        // The arrow starts 1px inside the card bottom so no seam shows between the card and the
        // arrow. Its tip reaches the pointerH strip reserved in onMeasure.
        float arrowTop = h - 1f;
        pointerPath.reset();
        pointerPath.moveTo(w / 2f - pw / 2f, arrowTop);
        pointerPath.lineTo(w / 2f + pw / 2f, arrowTop);
        pointerPath.lineTo(w / 2f, arrowTop + pointerH);
        pointerPath.close();
        c.drawPath(pointerPath, pointerPaint);
    }
}
