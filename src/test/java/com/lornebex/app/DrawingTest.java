/*
 * Robolectric tests for DrawingActivity and its stores: drawing on this phone alone, syncing
 * strokes through a nearby room, and keeping pages in an album through DrawingSync. The nearby
 * test starts a NearbyHost, connects a NearbyClient to it over loopback and hands that client to
 * NearbyRoom before the drawing screen opens. The helpers find the canvas, feed it synthetic touch
 * strokes, read the current page's ops, and turn DrawingSync callbacks into a one-slot wait. All
 * polling uses NearbyTest.waitFor, because stores and sync answer asynchronously.
 */
package com.lornebex.app;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.lornebex.app.NearbyTest.click;
import static com.lornebex.app.NearbyTest.json;
import static com.lornebex.app.NearbyTest.texts;
import static com.lornebex.app.NearbyTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The drawing on this phone alone, and across a nearby room. */
@RunWith(RobolectricTestRunner.class)
public class DrawingTest {

    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the nearby test; it stays null in the others, hence the null check in close().
     */
    NearbyHost host;

    @After public void close() {
        // Runs after every test, failed ones too, so no room or host is left running into the next
        // test.
        NearbyRoom.stop();
        if (host != null) host.stop();
    }

    /**
     * Depth-first search that returns the first DrawingCanvasView found, or null.
     */
    static DrawingCanvasView canvas(View v) {
        if (v instanceof DrawingCanvasView) return (DrawingCanvasView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                DrawingCanvasView c = canvas(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        return null;
    }

    /** A finger stroke across the canvas, in fractions of its size. */
    static void swipe(DrawingActivity a, float x0, float y0, float x1, float y1) {
        // Lays out the decor view first so the canvas has a real size before the fractions are
        // scaled by it.
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        DrawingCanvasView c = canvas(root);
        float w = c.getWidth(), h = c.getHeight();
        // Every event shares down time t, and each event time is t plus 16ms per step.
        long t = SystemClock.uptimeMillis();
        // Eleven events: DOWN at step 0, MOVE at steps 1 to 9, UP at step 10. Step i sits at
        // fraction i/10 along the line, so swipe(0.2, 0.2, 0.6, 0.6) on a 1000px-wide canvas puts
        // step 5 at x 400.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float f = i / 10f;
            // A slow stroke: the canvas hands its start over as a piece before the finger lifts.
            if (i == 5) try { Thread.sleep(320); } catch (InterruptedException ignored) {}
            c.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, action,
                    (x0 + (x1 - x0) * f) * w, (y0 + (y1 - y0) * f) * h, 0));
        }
    }

    static JSONArray current(Context app) throws Exception {
        return LocalDrawingStore.fetchCurrent(app).getJSONArray("ops");
    }

    @Test
    public void drawUndoSaveGalleryAndNewPageOnThisPhoneAlone() throws Exception {
        DrawingActivity d = Robolectric.buildActivity(DrawingActivity.class).setup().get();
        // The page number is read before drawing so later steps can compare against it.
        int page = LocalDrawingStore.fetchCurrent(app).getInt("drawing_no");
        waitFor(() -> texts(d).contains("Page " + page));
        DrawingCanvasView c = canvas(d.getWindow().getDecorView());
        // Counts the ops already on the page, so the checks hold even when the store starts with
        // ops.
        int before = current(app).length();

        swipe(d, 0.2f, 0.2f, 0.6f, 0.6f);
        assertEquals(1, c.visibleStrokes());
        // Ops reach the store asynchronously, so the new length is polled for.
        waitFor(() -> { try { return current(app).length() == before + 1; } catch (Exception e) { return false; } });
        JSONObject stroke = current(app).getJSONObject(before);
        assertEquals("stroke", stroke.getString("op"));
        assertEquals(10, stroke.getJSONObject("data").getJSONArray("pts").length());   // one op, every point

        // Undo appends its own "undo" op that points at the stroke's id instead of removing the
        // stroke op, so the page grows to before + 2.
        click(d, "Undo");
        assertEquals(0, c.visibleStrokes());
        waitFor(() -> { try { return current(app).length() == before + 2; } catch (Exception e) { return false; } });
        JSONObject undo = current(app).getJSONObject(before + 1);
        assertEquals("undo", undo.getString("op"));
        assertEquals(stroke.getString("stroke_id"), undo.getJSONObject("data").getString("target"));

        swipe(d, 0.1f, 0.8f, 0.9f, 0.8f);
        click(d, "Save");
        waitFor(() -> "Saved to the gallery.".equals(ShadowToast.getTextOfLatestToast()));
        // The page number of gallery entry 0 is the one the Gallery screen is then expected to
        // list.
        int saved = LocalDrawingStore.gallery(app).getJSONObject(0).getInt("drawing_no");
        click(d, "Gallery");
        waitFor(() -> texts(d).contains("Page " + saved));

        click(d, "New page");
        waitFor(() -> c.visibleStrokes() == 0);
        int fresh = LocalDrawingStore.fetchCurrent(app).getInt("drawing_no");
        // A new page must get a higher drawing_no than the page the test started on.
        assertTrue(fresh > page);
        waitFor(() -> texts(d).contains("Page " + fresh));
    }

    @Test
    public void strokesCrossANearbyRoomBothWays() throws Exception {
        // HostLog records host events; started is filled once the host is listening and carries
        // its port.
        NearbyTest.HostLog log = new NearbyTest.HostLog();
        host = new NearbyHost(app);
        host.setListener(log);
        host.start("eslen 55", "Bo's room", "Bo", "fox", "aa11bb22");
        waitFor(() -> log.started != null);
        NearbyClient me = new NearbyClient(app);
        // Connects over NearbyTest.LOOP to the port the host reported, passing the same first
        // argument the host was started with.
        me.connectManual(NearbyTest.LOOP, log.started.getInt("port"), "eslen 55", "Ana", "star", "3f2a9c1b");
        // Hands the client to NearbyRoom so the DrawingActivity opened below uses this room.
        NearbyRoom.adoptGuest(me, "eslen 55");
        // Waits for the first room state before opening the drawing screen.
        waitFor(() -> me.lastRoomState() != null);
        DrawingActivity d = Robolectric.buildActivity(DrawingActivity.class).setup().get();
        DrawingCanvasView c = canvas(d.getWindow().getDecorView());

        // Bo, the host, starts page 7 and draws on it.
        host.broadcastCustom(json("{\"v\":1,\"t\":\"draw_fresh\",\"drawing_no\":7}"));
        // The op's page is 7, matching the draw_fresh sent just before.
        host.broadcastCustom(json("{\"v\":1,\"t\":\"draw_op\",\"page\":7,\"op\":{\"op\":\"stroke\",\"stroke_id\":\"h-1\","
                + "\"user_id\":\"nb:host:aa11bb22\",\"data\":{\"c\":\"#7C3AED\",\"w\":0.022,\"pts\":[[0.1,0.1],[0.5,0.5]]}}}"));
        waitFor(() -> c.hasStroke("h-1") && texts(d).contains("Page 7"));

        // Ana's stroke reaches Bo, and its echo gives it Bo's number.
        swipe(d, 0.3f, 0.3f, 0.7f, 0.4f);
        // A one-element array, so the lambda below can store what it finds.
        JSONObject[] got = new JSONObject[1];
        waitFor(() -> {
            // Keeps the last draw_op the host received.
            for (JSONObject m : log.custom) if ("draw_op".equals(m.optString("t"))) got[0] = m;
            return got[0] != null;
        });
        // The sender id is "nb:" followed by the client's last connect argument.
        assertEquals("nb:3f2a9c1b", got[0].getString("from"));
        String id = got[0].getJSONObject("op").getString("stroke_id");
        long[] seen = {-1};
        // Each poll starts a fresh fetchOpsAfter from 0, whose callback may land on a later poll.
        // Polling ends once a local op with the host's stroke_id reports an id above 0.
        waitFor(() -> {
            DrawingSync.fetchOpsAfter(app, 0, new PbClient.Cb<JSONObject>() {
                @Override public void onOk(JSONObject r) {
                    JSONArray ops = r.optJSONArray("ops");
                    for (int i = 0; i < ops.length(); i++)
                        if (id.equals(ops.optJSONObject(i).optString("stroke_id"))) seen[0] = ops.optJSONObject(i).optLong("id");
                }
                @Override public void onFail(PbClient.Fail f) {}
            });
            return seen[0] > 0;
        });
        assertEquals(got[0].getInt("seq"), seen[0]);
        // Two strokes: the host's h-1 and this phone's swipe.
        assertEquals(2, c.visibleStrokes());

        // While the drawing holds the room listener, a duel hello still reaches the duel store.
        NearbyDuelStore.designatePeer();
        // Checked right after designatePeer, so the hello below is what makes the peer known.
        assertFalse(NearbyDuelStore.peerStateKnown());
        host.broadcastCustom(json("{\"v\":1,\"t\":\"draw_duel\",\"kind\":\"hello\",\"name\":\"Bo\",\"ready\":true,\"deckCount\":40}"));
        waitFor(NearbyDuelStore::peerReady);
        assertEquals("Bo", NearbyDuelStore.peerName());
    }

    /** A callback that keeps its result (or the failure) in slot 0. */
    static <T> PbClient.Cb<T> into(Object[] slot) {
        return new PbClient.Cb<T>() {
            @Override public void onOk(T r) { slot[0] = r; }
            @Override public void onFail(PbClient.Fail f) { slot[0] = f; }
        };
    }

    /**
     * Waits for a value, returns it and empties the slot, so the same slot can serve the next
     * call.
     */
    static Object await(Object[] slot) {
        waitFor(() -> slot[0] != null);
        Object r = slot[0];
        slot[0] = null;
        return r;
    }

    @Test
    public void theAlbumKeepsRenamesAndRemovesAPageOnThisPhoneAlone() throws Exception {
        Object[] slot = new Object[1];
        JSONArray ops = new JSONArray().put(new JSONObject().put("op", "stroke").put("stroke_id", "s1")
                .put("data", new JSONObject().put("c", "#7C3AED").put("pts", new JSONArray("[[0.1,0.1],[0.5,0.5]]"))));
        DrawingSync.keepInAlbum(app, "Moon", ops, new JSONArray().put("Me"), "2026-12-16 10:00:00.000Z", into(slot));
        // The album entry's id is taken from keepInAlbum's result and used for the rename and
        // removal.
        long id = ((JSONObject) await(slot)).getLong("id");
        DrawingSync.renameAlbumEntry(app, id, "Big moon", into(slot));
        assertTrue(((JSONObject) await(slot)).getBoolean("renamed"));
        DrawingSync.fetchAlbum(app, into(slot));
        JSONArray album = (JSONArray) await(slot);
        assertEquals(1, album.length());
        assertEquals("Big moon", album.getJSONObject(0).getString("name"));
        // The stored entry keeps its single stroke op.
        assertEquals(1, album.getJSONObject(0).getJSONArray("ops").length());
        DrawingSync.removeFromAlbum(app, id, into(slot));
        assertTrue(((JSONObject) await(slot)).getBoolean("deleted"));
        DrawingSync.fetchAlbum(app, into(slot));
        // After removal the album is empty.
        assertEquals(0, ((JSONArray) await(slot)).length());
    }
}
