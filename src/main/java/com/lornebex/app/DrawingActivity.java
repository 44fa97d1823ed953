package com.lornebex.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The shared drawing: one canvas run through DrawingSync, so it draws on this phone alone,
 * in the family room or in a nearby room. Other people's strokes arrive by polling.
 */
public class DrawingActivity extends Activity {

    private static final int INK = 0xFF232033, MUTED = 0xFF6B6580;
    private static final long POLL_MS = 1500;

    private DrawingCanvasView canvas;
    private TextView pageTv;
    private LinearLayout gallery;
    private int drawingNo = -1;
    private long lastOpId;
    private boolean nearby;
    /** My strokes on this page, newest last, for undo. */
    private final List<String> mine = new ArrayList<>();
    /** The points of the stroke in progress, joined from the canvas's pieces. */
    private final List<float[]> pending = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable poll = new Runnable() {
        @Override public void run() { refresh(); handler.postDelayed(this, POLL_MS); }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.WHITE);
        int pad = Ui.dp(this, 12);
        page.setPadding(pad, pad, pad, pad);

        LinearLayout top = Ui.row(this);
        top.addView(Ui.iconButton(this, "<", v -> finish()));
        top.addView(Ui.heading(this, "Draw together", 22, INK), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        pageTv = Ui.tv(this, "", 14, MUTED, true);
        top.addView(pageTv);
        page.addView(top);

        canvas = new DrawingCanvasView(this);
        canvas.setInteractive(true);
        canvas.setPen(DrawingSync.PALETTE[0], DrawingCanvasView.WIDTH_MEDIUM);
        canvas.setListener(new DrawingCanvasView.Listener() {
            @Override public void onStrokeSegment(int token, float[][] pts, int color, float width) {
                join(pts);
            }
            @Override public void onStrokeFinished(int token, float[][] pts, int color, float width) {
                join(pts);
                stroke(color, width);
            }
        });
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        clp.topMargin = pad;
        page.addView(canvas, clp);

        LinearLayout colors = Ui.row(this);
        for (int i = 0; i < 8; i++) {
            final int c = DrawingSync.PALETTE[i];
            View dot = new View(this);
            GradientDrawable g = new GradientDrawable();
            g.setShape(GradientDrawable.OVAL);
            g.setColor(c);
            g.setStroke(Ui.dp(this, 1), 0xFFE7E2F5);
            dot.setBackground(g);
            dot.setOnClickListener(v -> canvas.setPen(c, DrawingCanvasView.WIDTH_MEDIUM));
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(Ui.dp(this, 30), Ui.dp(this, 30));
            dlp.rightMargin = Ui.dp(this, 8);
            colors.addView(dot, dlp);
        }
        page.addView(colors, margin(pad));

        LinearLayout tools = Ui.row(this);
        tools.addView(tool("Undo", v -> undo()));
        tools.addView(tool("New page", v -> DrawingSync.freshCanvas(this, cb(r -> open()))));
        tools.addView(tool("Save", v -> DrawingSync.saveDrawing(this, cb(r ->
                toast(r.optBoolean("saved", true) ? "Saved to the gallery." : "Draw something first.")))));
        tools.addView(tool("Gallery", v -> showGallery()));
        page.addView(tools, margin(pad));

        HorizontalScrollView strip = new HorizontalScrollView(this);
        gallery = Ui.row(this);
        strip.addView(gallery);
        page.addView(strip, margin(pad));
        setContentView(page);
    }

    @Override protected void onResume() {
        super.onResume();
        nearby = NearbyRoom.isActive();
        open();
        handler.postDelayed(poll, POLL_MS);
    }

    @Override protected void onPause() {
        handler.removeCallbacks(poll);
        super.onPause();
    }

    /** Loads the current page. */
    private void open() {
        DrawingSync.fetchCurrent(this, cb(r -> {
            drawingNo = r.optInt("drawing_no", 1);
            List<DrawingSync.Op> ops = ops(r);
            canvas.setOps(ops);
            lastOpId = maxId(ops, 0);
            for (int i = mine.size() - 1; i >= 0; i--) if (!canvas.hasStroke(mine.get(i))) mine.remove(i);
            pageTv.setText("Page " + drawingNo);
        }));
    }

    /** Adds the ops others drew since the last look; a new page number reloads the page. */
    private void refresh() {
        if (nearby && !NearbyRoom.isActive()) {
            toast("The nearby room has ended.");
            finish();
            return;
        }
        if (drawingNo < 0) return;
        DrawingSync.fetchOpsAfter(this, lastOpId, cb(r -> {
            if (r.optInt("drawing_no", drawingNo) != drawingNo) { open(); return; }
            List<DrawingSync.Op> ops = ops(r);
            lastOpId = maxId(ops, lastOpId);
            canvas.addOps(ops);
        }));
    }

    private void join(float[][] pts) {
        // Every piece after the first repeats the last point already sent.
        for (int i = pending.isEmpty() ? 0 : 1; i < pts.length; i++) pending.add(pts[i]);
    }

    private void stroke(int color, float width) {
        try {
            JSONArray pts = new JSONArray();
            for (float[] p : pending) pts.put(new JSONArray().put((double) p[0]).put((double) p[1]));
            pending.clear();
            JSONObject data = new JSONObject();
            data.put("c", DrawingSync.colorHex(color));
            data.put("w", (double) width);
            data.put("pts", pts);
            String id = UUID.randomUUID().toString();
            JSONObject op = new JSONObject();
            op.put("op", "stroke");
            op.put("stroke_id", id);
            op.put("data", new JSONObject(data.toString()));
            canvas.addLocalStroke(DrawingSync.Op.fromJson(op));
            mine.add(id);
            DrawingSync.postOp(this, "stroke", id, data, cb(r -> {}));
        } catch (Exception ignored) {}
    }

    private void undo() {
        for (int i = mine.size() - 1; i >= 0; i--) {
            String target = mine.get(i);
            if (canvas.isUndone(target)) continue;
            canvas.applyLocalUndo(target);
            try {
                JSONObject data = new JSONObject().put("target", target);
                DrawingSync.postOp(this, "undo", UUID.randomUUID().toString(), data, cb(r -> {}));
            } catch (Exception ignored) {}
            return;
        }
    }

    /** The saved pages, newest first, each as a small canvas. */
    private void showGallery() {
        DrawingSync.fetchGallery(this, new PbClient.Cb<JSONArray>() {
            @Override public void onOk(JSONArray pages) {
                gallery.removeAllViews();
                if (pages.length() == 0) gallery.addView(Ui.tv(DrawingActivity.this,
                        nearby ? "The gallery waits in your family room." : "No saved pages yet.", 14, MUTED, false));
                for (int i = 0; i < pages.length(); i++) {
                    int no = pages.optJSONObject(i).optInt("drawing_no");
                    LinearLayout item = new LinearLayout(DrawingActivity.this);
                    item.setOrientation(LinearLayout.VERTICAL);
                    DrawingCanvasView thumb = new DrawingCanvasView(DrawingActivity.this);
                    item.addView(thumb, new LinearLayout.LayoutParams(Ui.dp(DrawingActivity.this, 96), Ui.dp(DrawingActivity.this, 96)));
                    item.addView(Ui.tv(DrawingActivity.this, "Page " + no, 12, MUTED, true));
                    LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    ilp.rightMargin = Ui.dp(DrawingActivity.this, 10);
                    gallery.addView(item, ilp);
                    DrawingSync.fetchDrawing(DrawingActivity.this, no, cb(r -> thumb.setOps(ops(r))));
                }
            }
            @Override public void onFail(PbClient.Fail f) { toast(f.message); }
        });
    }

    // ---------- helpers ----------

    private interface Done { void run(JSONObject r); }

    /** A callback that shows failures as a toast. */
    private PbClient.Cb<JSONObject> cb(Done done) {
        return new PbClient.Cb<JSONObject>() {
            @Override public void onOk(JSONObject r) { if (!isFinishing()) done.run(r == null ? new JSONObject() : r); }
            @Override public void onFail(PbClient.Fail f) { if (!isFinishing()) toast(f.message); }
        };
    }

    private static List<DrawingSync.Op> ops(JSONObject r) {
        List<DrawingSync.Op> out = new ArrayList<>();
        JSONArray a = r.optJSONArray("ops");
        for (int i = 0; a != null && i < a.length(); i++) {
            DrawingSync.Op op = DrawingSync.Op.fromJson(a.optJSONObject(i));
            if (op != null) out.add(op);
        }
        return out;
    }

    private static long maxId(List<DrawingSync.Op> ops, long from) {
        for (DrawingSync.Op o : ops) from = Math.max(from, o.id);
        return from;
    }

    private Button tool(String label, View.OnClickListener l) {
        Button b = Ui.ghostButton(this, label);
        b.setPadding(0, 0, 0, 0);
        b.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.rightMargin = Ui.dp(this, 4);
        b.setLayoutParams(lp);
        return b;
    }

    private static LinearLayout.LayoutParams margin(int top) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = top;
        return lp;
    }

    private void toast(String msg) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); }
}
