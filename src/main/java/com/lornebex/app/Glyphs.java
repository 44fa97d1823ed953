/*
 * Draws a fixed set of numbered line-art icons either as a View or as a Drawable, and both paths
 * end in the one static render method inside GlyphView. A caller picks a glyph by its int constant
 * and a colour. render takes the smaller of the target width and height, scales a 24-unit design
 * grid to it and centres that square in the rectangle. It then switches on the constant to issue
 * the path, arc, circle and line calls for that glyph. Views accept an optional accent colour
 * where zero means none, drawables always pass zero, and an int that matches no case draws
 * nothing.
 */
package com.lornebex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Glyphs — the app's flat vector glyph set.
 *
 * Each glyph is an anti-aliased path on a shared 24×24 grid, scaled to the smaller side
 * of its bounds and centred, drawn in the colour passed in.
 *
 * Flat, fat-stroke, line-art language; soft rounded joins.
 *
 * Index (g=...):   1 star · 2 flame · 3 speaker · 4 padlock · 5 chat-bubble ·
 * 6 people · 7 moon · 8 chevron-back · 9 close-X · 10 arrow-right · 11 check ·
 * 12 coin · 13 hunt · 14 book · 15 phrases · 16 translate · 17 turtle ·
 * 18 bouquet · 19 sprout · 20 scarf.
 */
public final class Glyphs {

    /**
     * Private so the class is never instantiated; every entry point is static.
     */
    private Glyphs() {}

    /**
     * Glyph ids used as the case labels in render; 1 through 20 each match one case, and any other
     * int reaches no case, so the view or drawable stays blank while still measuring to its
     * requested size.
     */
    public static final int STAR = 1, FLAME = 2, SPEAKER = 3, LOCK = 4, CHAT = 5,
            PEOPLE = 6, MOON = 7, CHEVRON_BACK = 8, CLOSE_X = 9, ARROW_RIGHT = 10,
            CHECK = 11, COIN = 12, HUNT = 13, BOOK = 14, PHRASES = 15, TRANSLATE = 16,
            TURTLE = 17, BOUQUET = 18, SPROUT = 19, SCARF = 20;

    /**
     * Single-colour view: forwards to filled with accent 0, which render reads as no accent, so
     * flame and star get no outline and the coin falls back to its built-in accent.
     */
    public static View of(Context c, int glyph, int sizeDp, int color) {
        return filled(c, glyph, sizeDp, color, 0);
    }

    /** The glyph as a Drawable (for buttons/icons), in a single colour. */
    public static Drawable drawable(Context c, int glyph, int size, int color) {
        // The context is not used here, and size goes straight into the intrinsic width and height
        // with no scaling in this class, so it is taken as pixels, unlike sizeDp in filled which
        // is first passed through Ui.dp.
        return new GlyphDrawable(glyph, size, color);
    }

    /** Two-tone variant: secondColor, when non-zero, draws the accent parts. */
    public static View filled(Context c, int glyph, int sizeDp, int color, int secondColor) {
        // The view asks for sizeDp square and draws at whatever width and height layout gives it,
        // scaled to the smaller side.
        return new GlyphView(c, glyph, color, secondColor, Ui.dp(c, sizeDp));
    }

    /**
     * A view that requests a square and paints one glyph over its whole laid-out area; all fields
     * are final, so changing the glyph or a colour means building a new view.
     */
    private static final class GlyphView extends View {
        /**
         * g is the glyph id, color the main colour, second the accent with zero meaning none, and
         * size the preferred edge length fed to onMeasure.
         */
        private final int g, color, second, size;

        GlyphView(Context c, int glyph, int color, int second, int size) {
            super(c);
            this.g = glyph;
            this.color = color;
            this.second = second;
            this.size = size;
        }

        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            // resolveSize keeps the preferred size when the parent leaves it open, caps it when
            // the spec is an upper bound, and takes the spec as is when exact; a preferred 72
            // under an at-most 48 width gives 48. Width and height resolve separately, so the view
            // can end up non-square, which render handles by centring.
            setMeasuredDimension(resolveSize(size, wSpec), resolveSize(size, hSpec));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The full view width and height are passed with padding not subtracted, so the glyph
            // centres on the whole view rectangle.
            render(canvas, g, getWidth(), getHeight(), color, second);
        }

        /**
         * Shared by the view and the drawable; draws in the canvas's current coordinates with the
         * rectangle's top-left at the origin. For w=100 and h=60, s is 60, k is 2.5 and the canvas
         * shifts by (20, 0), so grid point (12, 12) lands at (50, 30), the centre of the
         * rectangle.
         */
        static void render(Canvas canvas, int g, float w, float h, int color, int second) {
            float s = Math.min(w, h);
            // Returning before the save keeps save and restore balanced; a zero or negative side,
            // as before first layout, draws nothing.
            if (s <= 0) return;
            // k maps one grid unit to pixels; every coordinate, radius and stroke width below is
            // multiplied by it, so line weight grows with the icon.
            float k = s / 24f;
            // A fresh Paint and Path on every call means no style or geometry carries over between
            // glyphs or between the view and drawable callers, at the cost of allocating on each
            // draw.
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            Path path = new Path();
            // Saved so the centring translate is undone at the end and the caller's canvas comes
            // back unchanged.
            canvas.save();
            canvas.translate((w - s) / 2f, (h - s) / 2f);
            // Round caps and joins are set once for all cases; they only affect stroked shapes and
            // give the soft ends on open paths such as the check and chevron.
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);

            switch (g) {
                case FLAME: // flame blob, filled; outlined when a second colour is given
                    flamePath(path, k);
                    p.setStyle(Paint.Style.FILL);
                    p.setColor(color);
                    canvas.drawPath(path, p);
                    // Zero is the no-accent marker, so a fully transparent accent can't be asked
                    // for; the stroke is centred on the fill edge, so half of its 1.5-unit width
                    // spills outside the flame.
                    if (second != 0) {
                        p.setStyle(Paint.Style.STROKE);
                        p.setColor(second);
                        p.setStrokeWidth(1.5f * k);
                        canvas.drawPath(path, p);
                    }
                    break;
                case STAR: // five-point star, filled
                    starPath(path, k);
                    p.setStyle(Paint.Style.FILL);
                    p.setColor(color);
                    canvas.drawPath(path, p);
                    if (second != 0) { // two-tone outline
                        p.setStyle(Paint.Style.STROKE);
                        p.setColor(second);
                        // The outline is drawn after the fill so it sits on top of the edge, half
                        // inside and half outside the star.
                        p.setStrokeWidth(1.4f * k);
                        canvas.drawPath(path, p);
                    }
                    break;
                case SPEAKER: // cone + two waves
                    p.setColor(color);
                    p.setStyle(Paint.Style.FILL);
                    // The rectangle is the speaker's back; the path adds the cone from its right
                    // edge at x 7 out to x 12, widening from 4 to 11 units tall.
                    canvas.drawRect(4f * k, 10f * k, 7f * k, 14f * k, p);
                    path.reset();
                    path.moveTo(7f * k, 10f * k);
                    path.lineTo(12f * k, 6.5f * k);
                    path.lineTo(12f * k, 17.5f * k);
                    path.lineTo(7f * k, 14f * k);
                    path.close();
                    canvas.drawPath(path, p);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(1.9f * k);
                    // Arcs run from -55 to +55 degrees around the right-hand side, since Android
                    // angles start at three o'clock and grow clockwise; both ovals share the left
                    // edge 13.5, but the second is wider and taller, giving the outer wave.
                    canvas.drawArc(new RectF(13.5f * k, 9f * k, 18f * k, 15f * k), -55f, 110f, false, p);
                    canvas.drawArc(new RectF(13.5f * k, 6.5f * k, 21f * k, 17.5f * k), -55f, 110f, false, p);
                    break;
                case LOCK: // padlock
                    p.setStyle(Paint.Style.STROKE);
                    p.setColor(color);
                    p.setStrokeWidth(2.2f * k);
                    // Body as a stroked rounded rectangle; the shackle is the top half of an oval,
                    // starting at 180 degrees and sweeping 180 clockwise over the top.
                    canvas.drawRoundRect(new RectF(5f * k, 10f * k, 19f * k, 20f * k), 2f * k, 2f * k, p);
                    canvas.drawArc(new RectF(8f * k, 3.5f * k, 16f * k, 12.5f * k), 180f, 180f, false, p);
                    break;
                case CHAT: // speech bubble with tail
                    p.setStyle(Paint.Style.STROKE);
                    p.setColor(color);
                    p.setStrokeWidth(2.0f * k);
                    // Each arcTo with forceMoveTo false first adds a straight line from the
                    // current point to the arc's start, so the corners and edges form one outline,
                    // and close returns to the start point (6, 3.5).
                    path.reset();
                    path.moveTo(6f * k, 3.5f * k);
                    path.lineTo(18f * k, 3.5f * k);
                    path.arcTo(new RectF(15f * k, 3.5f * k, 21f * k, 9.5f * k), -90, 90, false);
                    path.lineTo(18f * k, 16.5f * k);
                    path.arcTo(new RectF(15f * k, 13.5f * k, 21f * k, 19.5f * k), 0, 90, false);
                    path.lineTo(9.5f * k, 16.5f * k);
                    // The drop to (4, 20.5) and the climb back up the left edge form the tail at
                    // the bottom-left.
                    path.lineTo(4f * k, 20.5f * k);
                    path.lineTo(4f * k, 6.5f * k);
                    path.arcTo(new RectF(3f * k, 3.5f * k, 9f * k, 9.5f * k), 180, 90, false);
                    path.close();
                    canvas.drawPath(path, p);
                    break;
                case PEOPLE: // two heads + shoulders
                    p.setStyle(Paint.Style.STROKE);
                    p.setColor(color);
                    p.setStrokeWidth(2.0f * k);
                    // Front figure is a head of radius 3.4 plus a shoulder curve from y 20 up to
                    // 15 and back down; the second, smaller figure gets only a single open curve
                    // for its shoulder, starting at x 15.5.
                    canvas.drawCircle(9f * k, 8f * k, 3.4f * k, p);
                    path.reset();
                    path.moveTo(3.5f * k, 20f * k);
                    path.cubicTo(4.1f * k, 16.6f * k, 6.3f * k, 15f * k, 9f * k, 15f * k);
                    path.cubicTo(11.7f * k, 15f * k, 13.9f * k, 16.6f * k, 14.5f * k, 20f * k);
                    canvas.drawPath(path, p);
                    canvas.drawCircle(17f * k, 9f * k, 2.7f * k, p);
                    path.reset();
                    path.moveTo(15.5f * k, 15.2f * k);
                    path.cubicTo(17.8f * k, 15.4f * k, 19.6f * k, 16.9f * k, 20.1f * k, 19.5f * k);
                    canvas.drawPath(path, p);
                    break;
                case MOON: // crescent
                    p.setStyle(Paint.Style.STROKE);
                    p.setColor(color);
                    p.setStrokeWidth(2.0f * k);
                    path.reset();
                    // addArc starts a new contour on the outer circle, centre (12, 12) radius 8.5,
                    // going from 125 degrees clockwise through 235 to end at 360, the rightmost
                    // point (20.5, 12). arcTo then runs counter-clockwise, because its sweep is
                    // negative, around a smaller circle centred up and to the right, and close
                    // joins the ends into the crescent.
                    path.addArc(new RectF(3.5f * k, 3.5f * k, 20.5f * k, 20.5f * k), 125f, 235f);
                    path.arcTo(new RectF(9.5f * k, 2 * k, 23.5f * k, 16 * k), 55f, -235f, false);
                    path.close();
                    canvas.drawPath(path, p);
                    break;
                case CHEVRON_BACK: // ‹ back carat
                    p.setStyle(Paint.Style.STROKE);
                    p.setColor(color);
                    p.setStrokeWidth(2.6f * k);
                    path.reset();
                    // Open three-point path, so no close; the round join softens the point at (8,
                    // 12).
                    path.moveTo(15f * k, 5f * k);
                    path.lineTo(8f * k, 12f * k);
                    path.lineTo(15f * k, 19f * k);
                    canvas.drawPath(path, p);
                    break;
                case CLOSE_X: // ✕
                    p.setStyle(Paint.Style.STROKE);
                    p.setColor(color);
                    p.setStrokeWidth(2.6f * k);
                    // Two diagonals across the 6 to 18 box, crossing at the grid centre (12, 12).
                    canvas.drawLine(6f * k, 6f * k, 18f * k, 18f * k, p);
                    canvas.drawLine(18f * k, 6f * k, 6f * k, 18f * k, p);
                    break;
                case ARROW_RIGHT: // →
                    p.setStyle(Paint.Style.STROKE);
                    p.setColor(color);
                    p.setStrokeWidth(2.6f * k);
                    path.reset();
                    // moveTo splits the path into two open subpaths, the shaft and the head, so
                    // one drawPath strokes both with no joining line.
                    path.moveTo(4f * k, 12f * k);
                    path.lineTo(19f * k, 12f * k);
                    path.moveTo(13f * k, 5f * k);
                    path.lineTo(20f * k, 12f * k);
                    path.lineTo(13f * k, 19f * k);
                    canvas.drawPath(path, p);
                    break;
                case CHECK: // ✓
                    p.setStyle(Paint.Style.STROKE);
                    p.setColor(color);
                    // Widest stroke in the set at 3.4 units, 6.8 px when k is 2.
                    p.setStrokeWidth(3.4f * k);
                    path.reset();
                    path.moveTo(4f * k, 12.5f * k);
                    path.lineTo(9f * k, 17.5f * k);
                    path.lineTo(20f * k, 6.5f * k);
                    canvas.drawPath(path, p);
                    break;
                case COIN: // coin with inner ring and a crescent mark in the accent colour
                    // second is the method's own parameter copy, so this fallback lasts only for
                    // this call; the drawable always lands here because it passes zero.
                    if (second == 0) second = 0xFFC99A2E;
                    p.setStyle(Paint.Style.FILL);
                    p.setColor(color);
                    // The ring's radius 8.8 plus half its 1.6 width reaches 9.6, so its outer edge
                    // meets the disc's edge exactly.
                    canvas.drawCircle(12f * k, 12f * k, 9.6f * k, p);
                    p.setStyle(Paint.Style.STROKE);
                    p.setColor(second);
                    p.setStrokeWidth(1.6f * k);
                    canvas.drawCircle(12f * k, 12f * k, 8.8f * k, p);
                    p.setStyle(Paint.Style.FILL);
                    p.setColor(second);
                    // Order matters: the accent disc is drawn, then partly covered by a
                    // main-colour disc offset up and to the right, leaving an accent crescent
                    // showing on the lower left.
                    canvas.drawCircle(13.6f * k, 12f * k, 5.1f * k, p);
                    p.setColor(color);
                    canvas.drawCircle(15.6f * k, 10.6f * k, 4.3f * k, p);
                    break;
                case HUNT: // house outline: roof, walls, door
                    p.setStyle(Paint.Style.STROKE);
                    p.setColor(color);
                    p.setStrokeWidth(2.2f * k);
                    path.reset();
                    // Three separate open strokes: the roof peaking at (12, 4), then walls
                    // starting at y 9.8 just under the roof line so the thick strokes overlap,
                    // then the door.
                    path.moveTo(3.5f * k, 11.5f * k);
                    path.lineTo(12f * k, 4f * k);
                    path.lineTo(20.5f * k, 11.5f * k);
                    canvas.drawPath(path, p);
                    path.reset();
                    path.moveTo(6f * k, 9.8f * k);
                    path.lineTo(6f * k, 20f * k);
                    path.lineTo(18f * k, 20f * k);
                    path.lineTo(18f * k, 9.8f * k);
                    canvas.drawPath(path, p);
                    path.reset();
                    // The door sits on the wall baseline y 20 and is left open at the bottom.
                    path.moveTo(10.2f * k, 20f * k);
                    path.lineTo(10.2f * k, 14.8f * k);
                    path.lineTo(13.8f * k, 14.8f * k);
                    path.lineTo(13.8f * k, 20f * k);
                    canvas.drawPath(path, p);
                    break;
                case PHRASES: // two overlapping bubbles, the front one with a tail
                    p.setStyle(Paint.Style.STROKE);
                    p.setColor(color);
                    p.setStrokeWidth(2.0f * k);
                    // Back bubble first, front bubble second; both are outlines only, so the back
                    // bubble's lines stay visible where the two overlap.
                    canvas.drawRoundRect(new RectF(10f * k, 3f * k, 21.5f * k, 12.5f * k), 3f * k, 3f * k, p);
                    canvas.drawRoundRect(new RectF(3f * k, 8.5f * k, 15.5f * k, 18f * k), 3f * k, 3f * k, p);
                    path.reset();
                    // The tail is an open V hanging from the front bubble's bottom edge near y 18.
                    path.moveTo(8.8f * k, 17.6f * k);
                    path.lineTo(5.4f * k, 21.2f * k);
                    path.lineTo(6.8f * k, 17.6f * k);
                    canvas.drawPath(path, p);
                    break;
                case TRANSLATE: // letter A + a pair of opposing arrows
                    p.setStyle(Paint.Style.STROKE);
                    p.setColor(color);
                    p.setStrokeWidth(2.1f * k);
                    path.reset();
                    // Letter A: two legs meeting at (7.6, 5), then the crossbar at y 14.2 as its
                    // own stroke.
                    path.moveTo(3.2f * k, 19.5f * k);
                    path.lineTo(7.6f * k, 5f * k);
                    path.lineTo(12f * k, 19.5f * k);
                    canvas.drawPath(path, p);
                    path.reset();
                    path.moveTo(5f * k, 14.2f * k);
                    path.lineTo(10.2f * k, 14.2f * k);
                    canvas.drawPath(path, p);
                    path.reset();
                    // One path holds four subpaths: an upper shaft pointing right with its head at
                    // x 20.6, and a lower shaft pointing left with its head at x 13.9.
                    path.moveTo(14.2f * k, 9f * k);
                    path.lineTo(20.3f * k, 9f * k);
                    path.moveTo(17.9f * k, 6.4f * k);
                    path.lineTo(20.6f * k, 9f * k);
                    path.lineTo(17.9f * k, 11.6f * k);
                    path.moveTo(20.3f * k, 15.5f * k);
                    path.lineTo(14.2f * k, 15.5f * k);
                    path.moveTo(16.6f * k, 12.9f * k);
                    path.lineTo(13.9f * k, 15.5f * k);
                    path.lineTo(16.6f * k, 18.1f * k);
                    canvas.drawPath(path, p);
                    break;
                case BOOK: // book (cover + page edge)
                    p.setStyle(Paint.Style.STROKE);
                    p.setColor(color);
                    p.setStrokeWidth(1.8f * k);
                    path.reset();
                    // Cover outline with a rounded left spine made by cubics at the top and bottom
                    // corners; the second path adds a page edge 0.6 units below the cover's
                    // bottom.
                    path.moveTo(6.8f * k, 3.2f * k);
                    path.lineTo(19f * k, 3.2f * k);
                    path.lineTo(19f * k, 18f * k);
                    path.lineTo(6.8f * k, 18f * k);
                    path.cubicTo(5.7f * k, 18f * k, 5f * k, 17.3f * k, 5f * k, 16.2f * k);
                    path.lineTo(5f * k, 5.2f * k);
                    path.cubicTo(5f * k, 4f * k, 5.8f * k, 3.2f * k, 6.8f * k, 3.2f * k);
                    canvas.drawPath(path, p);
                    path.reset();
                    path.moveTo(5f * k, 16.2f * k);
                    path.cubicTo(5f * k, 17.6f * k, 5.7f * k, 18.6f * k, 6.8f * k, 18.6f * k);
                    path.lineTo(19f * k, 18.6f * k);
                    canvas.drawPath(path, p);
                    break;
                case TURTLE: // turtle: shell, head, legs, tail
                    p.setStyle(Paint.Style.STROKE);
                    p.setColor(color);
                    p.setStrokeWidth(2.0f * k);
                    path.reset();
                    // Shell dome made of two cubics meeting at the top (10, 5.4), closed by a
                    // straight underside back to the start.
                    path.moveTo(2.8f * k, 15.5f * k);
                    path.cubicTo(2.8f * k, 8.4f * k, 6.4f * k, 5.4f * k, 10f * k, 5.4f * k);
                    path.cubicTo(13.6f * k, 5.4f * k, 17.2f * k, 8.4f * k, 17.2f * k, 15.5f * k);
                    path.lineTo(2.8f * k, 15.5f * k); // underside
                    canvas.drawPath(path, p);
                    path.reset();
                    path.moveTo(5.2f * k, 14.6f * k); // inner shell
                    path.cubicTo(5.6f * k, 9.8f * k, 7.6f * k, 7.6f * k, 10f * k, 7.6f * k);
                    path.cubicTo(12.4f * k, 7.6f * k, 14.4f * k, 9.8f * k, 14.8f * k, 14.6f * k);
                    canvas.drawPath(path, p);
                    canvas.drawCircle(19.6f * k, 12.6f * k, 2.3f * k, p); // head
                    path.reset();
                    path.moveTo(6.4f * k, 15.5f * k); // two legs
                    path.lineTo(6.4f * k, 19.3f * k);
                    path.lineTo(8.2f * k, 19.3f * k);
                    path.moveTo(13.6f * k, 15.5f * k);
                    path.lineTo(13.6f * k, 19.3f * k);
                    path.lineTo(15.4f * k, 19.3f * k);
                    path.moveTo(2.8f * k, 14.6f * k); // tail
                    path.lineTo(1.3f * k, 16.6f * k);
                    canvas.drawPath(path, p);
                    p.setStyle(Paint.Style.FILL); // eye
                    // The eye is filled in the main colour, set up and right of the centre of the
                    // head circle of radius 2.3.
                    canvas.drawCircle(20.3f * k, 11.9f * k, 0.75f * k, p);
                    break;
                case BOUQUET: // bouquet: three blooms on stems in a vase
                    p.setStyle(Paint.Style.STROKE);
                    p.setColor(color);
                    p.setStrokeWidth(2.0f * k);
                    // Blooms are circles whose bottoms, centre y plus radius, come to 9.4, 8.6 and
                    // 9.4, the same points the stems start from.
                    canvas.drawCircle(6.3f * k, 6.8f * k, 2.6f * k, p);
                    canvas.drawCircle(12f * k, 5.8f * k, 2.8f * k, p);
                    canvas.drawCircle(17.7f * k, 6.8f * k, 2.6f * k, p);
                    path.reset();
                    path.moveTo(6.3f * k, 9.4f * k);
                    path.lineTo(11.2f * k, 15.8f * k);
                    path.moveTo(12f * k, 8.6f * k);
                    path.lineTo(12f * k, 15.8f * k);
                    path.moveTo(17.7f * k, 9.4f * k);
                    path.lineTo(12.8f * k, 15.8f * k);
                    canvas.drawPath(path, p);
                    path.reset();
                    // The vase is a closed trapezoid, 4.8 units wide at the top where all three
                    // stems end at y 15.8, and 2.2 wide at the bottom.
                    path.moveTo(9.6f * k, 15.8f * k);
                    path.lineTo(14.4f * k, 15.8f * k);
                    path.lineTo(13.1f * k, 20.8f * k);
                    path.lineTo(10.9f * k, 20.8f * k);
                    path.close();
                    canvas.drawPath(path, p);
                    // Fill in the same colour for a dot at each bloom centre; drawn last so the
                    // dots sit on top of the outlines.
                    p.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(6.3f * k, 6.8f * k, 0.8f * k, p);
                    canvas.drawCircle(12f * k, 5.8f * k, 0.85f * k, p);
                    canvas.drawCircle(17.7f * k, 6.8f * k, 0.8f * k, p);
                    break;
                case SPROUT: // sprout: stem, two leaves, ground line
                    p.setStyle(Paint.Style.STROKE);
                    p.setColor(color);
                    p.setStrokeWidth(2.0f * k);
                    path.reset();
                    // The stem rises from y 21 to 10.5, above the points where both leaves attach.
                    path.moveTo(12f * k, 21f * k);
                    path.cubicTo(11.6f * k, 17f * k, 11.8f * k, 13.5f * k, 12f * k, 10.5f * k);
                    canvas.drawPath(path, p);
                    path.reset();
                    // Each leaf is a closed outline of two cubics attached to the stem, the left
                    // leaf at y 12.6 and the right leaf higher at 10.2.
                    path.moveTo(12f * k, 12.6f * k);
                    path.cubicTo(9f * k, 12.8f * k, 6f * k, 11f * k, 4.8f * k, 7.4f * k);
                    path.cubicTo(8.6f * k, 6.8f * k, 11.2f * k, 8.8f * k, 12f * k, 10.8f * k);
                    path.close();
                    canvas.drawPath(path, p);
                    path.reset();
                    path.moveTo(12f * k, 10.2f * k);
                    path.cubicTo(14.6f * k, 10.4f * k, 17f * k, 8.8f * k, 17.8f * k, 5.6f * k);
                    path.cubicTo(14.6f * k, 5.2f * k, 12.6f * k, 6.8f * k, 12f * k, 8.6f * k);
                    path.close();
                    canvas.drawPath(path, p);
                    path.reset();
                    // Ground line at y 21.2, centred under the stem and running from x 7.5 to
                    // 16.5.
                    path.moveTo(7.5f * k, 21.2f * k);
                    path.lineTo(16.5f * k, 21.2f * k);
                    canvas.drawPath(path, p);
                    break;
                case SCARF: // scarf: wavy band, hanging tail, fringe
                    p.setStyle(Paint.Style.STROKE);
                    p.setColor(color);
                    p.setStrokeWidth(2.0f * k);
                    path.reset();
                    path.moveTo(3.5f * k, 6.4f * k); // band
                    path.cubicTo(6.5f * k, 4.6f * k, 9.5f * k, 8.2f * k, 12.5f * k, 6.4f * k);
                    path.cubicTo(15.5f * k, 4.6f * k, 18f * k, 8f * k, 20.8f * k, 6.2f * k);
                    // The top edge waves across, the straight right end drops 3.4 units, the
                    // bottom edge mirrors back to x 3.5, and close shuts the left end.
                    path.lineTo(20.8f * k, 9.6f * k);
                    path.cubicTo(18f * k, 11.4f * k, 15.5f * k, 8f * k, 12.5f * k, 9.8f * k);
                    path.cubicTo(9.5f * k, 11.6f * k, 6.5f * k, 8f * k, 3.5f * k, 9.8f * k);
                    path.close();
                    canvas.drawPath(path, p);
                    path.reset();
                    path.moveTo(14.8f * k, 9.8f * k); // flowing tail
                    path.cubicTo(14.3f * k, 12.8f * k, 15.3f * k, 14.6f * k, 14.9f * k, 17.4f * k);
                    // The tail hangs from the band's lower edge at y 9.8 and ends in a flat bottom
                    // at y 17.4, where the fringe starts.
                    path.lineTo(18.3f * k, 17.4f * k);
                    path.cubicTo(18f * k, 14.4f * k, 17.6f * k, 12.4f * k, 17.9f * k, 9.8f * k);
                    canvas.drawPath(path, p);
                    path.reset();
                    path.moveTo(15.7f * k, 17.4f * k); // fringe
                    path.lineTo(15.7f * k, 19.6f * k);
                    path.moveTo(17.5f * k, 17.4f * k);
                    path.lineTo(17.5f * k, 19.6f * k);
                    canvas.drawPath(path, p);
                    break;
            }
            // Runs for every glyph id, including ids that matched no case, to undo the save above.
            canvas.restore();
        }

        private static void starPath(Path path, float k) { // ten points on the 24-grid, outer and inner alternating
            float[][] pts = {{12f, 2.5f}, {14.9f, 8.5f}, {21.5f, 9.4f}, {16.7f, 14f}, {17.9f, 20.5f},
                    {12f, 17.4f}, {6.1f, 20.5f}, {7.3f, 14f}, {2.5f, 9.4f}, {9.1f, 8.5f}};
            path.reset();
            // Points are scaled by k as they are used; with k = 2 the top point (12, 2.5) becomes
            // (24, 5), and close joins the last inner point back to it.
            path.moveTo(pts[0][0] * k, pts[0][1] * k);
            for (int i = 1; i < pts.length; i++) path.lineTo(pts[i][0] * k, pts[i][1] * k);
            path.close();
        }

        private static void flamePath(Path path, float k) { // 24-grid flame blob
            path.reset();
            // Starts and ends at the bottom centre (12, 22); the cubics trace the right side, a
            // small inner notch near (14, 10.3), the tip at (11, 2), and then back down the left
            // side.
            path.moveTo(12f * k, 22f * k);
            path.cubicTo(16.4f * k, 22f * k, 19.5f * k, 19f * k, 19.5f * k, 14.8f * k);
            path.cubicTo(19.5f * k, 11.8f * k, 17.6f * k, 9.7f * k, 16.1f * k, 7.9f * k);
            path.cubicTo(15.7f * k, 8.9f * k, 15f * k, 9.8f * k, 14f * k, 10.3f * k);
            path.cubicTo(14.3f * k, 8f * k, 13.9f * k, 4.6f * k, 11f * k, 2f * k);
            path.cubicTo(11.3f * k, 5.2f * k, 10.1f * k, 7f * k, 8.7f * k, 8.6f * k);
            path.cubicTo(7.2f * k, 10.3f * k, 4.5f * k, 12 * k, 4.5f * k, 14.8f * k);
            path.cubicTo(4.5f * k, 19f * k, 7.6f * k, 22f * k, 12f * k, 22f * k);
            path.close();
        }
    }

    /** The same glyph as a Drawable for buttons and icon slots (no View needed). */
    private static final class GlyphDrawable extends Drawable {
        /**
         * No accent field: the drawable always renders with accent zero, so flame and star are
         * never outlined and the coin uses its fallback accent.
         */
        private final int g, color, size;

        GlyphDrawable(int g, int size, int color) { this.g = g; this.size = size; this.color = color; }

        @Override public void draw(Canvas canvas) {
            // Bounds can sit anywhere on the canvas, so the canvas is shifted to their top-left
            // corner, and render then centres the glyph within the bounds' width and height.
            Rect b = getBounds();
            // Empty bounds, as before a host sets them, return before the save.
            if (b.width() <= 0 || b.height() <= 0) return;
            canvas.save();
            canvas.translate(b.left, b.top);
            GlyphView.render(canvas, g, b.width(), b.height(), color, 0);
            canvas.restore();
        }

        /**
         * Hosts that size a drawable from its intrinsic size get a square with size as each side.
         */
        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
        /**
         * Alpha and colour filter calls are not stored, so the glyph keeps the colour given at
         * construction.
         */
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(ColorFilter f) {}
        /**
         * Reported as translucent, since the glyph covers only part of its bounds and the rest
         * stays see-through.
         */
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }

}
