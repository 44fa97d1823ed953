package com.lornebex.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DrawingCanvasView extends View {
    /** Pen widths, as a fraction of the canvas width. */
    public static final float WIDTH_SMALL = 0.010f;
    public static final float WIDTH_MEDIUM = 0.022f;
    public static final float WIDTH_BIG = 0.045f;
    public static final int PAPER = 0xFFFFFFFF;

    public interface Listener {
        void onStrokeFinished(int token, float[][] pts, int color, float width);
        /** Called with a mid-draw segment (every 300ms or once 150 unflushed points pile up).
            Carries the same stroke token as onStrokeFinished; every segment after the first
            repeats the last point already sent so the pieces join. Default no-op. */
        default void onStrokeSegment(int token, float[][] pts, int color, float width) {}
    }

    private final List<DrawingSync.Op> ops = new ArrayList<>();
    private final Set<String> undone = new HashSet<>();
    /** Every stroke id applied since the last setOps. */
    private final Set<String> knownStrokeIds = new HashSet<>();
    /** Stroke ops by id, used to stitch continuation segments onto an existing stroke. */
    private final Map<String, DrawingSync.Op> strokeById = new HashMap<>();
    /** Cached quad-bézier Path per stroke op, rebuilt when the op's points or the view size change.
        Cleared on setOps and onSizeChanged. */
    private final Map<DrawingSync.Op, CachedPath> pathCache =
            new IdentityHashMap<>();
    private boolean interactive = false;

    private int penColor = 0xFF7C3AED;
    private float penWidth = WIDTH_MEDIUM;
    private Listener listener;

    /* scratch state while drawing */
    private final List<float[]> current = new ArrayList<>();
    private boolean stroking = false;
    private int strokeTokenSeq = 0;
    private int curToken = 0;
    /* pen color and width captured when the current stroke started */
    private int segColor = 0;
    private float segWidth = 0.0f;

    /* mid-draw segment streaming: flush points from flushedUpto-1 (0 on the first flush) to the end
       every 300ms or once 150 unflushed points pile up. Reset on every new stroke. */
    private int flushedUpto = 0;
    private long lastFlushMs = 0;
    private static final long SEGMENT_MS = 300;
    private static final int SEGMENT_POINTS = 150;

    /* paints */
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paperPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tagBg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tagCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tagText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tagInitial = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String tagName = null;
    private int tagColor = 0;
    private float tagX, tagY;
    private long tagUntilMs = 0;

    /* live-stroke fast path: committed segments of the stroke in progress are painted ONCE into
       liveBitmap instead of being re-stroked every frame; each frame just blits liveBitmap plus the
       last segment. liveBitmap is re-created only when the view size changes. */
    private Bitmap liveBitmap;
    private Canvas liveCanvas;
    /**
     * liveDone starts at 1 because point 0 is only the start anchor and index 1 is the first
     * control point.
     */
    private int liveDone = 1;   // index of the next current-stroke point to paint into liveCanvas
    private boolean liveBitmapFailed = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable clearTag = () -> { tagName = null; invalidate(); };
    private static final int APPLIED_NO = 0, APPLIED_NEW = 1, APPLIED_GREW = 2;

    public DrawingCanvasView(Context c) {
        super(c);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        paperPaint.setStyle(Paint.Style.FILL);
        paperPaint.setColor(PAPER);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0xFFE7E2F5);
        tagBg.setStyle(Paint.Style.FILL);
        tagBg.setColor(0xFFFFFFFF);
        tagCircle.setStyle(Paint.Style.FILL);
        tagText.setColor(0xFF232033);
        tagText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        tagInitial.setColor(0xFFFFFFFF);
        tagInitial.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        tagInitial.setTextAlign(Paint.Align.CENTER);
        tagText.setTextAlign(Paint.Align.LEFT);
    }

    /* ============ Drawing data ============ */

    public void setOps(List<DrawingSync.Op> list) {
        // Everything keyed by earlier ops is dropped, so hasStroke is false for ids that are not
        // in the new list.
        ops.clear(); undone.clear(); knownStrokeIds.clear(); strokeById.clear();
        pathCache.clear();
        if (list != null) for (DrawingSync.Op op : list) applyOp(op);
        invalidate();
    }

    /** Adds new ops and returns the ops that were really new. */
    public List<DrawingSync.Op> addOps(List<DrawingSync.Op> list) {
        List<DrawingSync.Op> added = new ArrayList<>();
        boolean grew = false;
        if (list != null) for (DrawingSync.Op op : list) {
            if (op == null) continue;
            int r = applyOp(op);
            if (r == APPLIED_NEW) added.add(op);
            else if (r == APPLIED_GREW) grew = true;
        }
        // A segment that only extended an existing stroke changes pixels without adding a new
        // op, so trigger a redraw for that too.
        if (!added.isEmpty() || grew) invalidate();
        return added;
    }

    private int applyOp(DrawingSync.Op op) {
        if ("stroke".equals(op.kind)) {
            // A stroke id that is already known is never added to ops again. It either grows the
            // existing op (APPLIED_GREW) or is dropped (APPLIED_NO).
            if (op.strokeId != null && strokeById.containsKey(op.strokeId)) {
                DrawingSync.Op existing = strokeById.get(op.strokeId);
                if (isContinuation(existing, op)) {
                    // Assign a NEW pts array rather than mutating in place; the path cache compares
                    // the array by identity, so the swap also invalidates the cached path.
                    float[][] merged = new float[existing.pts.length + op.pts.length - 1][];
                    System.arraycopy(existing.pts, 0, merged, 0, existing.pts.length);
                    System.arraycopy(op.pts, 1, merged, existing.pts.length, op.pts.length - 1);
                    existing.pts = merged;   // existing op is already in ops → no need to re-add
                    return APPLIED_GREW;
                }
                return APPLIED_NO;
            }
            // A stroke without a strokeId always counts as new and can never be grown by a later
            // continuation.
            ops.add(op);
            if (op.strokeId != null) { knownStrokeIds.add(op.strokeId); strokeById.put(op.strokeId, op); }
            return APPLIED_NEW;
        } else {
            // Non-stroke ops are never deduplicated, so the same op applied twice lands in ops
            // twice.
            ops.add(op);
            // The undo op stays in ops. Its target is recorded in undone, so onDraw and
            // visibleStrokes skip that stroke.
            if ("undo".equals(op.kind) && !op.target.isEmpty()) undone.add(op.target);
            return APPLIED_NEW;
        }
    }

    private static boolean samePoint(float[] a, float[] b) {
        if (a == null || b == null || a.length < 2 || b.length < 2) return false;
        return a[0] == b[0] && a[1] == b[1];
    }

    private static boolean isContinuation(DrawingSync.Op existing, DrawingSync.Op next) {
        if (existing.pts == null || next.pts == null) return false;
        if (existing.pts.length < 1 || next.pts.length < 2) return false;
        // next must start at existing's last point; a resend of the same points is not a continuation.
        if (!samePoint(existing.pts[existing.pts.length - 1], next.pts[0])) return false;
        // With the check above, this only matches when the existing stroke starts and ends at the
        // same point. An op of the same length that shares both endpoints is treated as a resend,
        // and applyOp returns APPLIED_NO.
        if (next.pts.length == existing.pts.length && samePoint(existing.pts[0], next.pts[0]) && samePoint(existing.pts[existing.pts.length - 1], next.pts[next.pts.length - 1])) return false;
        return true;
    }

    /** A new local stroke: stored at once and redrawn (an instant preview, without waiting for it to come back). */
    public void addLocalStroke(DrawingSync.Op op) { applyOp(op); invalidate(); }

    /** A local preview of an undo. */
    public void applyLocalUndo(String strokeId) { undone.add(strokeId); invalidate(); }

    public int visibleStrokes() {
        int n = 0;
        for (DrawingSync.Op o : ops) if ("stroke".equals(o.kind) && !undone.contains(o.strokeId)) n++;
        return n;
    }

    /** True if a stroke with this id has been applied since the last setOps. */
    public boolean hasStroke(String strokeId) { return knownStrokeIds.contains(strokeId); }

    /** True if a stroke id has been silenced by an undo. */
    public boolean isUndone(String strokeId) { return undone.contains(strokeId); }

    /* ============ Edit mode input ============ */

    public void setInteractive(boolean v) { interactive = v; }
    public void setListener(Listener l) { listener = l; }

    /** Pen colour and width (WIDTH_SMALL/MEDIUM/BIG), set by the tools when they start. */
    public void setPen(int color, float width) { penColor = color; penWidth = width; }

    /* ============ Artist tags (white pill, coloured dot, border) ============ */

    public void showTag(String name, int color, float nx, float ny) {
        if (name == null || name.isEmpty()) return;
        tagName = name; tagColor = color; tagX = nx; tagY = ny;
        // The tag is hidden in onDraw once tagUntilMs passes. The clearTag callback fires 50 ms
        // later to clear it and force that redraw.
        tagUntilMs = System.currentTimeMillis() + 3600;
        // Removing the pending clear means a new showTag restarts the full display time.
        handler.removeCallbacks(clearTag);
        handler.postDelayed(clearTag, 3650);
        invalidate();
    }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        int wMode = MeasureSpec.getMode(wSpec);
        int hMode = MeasureSpec.getMode(hSpec);
        int w = wMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(wSpec) : Math.min(MeasureSpec.getSize(wSpec), Ui.dp(getContext(), 320));
        int h = hMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(hSpec) : Math.min(MeasureSpec.getSize(hSpec), Ui.dp(getContext(), 300));
        setMeasuredDimension(w, h);
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        // paper
        c.drawRect(0, 0, w, h, paperPaint);

        for (DrawingSync.Op o : ops) {
            if (!"stroke".equals(o.kind) || undone.contains(o.strokeId)) continue;
            drawOpStroke(c, o, w, h);
        }
        // The live stroke is drawn after all ops, so it appears on top of them.
        if (stroking && current.size() > 0) drawLiveStroke(c, w, h);

        if (tagName != null && System.currentTimeMillis() < tagUntilMs) drawTag(c);

        float sw = Math.max(1f, Ui.dp(getContext(), 1));
        borderPaint.setStrokeWidth(sw);
        // The border is inset by half its width so the whole stroke stays inside the view.
        c.drawRoundRect(new RectF(sw / 2f, sw / 2f, w - sw / 2f, h - sw / 2f),
                Ui.dp(getContext(), 14), Ui.dp(getContext(), 14), borderPaint);
    }

    /** Draws normalized points as a line (a single point as a filled dot); several points are smoothed
        by buildPath's quad-bézier: each inner point is a control point and each segment ends at the
        midpoint of two neighbours, so the curve follows the points. */
    private void drawStroke(Canvas c, float[][] pts, int color, float width) {
        if (pts == null || pts.length == 0) return;
        int w = getWidth(), h = getHeight();
        strokePaint.setColor(color);
        // The width is a fraction of view width with a floor of 1.5 px. For example, WIDTH_MEDIUM
        // on a 1000 px wide view is 22 px.
        strokePaint.setStrokeWidth(Math.max(1.5f, width * w));
        if (pts.length == 1) {
            strokePaint.setStyle(Paint.Style.FILL);
            // A single point is drawn as a filled dot whose diameter equals the stroke width.
            c.drawCircle(pts[0][0] * w, pts[0][1] * h, Math.max(1.5f, width * w) / 2f, strokePaint);
            strokePaint.setStyle(Paint.Style.STROKE);
            return;
        }
        c.drawPath(buildPath(pts, w, h), strokePaint);
    }

    /** Live draw path: paint each fresh segment into the off-screen bitmap ONCE, then per frame blit
        it + just the small last ghost segment, so the cost is O(#new points), not O(stroke length). */
    private void drawLiveStroke(Canvas c, int w, int h) {
        if (current.size() == 1) {
            drawStroke(c, new float[][]{ current.get(0) }, segColor, segWidth);
            return;
        }
        // If no bitmap could be made, the whole stroke is rebuilt and drawn every frame instead.
        if (!ensureLiveBitmap(w, h)) {
            drawStroke(c, current.toArray(new float[0][]), segColor, segWidth);
            return;
        }
        paintLiveSteps(w, h);
        c.drawBitmap(liveBitmap, 0, 0, null);
        // Ghost tail: straight line from the last committed midpoint to the final raw point (in screen px).
        float[] fin = current.get(current.size() - 1);
        Path seg = new Path();
        // liveDone of 1 means nothing has been stamped into the bitmap yet.
        if (liveDone <= 1) {
            // Nothing committed yet: anchor the ghost at the start point so it connects to the stroke start.
            float[] start = current.get(0);
            seg.moveTo(start[0] * w, start[1] * h);
        } else {
            float[] pprev = current.get(liveDone - 1), pmid = current.get(liveDone);
            // This is the same midpoint where paintLiveSteps ended its last curve, so the ghost
            // continues from there without a gap.
            seg.moveTo((pprev[0] * w + pmid[0] * w) / 2f, (pprev[1] * h + pmid[1] * h) / 2f);
        }
        seg.lineTo(fin[0] * w, fin[1] * h);
        strokePaint.setColor(segColor);
        strokePaint.setStrokeWidth(Math.max(1.5f, segWidth * w));
        strokePaint.setStyle(Paint.Style.STROKE);
        c.drawPath(seg, strokePaint);
    }

    /** Paint the not-yet-painted committed segments into liveCanvas with the same quad-bézier midpoint
        scheme as buildPath but anchored ONE behind the newest point (so the unstable tail stays in the
        cheap ghost). Each committed interior point is stamped exactly once. */
    private void paintLiveSteps(int w, int h) {
        int newEnd = current.size() - 1;          // stop before the final raw point (the ghost's job)
        // The last raw point is never stamped; it belongs to the ghost tail. For example, with 5
        // points and liveDone 1, indices 1..3 are stamped, the last curve ends at the midpoint of
        // points 3 and 4, and liveDone becomes 4.
        if (liveDone >= newEnd) return;
        strokePaint.setColor(segColor);
        strokePaint.setStrokeWidth(Math.max(1.5f, segWidth * w));
        strokePaint.setStyle(Paint.Style.STROKE);
        for (int i = liveDone; i < newEnd; i++) {
            float[] p = current.get(i - 1), ctrl = current.get(i), n = current.get(i + 1);
            float cx = ctrl[0] * w, cy = ctrl[1] * h;
            Path seg = new Path();
            // The first stamped curve starts at raw point 0, matching buildPath's moveTo, so the
            // live and committed renderings of a stroke line up.
            if (i == 1) seg.moveTo(p[0] * w, p[1] * h);
            else seg.moveTo((p[0] * w + cx) / 2f, (p[1] * h + cy) / 2f);
            seg.quadTo(cx, cy, (n[0] * w + cx) / 2f, (n[1] * h + cy) / 2f);
            liveCanvas.drawPath(seg, strokePaint);
        }
        liveDone = newEnd;
    }

    /** Lazily create/size the live-stroke bitmap to the view. */
    private boolean ensureLiveBitmap(int w, int h) {
        if (liveBitmapFailed) return false;
        if (liveBitmap != null && liveBitmap.getWidth() == w && liveBitmap.getHeight() == h) return true;
        releaseLiveBitmap();
        try {
            liveBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            liveCanvas = new Canvas(liveBitmap);
            liveDone = 1;
            return true;
        } catch (OutOfMemoryError | RuntimeException oom) {
            liveBitmap = null;
            liveCanvas = null;
            liveBitmapFailed = true;
            return false;
        }
    }

    private void releaseLiveBitmap() {
        if (liveBitmap != null) { liveBitmap.recycle(); liveBitmap = null; }
        liveCanvas = null; liveDone = 1;
    }

    /** Build the quad-bézier path for a point list (shared by drawStroke and drawOpStroke). */
    private static Path buildPath(float[][] pts, int w, int h) {
        Path p = new Path();
        p.moveTo(pts[0][0] * w, pts[0][1] * h);
        // Two points get a straight line. Longer lists use each interior point as a control point
        // and end each curve at a midpoint, and the final lineTo reaches the last raw point.
        if (pts.length == 2) {
            p.lineTo(pts[1][0] * w, pts[1][1] * h);
        } else {
            for (int i = 1; i < pts.length - 1; i++) {
                float cx = pts[i][0] * w, cy = pts[i][1] * h;
                float nx = pts[i + 1][0] * w, ny = pts[i + 1][1] * h;
                p.quadTo(cx, cy, (cx + nx) / 2f, (cy + ny) / 2f);
            }
            p.lineTo(pts[pts.length - 1][0] * w, pts[pts.length - 1][1] * h);
        }
        return p;
    }

    /** Draw a committed op, using a cached Path so we don't rebuild it for every visible stroke on
        every redraw. A cached entry is reused only for the same points array and view (w,h). */
    private void drawOpStroke(Canvas c, DrawingSync.Op o, int w, int h) {
        float[][] safe = sanePts(o.pts);
        if (safe == null || safe.length == 0) return;
        // A stripped array replaces o.pts so the check gets cheap next time. The stale cache entry
        // is removed.
        if (safe != o.pts) { o.pts = safe; pathCache.remove(o); }
        strokePaint.setColor(o.color);
        strokePaint.setStrokeWidth(Math.max(1.5f, o.width * w));
        if (safe.length == 1) {
            strokePaint.setStyle(Paint.Style.FILL);
            c.drawCircle(safe[0][0] * w, safe[0][1] * h, Math.max(1.5f, o.width * w) / 2f, strokePaint);
            strokePaint.setStyle(Paint.Style.STROKE);
            return;
        }
        CachedPath cached = pathCache.get(o);
        // The cache is keyed by op identity and checked against pts identity and size. Growing a
        // stroke swaps in a new pts array, so that stroke's path is rebuilt.
        if (cached == null || cached.pts != safe || cached.w != w || cached.h != h) {
            cached = new CachedPath(buildPath(safe, w, h), safe, w, h);
            pathCache.put(o, cached);
        }
        c.drawPath(cached.path, strokePaint);
    }

    /** Defensive guard: drop any corrupted [x,y] points (null/short). null = nothing left to draw;
        original array = all points valid. Prevents an ArrayIndexOutOfBounds in onDraw / the path cache. */
    private static float[][] sanePts(float[][] pts) {
        if (pts == null) return null;
        boolean ok = true;
        for (float[] p : pts) if (p == null || p.length < 2) { ok = false; break; }
        if (ok) return pts;
        List<float[]> kept = new ArrayList<>();
        for (float[] p : pts) if (p != null && p.length >= 2) kept.add(p);
        return kept.isEmpty() ? null : kept.toArray(new float[0][]);
    }

    /** Cached path, valid while the points array and the view dimensions are unchanged. */
    private static final class CachedPath {
        final Path path;
        final float[][] pts;
        final int w, h;
        CachedPath(Path p, float[][] pts, int w, int h) {
            this.path = p; this.pts = pts; this.w = w; this.h = h;
        }
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        pathCache.clear();
        // The live bitmap is sized to the view; drop it so ensureLiveBitmap re-creates at the new size.
        releaseLiveBitmap();
    }

    private void drawTag(Canvas c) {
        Context ctx = getContext();
        int w = getWidth(), h = getHeight();
        float r = Ui.dp(ctx, 11), pad = Ui.dp(ctx, 5), gap = Ui.dp(ctx, 5);
        tagInitial.setTextSize(Ui.dp(ctx, 11));
        tagText.setTextSize(Ui.dp(ctx, 12));
        // tagName is non-empty here because showTag rejects empty names.
        String initial = tagName.substring(0, 1).toUpperCase(Locale.US);
        float textW = tagText.measureText(tagName);
        float pillW = pad + r * 2 + gap + textW + Ui.dp(ctx, 9);
        float pillH = r * 2 + Ui.dp(ctx, 6);
        // The pill is centred on tagX and sits 10 dp above tagY, clamped to a 4 dp margin. If the
        // pill is wider than the view, the max wins and it starts at 4 dp.
        float left = Math.max(Ui.dp(ctx, 4), Math.min(tagX * w - pillW / 2f, w - pillW - Ui.dp(ctx, 4)));
        float top = Math.max(Ui.dp(ctx, 4), Math.min(tagY * h - pillH - Ui.dp(ctx, 10), h - pillH - Ui.dp(ctx, 4)));
        RectF pill = new RectF(left, top, left + pillW, top + pillH);
        tagBg.setColor(0x1A4C1D95); // soft shadow
        c.drawRoundRect(new RectF(left, top + Ui.dp(ctx, 2), left + pillW, top + pillH + Ui.dp(ctx, 2)),
                pillH / 2f, pillH / 2f, tagBg);
        tagBg.setColor(0xFFFFFFFF);
        c.drawRoundRect(pill, pillH / 2f, pillH / 2f, tagBg);
        borderPaint.setStrokeWidth(Math.max(1f, Ui.dp(ctx, 1)));
        c.drawRoundRect(pill, pillH / 2f, pillH / 2f, borderPaint);
        float cx = left + pad + r, cy = top + pillH / 2f;
        tagCircle.setColor(tagColor != 0 ? tagColor : 0xFF7C3AED);
        c.drawCircle(cx, cy, r, tagCircle);
        // Subtracting half of ascent plus descent centres the glyphs vertically on cy.
        c.drawText(initial, cx, cy - (tagInitial.ascent() + tagInitial.descent()) / 2f, tagInitial);
        c.drawText(tagName, cx + r + gap, cy - (tagText.ascent() + tagText.descent()) / 2f, tagText);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (!interactive) return super.onTouchEvent(e);
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Releasing the bitmap here means the new stroke starts on an empty bitmap, not on
                // the pixels of the previous stroke.
                stroking = true; current.clear(); releaseLiveBitmap();
                liveBitmapFailed = false;
                // The token is unique per gesture within this view and ties segments to their
                // final piece.
                curToken = ++strokeTokenSeq;
                flushedUpto = 0; lastFlushMs = System.currentTimeMillis();
                segColor = penColor; segWidth = penWidth;
                addPoint(e.getX() / w, e.getY() / h, true);
                // This stops a scrolling parent from taking over the gesture while a stroke is
                // being drawn.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!stroking) return false;
                int hist = e.getHistorySize();
                // A single MOVE can batch several samples; adding them all keeps fast strokes
                // smooth.
                for (int i = 0; i < hist; i++) addPoint(e.getHistoricalX(i) / w, e.getHistoricalY(i) / h, false);
                addPoint(e.getX() / w, e.getY() / h, false);
                maybeFlushSegment();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!stroking) return false;
                stroking = false;
                // After this, onDraw paints only ops, so the finished stroke shows only once an op
                // with its points is applied.
                releaseLiveBitmap();
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                // With no listener attached, the drawn points are discarded.
                if (!current.isEmpty() && listener != null) {
                    // repeat the last flushed point so the final piece joins the segments already sent
                    int from = (flushedUpto == 0) ? 0 : flushedUpto - 1;
                    int count = current.size() - from;
                    float[][] rest = new float[count][];
                    for (int i = from; i < current.size(); i++) rest[i - from] = current.get(i);
                    listener.onStrokeFinished(curToken, rest, segColor, segWidth);
                }
                current.clear(); flushedUpto = 0; invalidate();
                return true;
            default: return super.onTouchEvent(e);
        }
    }

    /** Flush the not-yet-sent tail if the flush window elapsed or enough points accumulated. */
    private void maybeFlushSegment() {
        if (listener == null) return;
        int unflushed = current.size() - flushedUpto;
        // Fewer than two unsent points are never flushed, so each segment after the first carries
        // the repeated joint point plus at least two new ones.
        if (unflushed < 2) return;
        long now = System.currentTimeMillis();
        // A flush happens once SEGMENT_MS has passed since the last one or SEGMENT_POINTS unsent
        // points have piled up, whichever comes first.
        if (now - lastFlushMs < SEGMENT_MS && unflushed < SEGMENT_POINTS) return;
        int from = (flushedUpto == 0) ? 0 : flushedUpto - 1;   // repeat the last sent point, except on the first flush
        float[][] seg = new float[current.size() - from][];
        for (int i = from; i < current.size(); i++) seg[i - from] = current.get(i);
        // flushedUpto is updated before the callback, so the next flush or the final piece starts
        // from these points.
        flushedUpto = current.size();
        lastFlushMs = now;
        listener.onStrokeSegment(curToken, seg, segColor, segWidth);
    }

    /** Normalized points (0..1): clamped, points too near the last one dropped, at most 4000 points, 4 decimals kept. */
    private void addPoint(float nx, float ny, boolean force) {
        float x = Math.max(0, Math.min(1, nx)), y = Math.max(0, Math.min(1, ny));
        // force skips both filters; only ACTION_DOWN passes it, and current is empty then.
        if (!force && !current.isEmpty()) {
            float[] last = current.get(current.size() - 1);
            float dx = x - last[0], dy = y - last[1];
            // The minimum step is 0.0015 in normalized units, compared squared to avoid a square
            // root. Because x and y are normalized separately, on a 1000 px wide view this is
            // about 1.5 px horizontally.
            if (dx * dx + dy * dy < 0.0015f * 0.0015f) return;
            // Past 4000 points, further moves are ignored for the rest of the stroke.
            if (current.size() >= 4000) return;
        }
        // Coordinates are rounded to 4 decimals, for example 0.123456 becomes 0.1235. The distance
        // check above compares against this rounded last point.
        current.add(new float[]{ Math.round(x * 10000f) / 10000f, Math.round(y * 10000f) / 10000f });
    }
}
