/*
 * Draws a ring of five flickering flame glyphs, a soft glow and an optional number badge, as a
 * custom-painted FrameLayout. The constructor builds the drawables and paints once, and onDraw
 * reuses them with the shared Rect and RectF fields instead of making new ones each frame.
 * setStreak stores the badge value and repaints. A looping animator is created on attach, feeds
 * phase into onDraw on every update and is cancelled on detach. Every drawn size is a fraction of
 * the view width.
 */
package com.lornebex.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

public final class FlameRing extends FrameLayout {
    private static final int FLAMES = 5;
    private static final long FLICKER_MS = 1200L;

    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint chipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint chipEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint chipTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect flameBounds = new Rect();
    private final RectF oval = new RectF();
    private final RectF chipRect = new RectF();
    private final Drawable flameGold;
    private final Drawable flameDeep;
    private final int fallbackPx;

    private ValueAnimator animator;
    private int streak;
    /**
     * Animator progress from 0 to 1, looping every FLICKER_MS; onDraw turns it into each flame's
     * sine flicker.
     */
    private float phase;

    public FlameRing(Context context) {
        super(context);
        // ViewGroups skip onDraw by default, so without this the ring would never be painted.
        setWillNotDraw(false);
        fallbackPx = Ui.dp(context, 62);
        flameGold = Glyphs.drawable(context, Glyphs.FLAME, Ui.dp(context, 20), 0xFFF5C96B);
        flameDeep = Glyphs.drawable(context, Glyphs.FLAME, Ui.dp(context, 20), 0xFFC99A2E);
        glowPaint.setStyle(Paint.Style.STROKE);
        glowPaint.setColor(0xFFF5C96B);
        haloPaint.setStyle(Paint.Style.STROKE);
        haloPaint.setColor(0xFFF5C96B);
        chipPaint.setStyle(Paint.Style.FILL);
        chipPaint.setColor(0xFFF5C96B);
        chipEdgePaint.setStyle(Paint.Style.STROKE);
        chipEdgePaint.setColor(0xFFC99A2E);
        chipTextPaint.setColor(0xFF8A6A1F);
        chipTextPaint.setTextAlign(Paint.Align.CENTER);
        chipTextPaint.setTypeface(Ui.fredokaBold(context));
    }

    public void setStreak(int value) {
        // Negative values clamp to 0, which hides the badge in onDraw.
        streak = Math.max(0, value);
        invalidate();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(widthMeasureSpec) : fallbackPx;
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : fallbackPx;
        setMeasuredDimension(width, height);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The null check stops a second attach from stacking animators, and detach nulls the field
        // so the next attach builds a fresh one.
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(FLICKER_MS);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(animation -> {
                phase = (float) animation.getAnimatedValue();
                invalidate();
            });
            // Seeding the play time from uptime modulo the period puts rings attached at different
            // moments on roughly the same flicker phase.
            animator.setCurrentPlayTime(SystemClock.uptimeMillis() % FLICKER_MS);
            animator.start();
        }
    }

    @Override protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        if (width <= 0f || height <= 0f) return;
        float cx = width / 2f;
        float cy = height / 2f;
        // Radius comes from width alone: at width 200 it is 93.6, with a 26px halo stroke and a
        // 10px glow stroke centred on it.
        float ringRadius = width * 0.468f;

        // Two stacked strokes fake a soft glow around the ring.
        haloPaint.setStrokeWidth(width * 0.13f);
        haloPaint.setAlpha(36);
        oval.set(cx - ringRadius, cy - ringRadius, cx + ringRadius, cy + ringRadius);
        canvas.drawOval(oval, haloPaint);
        glowPaint.setStrokeWidth(width * 0.05f);
        glowPaint.setAlpha(130);
        canvas.drawOval(oval, glowPaint);

        // Flames sit on the upper arc (-162..-18deg); each one flickers on its own beat.
        for (int i = 0; i < FLAMES; i++) {
            double angle = Math.toRadians(-162 + 36 * i);
            float centerX = cx + (float) Math.cos(angle) * ringRadius;
            float centerY = cy + (float) Math.sin(angle) * ringRadius;
            // Emphasis shrinks by 0.16 per step away from the middle flame: index 2 gets 1.0,
            // indexes 1 and 3 get 0.84, and indexes 0 and 4 get 0.68.
            float siblingEmphasis = 1f - 0.16f * Math.abs(i - 2f);
            // Each flame's sine is offset 1.15 radians from its neighbour's, so the sizes swing
            // between 0.87 and 1.13 out of step.
            float flicker = 1f + 0.13f * (float) Math.sin(phase * 2d * Math.PI + i * 1.15d);
            // At width 200 the middle flame at rest gets halfSide 27, a 54px square centred on its
            // rim point.
            int halfSide = Math.round(width * 0.27f * siblingEmphasis * flicker / 2f);
            flameBounds.set(Math.round(centerX) - halfSide, Math.round(centerY) - halfSide,
                    Math.round(centerX) + halfSide, Math.round(centerY) + halfSide);
            // Even indexes use flameGold and odd ones flameDeep.
            Drawable flame = (i % 2 == 0) ? flameGold : flameDeep;
            flame.setBounds(flameBounds);
            flame.setAlpha(235);
            flame.draw(canvas);
        }

        // The badge is centred on the lowest point of the ring, cy + ringRadius.
        if (streak > 0) drawChip(canvas, String.valueOf(streak), cx, cy + ringRadius, width);
    }

    private void drawChip(Canvas canvas, String text, float cx, float ringBottom, float width) {
        float chipH = width * 0.24f;
        chipTextPaint.setTextSize(chipH * 0.66f);
        // Width is the text plus 0.9 chip heights of padding, but never below 1.15 heights, so a
        // single digit still gets a pill shape; at width 200, chipH is 48 and the floor is 55.2.
        float chipW = Math.max(chipTextPaint.measureText(text) + chipH * 0.9f, chipH * 1.15f);
        // Nudge the chip up so it straddles the rim like a badge.
        float top = ringBottom - chipH * 0.52f;
        chipRect.set(cx - chipW / 2f, top, cx + chipW / 2f, top + chipH);
        canvas.drawRoundRect(chipRect, chipH / 2f, chipH / 2f, chipPaint);
        // The edge stroke never drops below 1px on small views.
        chipEdgePaint.setStrokeWidth(Math.max(1f, width * 0.016f));
        canvas.drawRoundRect(chipRect, chipH / 2f, chipH / 2f, chipEdgePaint);
        Paint.FontMetrics metrics = chipTextPaint.getFontMetrics();
        // Ascent is negative, so this centres the glyph box vertically: an ascent of -30 and a
        // descent of 8 put the baseline 11 below centerY.
        float baseline = chipRect.centerY() - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(text, cx, baseline, chipTextPaint);
    }
}
