package com.lornebex.app;

import android.content.Context;

import com.lornebex.stubs.FamilyServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import static com.lornebex.app.Online.*;
import static org.junit.Assert.*;

/** The rules the online jobs rest on: what each answer of the server means to the app, and which rows a filter names. */
@RunWith(RobolectricTestRunner.class)
public class FamilyRulesTest {

    private FamilyServer server;

    @After public void down() throws Exception { stop(server); }

    private static Map<String, String> q(String filter) {
        Map<String, String> q = new HashMap<>();
        q.put("filter", filter);
        q.put("perPage", "100");
        return q;
    }

    @Test
    public void eachStatusBecomesItsFailKind() throws Exception {
        server = start();
        Map<String, ?> ana = account("ana@moon.io", "Ana");
        Context c = app();
        c.getSharedPreferences("lornebex_online", Context.MODE_PRIVATE).edit().putString("token", "stale").commit();
        ok(cb -> PbClient.register(c, "ben@moon.io", "secret123", "Ben", "star", cb));   // a stale bearer is ignored there
        assertEquals(PbClient.FAIL_AUTH, failKind(cb -> PbClient.listRecords(c, "families", q("id = 'x'"), cb)));
        assertEquals(PbClient.FAIL_AUTH, failKind(cb -> PbClient.refresh(c, cb)));
        assertFalse(PbClient.isSignedIn(c));   // 401 on refresh signs the phone out
        use(ana);
        assertEquals(PbClient.FAIL_BAD_INPUT, failKind(cb -> PbClient.register(c, "ben@moon.io", "secret123", "Ben", "star", cb)));
        assertEquals(PbClient.FAIL_BAD_INPUT, failKind(cb -> PbClient.updateRecord(c, "sessions", "nosuchsession00", new JSONObject(), cb)));
        assertEquals(PbClient.FAIL_DENIED, failKind(cb -> PbClient.createRecord(c, "messages", null, json("family", "notmyfamily0000"), cb)));
        // a server's own trouble (5xx), and a 2xx that is not a JSON object
        HttpServer odd = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        odd.createContext("/", ex -> {
            byte[] b = "[]".getBytes();
            ex.sendResponseHeaders(ex.getRequestURI().getPath().contains("/busy/") ? 503 : 200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        odd.start();
        System.setProperty("lornebex.server", "http://127.0.0.1:" + odd.getAddress().getPort());
        Object busy = call(cb -> PbClient.listRecords(c, "busy", q("id = 'x'"), cb));
        assertEquals(PbClient.FAIL_SERVER, ((PbClient.Fail) busy).kind);
        assertTrue(((PbClient.Fail) busy).isRetryable());
        assertEquals(PbClient.FAIL_NETWORK, failKind(cb -> PbClient.listRecords(c, "sessions", q("id = 'x'"), cb)));
        odd.stop(0);   // nobody answers any more
        assertEquals(PbClient.FAIL_NETWORK, failKind(cb -> PbClient.listRecords(c, "families", q("id = 'x'"), cb)));
    }

    @Test
    public void filtersNameExactlyTheirRows() throws Exception {
        server = start();
        Store.setActive(app(), Store.addProfile(app(), "Mia", "#7C3AED").getString("id"));
        Map<String, ?>[] both = family();   // each member has a stats row
        // the stats push finds this member's own row by family && user, instead of making a third
        PbClient.storeStatsId(app(), "");
        JSONObject pushed = ok(cb -> RoomSync.pushLatestNow(app(), cb));
        assertEquals(both[1].get("user_id"), pushed.getString("user"));
        assertEquals(2, server.rows("member_stats").size());
        // an escaped literal matches nothing rather than failing; the right id finds its session
        JSONObject s = ok(cb -> SessionSync.createSessionOfKind(app(), "game", json("game", "duel-beacon"), "active", cb));
        assertNull(call(cb -> DuelSync.fetchSession(app(), "x' || id != 'y", cb)));
        String id = s.getString("id");
        assertEquals(id, ((JSONObject) ok(cb -> DuelSync.fetchSession(app(), id, cb))).getString("id"));
        // another family's rows stay out of sight
        account("cy@moon.io", "Cy");
        JSONArray seen = ok(cb -> PbClient.listRecords(app(), "sessions", q("family = '" + both[0].get("family_id") + "'"), cb));
        assertEquals(0, seen.length());
    }
}
