/*
 * Animates a one-shot confetti fall as a transparent overlay. burst() seeds 90 coloured pieces
 * above the top edge and posts the tick runnable. Tick moves, recycles and fades the pieces about
 * every 33 ms and requests a redraw, and onDraw paints each piece as a rotated rectangle. The
 * running flag ties these together: it blocks a second burst while one is running, and onDraw
 * paints nothing once tick has cleared it after 2800 ms and hidden the view.
 */
package com.lornebex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Short-lived confetti burst painted over the finish screen. Drop this
 * over a view, call burst() once, it hides itself after ~2.8 seconds.
 */
public class ConfettiView extends View {

    private static class Piece {
        float x, y, vx, vy, size, rot, rotV;
        int color;
        float alpha;
    }

    private static final int[] COLORS = {
            0xFFF5C96B, 0xFF7C3AED, 0xFF5B21B6, 0xFFEDE9FE, 0xFFDDD6FE, 0xFFFFFFFF
    };

    private final List<Piece> pieces = new ArrayList<>();
    private final Paint paint = new Paint();
    private final Handler handler = new Handler();
    private final Random rnd = new Random();
    private long startMs;
    private boolean running = false;
    private static final long DURATION_MS = 2800;

    public ConfettiView(Context c) {
        super(c);
        paint.setStyle(Paint.Style.FILL);
    }

    public void burst() {
        if (running) return;
        running = true;
        startMs = System.currentTimeMillis();
        pieces.clear();
        int w = Math.max(getWidth(), 1);
        // Pieces start at a random x across the width and up to 200 above the top edge, so they
        // enter at staggered times. vy (4 to 11) and vx (-2 to 2) are per-tick steps, and size
        // runs from 8 to 22.
        for (int i = 0; i < 90; i++) {
            Piece p = new Piece();
            p.x = rnd.nextFloat() * w;
            p.y = -rnd.nextFloat() * 200f;
            p.vy = 4f + rnd.nextFloat() * 7f;
            p.vx = (rnd.nextFloat() - 0.5f) * 4f;
            p.size = 8f + rnd.nextFloat() * 14f;
            p.rot = rnd.nextFloat() * 360f;
            p.rotV = (rnd.nextFloat() - 0.5f) * 20f;
            p.color = COLORS[rnd.nextInt(COLORS.length)];
            p.alpha = 1f;
            pieces.add(p);
        }
        handler.post(tick);
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long elapsed = System.currentTimeMillis() - startMs;
            if (elapsed > DURATION_MS) {
                running = false;
                setVisibility(GONE);
                return;
            }
            float h = getHeight();
            for (Piece p : pieces) {
                p.x += p.vx;
                p.y += p.vy;
                p.rot += p.rotV;
                // A piece that falls past the bottom re-enters just above the top, so the view
                // stays full of confetti until the fade ends.
                if (p.y > h) {
                    // recycle the piece at the top at a random x
                    p.y = -20;
                    p.x = rnd.nextFloat() * Math.max(getWidth(), 1);
                }
                // fade out linearly over the whole burst
                p.alpha = Math.max(0f, 1f - elapsed / (float) DURATION_MS);
            }
            invalidate();
            // Each frame reschedules itself until the elapsed check above stops the loop; at 1400
            // ms, pieces are drawn at half alpha.
            handler.postDelayed(this, 33); // ~30 fps
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!running) return;
        for (Piece p : pieces) {
            paint.setColor(p.color);
            // setAlpha must come after setColor, because setColor would otherwise reset the alpha
            // to the colour's opaque 0xFF; an alpha of 0.5 becomes 127 here.
            paint.setAlpha((int) (p.alpha * 255));
            canvas.save();
            canvas.translate(p.x, p.y);
            canvas.rotate(p.rot);
            // The rectangle is size wide and size/2 tall and centred on the translated origin, so
            // the rotation spins it in place.
            canvas.drawRect(-p.size / 2, -p.size / 4, p.size / 2, p.size / 4, paint);
            canvas.restore();
        }
    }
}
