package com.lornebex.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lornebex.stubs.FamilyServer;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support for the online parts: the family server stand-in (stubs/) started on 127.0.0.1 with
 * the app pointed at it through the lornebex.server setting, PATCH allowed on the host's
 * HttpURLConnection, waits for the app's callbacks, and switching the stored session between two
 * accounts on one device.
 */
final class Online {

    private Online() {}

    static Context app() { return RuntimeEnvironment.getApplication(); }

    /** The host JDK's HttpURLConnection refuses PATCH (Android's sends it): its TRACE slot becomes PATCH. */
    static void allowPatch() throws Exception {
        Field f = HttpURLConnection.class.getDeclaredField("methods");
        f.setAccessible(true);
        String[] methods = (String[]) f.get(null);
        for (int i = 0; i < methods.length; i++) if ("TRACE".equals(methods[i])) methods[i] = "PATCH";
    }

    static FamilyServer start() throws Exception {
        allowPatch();
        FamilyServer s = new FamilyServer();
        s.start(0);
        System.setProperty("lornebex.server", "http://127.0.0.1:" + s.port());
        return s;
    }

    /** Lets the calls in flight come back (a bounded wait). */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) { idle(); Thread.sleep(20); }
    }

    /** Settles first: a callback lost with the test would leave the app's in-flight flags set. */
    static void stop(FamilyServer s) throws InterruptedException {
        settle();
        s.stop();
        System.clearProperty("lornebex.server");
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until done holds (10 s at most). */
    static void await(BooleanSupplier done) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.nanoTime() < end);
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** What an async call's callback got: its result or its PbClient.Fail. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static Object call(Consumer<PbClient.Cb> c) {
        Object[] got = {null};
        boolean[] done = {false};
        c.accept(new PbClient.Cb() {
            @Override public void onOk(Object r) { got[0] = r; done[0] = true; }
            @Override public void onFail(PbClient.Fail f) { got[0] = f; done[0] = true; }
        });
        await(() -> done[0]);
        return got[0];
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    static <T> T ok(Consumer<PbClient.Cb> c) {
        Object r = call(c);
        if (r instanceof PbClient.Fail) throw new AssertionError(((PbClient.Fail) r).message);
        return (T) r;
    }

    @SuppressWarnings("rawtypes")
    static int failKind(Consumer<PbClient.Cb> c) {
        Object r = call(c);
        assertTrue("expected a failure, got " + r, r instanceof PbClient.Fail);
        return ((PbClient.Fail) r).kind;
    }

    /** {k1: v1, k2: v2, ...} */
    static JSONObject json(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            return o;
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    private static SharedPreferences prefs() { return app().getSharedPreferences("lornebex_online", Context.MODE_PRIVATE); }

    /** The stored session (account and room), to switch back to with use(). */
    static Map<String, ?> session() { return new HashMap<>(prefs().getAll()); }

    static void use(Map<String, ?> s) {
        SharedPreferences.Editor e = prefs().edit().clear();
        for (Map.Entry<String, ?> kv : s.entrySet()) {
            if (kv.getValue() instanceof Long) e.putLong(kv.getKey(), (Long) kv.getValue());
            else e.putString(kv.getKey(), String.valueOf(kv.getValue()));
        }
        e.commit();
    }

    /** A new account, signed in through PbClient; returns its session. */
    static Map<String, ?> account(String email, String name) {
        use(new HashMap<String, Object>());
        ok(cb -> PbClient.register(app(), email, "secret123", name, "star", cb));
        ok(cb -> PbClient.login(app(), email, "secret123", cb));
        return session();
    }

    /** Ana creates the Moonfolk family and Ben joins it by its invite code, both on the Family tab. */
    static Map<String, ?>[] family() {
        account("ana@moon.io", "Ana");
        Activity room = Robolectric.buildActivity(FamilyRoomActivity.class).setup().get();
        type(room, "Family name", "Moonfolk");
        tap(room, "Create a family");
        await(() -> !PbClient.statsId(app()).isEmpty());   // in the room, with a standings row
        Map<String, ?> ana = session();
        account("ben@moon.io", "Ben");
        room = Robolectric.buildActivity(FamilyRoomActivity.class).setup().get();
        type(room, "Invite code", (String) ana.get("invite_code"));
        tap(room, "Join with the code");
        await(() -> !PbClient.statsId(app()).isEmpty());
        @SuppressWarnings("unchecked") Map<String, ?>[] both = new Map[]{ana, session()};
        return both;
    }

    static View find(Activity a, String text) {
        View v = ShellTest.find(a.getWindow().getDecorView(), text);
        assertNotNull("no view " + text, v);
        return v;
    }

    static void tap(Activity a, String text) { find(a, text).performClick(); }

    static void type(Activity a, String hint, String text) {
        EditText e = edit(a.getWindow().getDecorView(), hint);
        assertNotNull("no field " + hint, e);
        e.setText(text);
    }

    private static EditText edit(View v, String hint) {
        if (v instanceof EditText && hint.contentEquals(((EditText) v).getHint())) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = edit(((ViewGroup) v).getChildAt(i), hint);
                if (e != null) return e;
            }
        return null;
    }

    static boolean shows(Activity a, String text) { return ShellTest.find(a.getWindow().getDecorView(), text) != null; }
}
