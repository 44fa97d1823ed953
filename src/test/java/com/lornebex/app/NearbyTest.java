/*
 * Robolectric tests for the nearby room, run over real loopback sockets. A NearbyHost is started
 * either through the lobby screen or directly, and each other phone is a NearbyClient wrapped in a
 * Peer that records its callbacks. NSD discovery is played by copying the host's registration into
 * the shadow NsdManager. Everything that crosses threads is awaited with waitFor, which pumps the
 * main looper so timers and UI updates run while socket threads work. Hosts, clients and the
 * static NearbyRoom are torn down after each test, and tests that change the host's static timings
 * put them back themselves.
 */
package com.lornebex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Host and join, nearby duel, card trade, chat and answers, and the host's rules. */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest {

    /**
     * Host and peers both use the loopback address, so every link in these tests is a socket
     * inside this JVM.
     */
    static final InetAddress LOOP = InetAddress.getLoopbackAddress();
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Each host or client a test makes is added here so close() can end it even when an assertion
     * fails part way through.
     */
    final List<NearbyHost> hosts = new ArrayList<>();
    final List<NearbyClient> clients = new ArrayList<>();
    /**
     * Id of the "Ana" profile made before each test. It is the host's pid, and the owner for the
     * card, duel and trade stores.
     */
    String ana;

    /**
     * Store.addProfile returns the new profile as JSON, and its "id" is made active, so activities
     * and stores opened later act for Ana.
     */
    @Before public void profile() {
        ana = Store.addProfile(app, "Ana", "#F5C96B").optString("id");
        Store.setActive(app, ana);
    }

    /**
     * The room held by NearbyRoom is stopped first. Hosts made by hostAnaWithBo are adopted there
     * and never added to hosts, so only this call ends them.
     */
    @After public void close() {
        NearbyRoom.stop();
        for (NearbyHost h : hosts) h.stop();
        for (NearbyClient c : clients) c.disconnect();
    }

    /** Pumps the main looper (advancing its clock) while socket threads work. */
    static void waitFor(BooleanSupplier ok) {
        // Wall-clock deadline of ten seconds. The condition is tested before any pumping, so one
        // that already holds returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Idling advances the shadow clock by 50 ms, so delayed main-thread work such as pings
            // and grace timers comes due. The real sleep then gives socket threads time to move.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(20); } catch (InterruptedException ignored) {}
        }
    }

    /** A phone's live link writers. */
    static long writers() {
        // Counts every thread in the JVM with the writer's name, the host's included, so callers
        // compare a count taken before with one taken after rather than expecting a fixed number.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> "lornebex-nb-writer".equals(t.getName())).count();
    }

    static List<String> texts(Activity a) { return ShellTest.texts(a.getWindow().getDecorView(), new ArrayList<>()); }

    static void click(Activity a, String text) {
        // The label is the assertion message, so a failure names the text it could not find.
        View v = ShellTest.find(a.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        v.performClick();
    }

    static JSONObject json(String s) {
        // Turns the checked JSON exception into an unchecked one, so lambdas and one-line helpers
        // can build frames.
        try { return new JSONObject(s); } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** One phone's events: a NearbyClient that no store owns. */
    static final class Peer implements NearbyClient.Listener {
        final NearbyClient c;
        /**
         * Callbacks add to this list while the test thread scans it, and route removes from it. A
         * copy-on-write list keeps those loops free of ConcurrentModificationException.
         */
        final List<JSONObject> msgs = new CopyOnWriteArrayList<>();
        /**
         * Replaced as a whole on each change to the found list, never merged.
         */
        List<NearbyClient.FoundRoom> rooms = new ArrayList<>();
        /**
         * Null until the host's welcome calls onConnected; tests wait on it to know the join
         * finished.
         */
        String you;
        /**
         * Set by either ending callback, so a refused join and a lost host look alike here.
         */
        boolean gone;
        Peer(NearbyTest t) { c = new NearbyClient(t.app); c.setListener(this); t.clients.add(c); }
        Peer join(int port, String code, String name, String pid) {
            // Joins by loopback and port directly, skipping discovery; the avatar is always "fox".
            c.connectManual(LOOP, port, code, name, "fox", pid);
            return this;
        }
        @Override public void onFoundChanged(List<NearbyClient.FoundRoom> r) { rooms = r; }
        @Override public void onConnected(String id, JSONObject state) { you = id; }
        @Override public void onMessage(JSONObject m) { msgs.add(m); }
        @Override public void onHostGone() { gone = true; }
        @Override public void onDisconnected(String reason) { gone = true; }
        /**
         * Scans newest first and returns the latest frame whose "t" matches and, when kind is
         * non-null, whose "kind" matches too. optString yields "" for a missing key, so a frame
         * without "t" never matches. Returns null when nothing matches.
         */
        JSONObject last(String t, String kind) {
            for (int i = msgs.size() - 1; i >= 0; i--) {
                JSONObject m = msgs.get(i);
                if (t.equals(m.optString("t")) && (kind == null || kind.equals(m.optString("kind")))) return m;
            }
            return null;
        }
    }

    /** The host listener's calls. */
    static final class HostLog implements NearbyHost.Listener {
        /**
         * started holds the info from onStarted; tests read its "port" to join.
         */
        JSONObject started, chat;
        final List<JSONObject> custom = new ArrayList<>();
        final List<String> left = new ArrayList<>();
        /**
         * The user id and the answers' JSON text joined, e.g. "nb:aa11bb22" and {"q1":"a"} give
         * "nb:aa11bb22{\"q1\":\"a\"}", so one assertion checks both.
         */
        String answersBy = "";
        int score;
        @Override public void onStarted(JSONObject info) { started = info; }
        @Override public void onGuestJoined(JSONObject member) {}
        @Override public void onGuestLeft(String userId) { left.add(userId); }
        @Override public void onAnswers(String userId, JSONObject answers, int s) { answersBy = userId + answers; score = s; }
        @Override public void onChat(JSONObject m) { chat = m; }
        @Override public void onHostError(String message) {}
        @Override public void onCustom(JSONObject m) { custom.add(m); }
    }

    /**
     * Starts a host with room name "<name>'s room" and avatar "star", and blocks until onStarted
     * reports its port.
     */
    NearbyHost host(HostLog log, String code, String name, String pid) {
        NearbyHost h = new NearbyHost(app);
        hosts.add(h);
        h.setListener(log);
        h.start(code, name + "'s room", name, "star", pid);
        waitFor(() -> log.started != null);
        return h;
    }

    /** Plays the Wi-Fi: what a host registered with NSD reaches a phone's running discovery. */
    void announce(String code) {
        // Looks up the host's registration by the name "Lornebex-" plus the code with spaces made
        // hyphens, e.g. "tigra 12" gives "Lornebex-tigra-12". It waits until the host has
        // registered, then shows that name to the newest discovery listener. Finally it delivers
        // the registered info with a loopback host through the first info callback.
        ShadowNsdManager nsd = shadowOf((NsdManager) app.getSystemService(Context.NSD_SERVICE));
        NsdServiceInfo q = new NsdServiceInfo();
        q.setServiceName("Lornebex-" + code.replace(' ', '-'));
        q.setServiceType("_lornebex._tcp");
        // Registration follows start asynchronously; the shadow finds the listener by name and
        // type.
        waitFor(() -> nsd.getRegistrationListener(q) != null);
        NsdServiceInfo reg = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(q));
        NsdServiceInfo seen = new NsdServiceInfo();
        seen.setServiceName(reg.getServiceName());
        seen.setServiceType(NearbyClient.SERVICE_TYPE);
        List<NsdManager.DiscoveryListener> ls = nsd.getDiscoveryListeners(NearbyClient.SERVICE_TYPE);
        // The last listener belongs to the most recent startDiscovery, which is the phone under
        // test.
        ls.get(ls.size() - 1).onServiceFound(seen);
        reg.setHost(LOOP);   // resolved
        // This only works once the client, on onServiceFound, has registered an info callback for
        // that service.
        nsd.getServiceInfoCallbacks(seen).get(0).onServiceUpdated(reg);
    }

    @Test
    public void lobbyHostsAndASecondPhoneFindsJoinsAndLeavesTheRoom() {
        // Hosting from the lobby goes through the static NearbyRoom, which is why isHost and code
        // are read from it.
        NearbyLobbyActivity lobby = Robolectric.buildActivity(NearbyLobbyActivity.class).setup().get();
        click(lobby, "Host a room");
        assertTrue(NearbyRoom.isHost());
        String code = NearbyRoom.code();
        waitFor(() -> texts(lobby).contains(code));

        Peer bo = new Peer(this);
        bo.c.startDiscovery();
        announce(code);
        waitFor(() -> !bo.rooms.isEmpty());
        NearbyClient.FoundRoom room = bo.rooms.get(0);
        assertEquals(code, room.code);
        assertEquals("Ana", room.hostName);
        assertEquals("Ana's room", room.roomName);
        // A guest's id is "nb:" plus the pid it sends, as the next assertions show.
        bo.c.connect(room, "Bo", "fox", "aa11bb22");
        waitFor(() -> texts(lobby).contains("Bo"));
        assertEquals("nb:aa11bb22", bo.you);
        JSONArray roster = bo.c.lastRoomState().optJSONArray("roster");
        // The host is first in the roster, as "nb:host:" plus its profile id.
        assertEquals("nb:host:" + ana, roster.optJSONObject(0).optString("user"));
        // The lobby lists the host, marked "(you)", just before Bo.
        assertEquals("Ana (you)", texts(lobby).get(texts(lobby).indexOf("Bo") - 1));

        // Bo leaves with a bye, so the host drops him at once, well before a drop's grace, and
        // his phone's writer ends with the link.
        long t0 = System.currentTimeMillis();
        // Writer count before the disconnect, so a drop shows that Bo's link thread ended.
        long writers = writers();
        bo.c.disconnect();
        waitFor(() -> !texts(lobby).contains("Bo") && writers() < writers);
        // Under five seconds shows the leave came from the bye and not from the host waiting out a
        // drop.
        assertTrue(System.currentTimeMillis() - t0 < 5000);
        // Leaving resets NearbyRoom and returns the lobby to its start, with hosting offered
        // again.
        click(lobby, "Leave the room");
        assertFalse(NearbyRoom.isActive());
        assertTrue(texts(lobby).contains("Host a room"));
    }

    @Test
    public void lobbyFindsAndJoinsARoomAndEndsItWhenTheHostCloses() {
        HostLog log = new HostLog();
        // The host runs outside the lobby, so the lobby must find it by discovery alone.
        NearbyHost bo = host(log, "tigra 12", "Bo", "aa11bb22");
        NearbyLobbyActivity lobby = Robolectric.buildActivity(NearbyLobbyActivity.class).setup().get();
        announce("tigra 12");
        // Found rooms are labelled room name, host name and code, joined by middle dots.
        String label = "Bo's room \u00b7 Bo \u00b7 tigra 12";
        waitFor(() -> texts(lobby).contains(label));
        click(lobby, label);
        waitFor(() -> texts(lobby).contains("You are in the room."));
        assertTrue(NearbyRoom.isActive());
        assertFalse(NearbyRoom.isHost());
        assertTrue(texts(lobby).contains("Bo"));
        assertTrue(texts(lobby).contains("Ana (you)"));

        // Stopping the host must reach the guest's lobby as the room's end and clear NearbyRoom.
        bo.stop();
        waitFor(() -> texts(lobby).contains("The nearby room has ended."));
        assertFalse(NearbyRoom.isActive());
    }

    @Test
    public void aJoinByAWrongCodeIsNotToldAsAnEndedRoom() {
        HostLog log = new HostLog();
        // The running host has the code "tigra 12", and the lobby later types "pesh 7", so the
        // host refuses the join.
        host(log, "tigra 12", "Bo", "aa11bb22");
        DhcpInfo here = new DhcpInfo();
        here.gateway = 0x0100007f; // the Wi-Fi's gateway is this machine (127.0.0.1)
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(here);
        NearbyLobbyActivity lobby = Robolectric.buildActivity(NearbyLobbyActivity.class).setup().get();
        // The first EditText in the lobby is the code field.
        LessonsTest.first(lobby.getWindow().getDecorView(), EditText.class).setText("pesh 7");
        click(lobby, "Join by code");
        waitFor(() -> !NearbyRoom.isActive() && texts(lobby).contains("Host a room"));
        // A refused code must show as no answer, never as a room that ended.
        assertTrue(texts(lobby).contains("No room answered that code."));
        assertFalse(texts(lobby).contains("The nearby room has ended."));
    }

    @Test
    public void hostStampsRelaysAndAnswersChatAndAnswers() throws Exception {
        // A 70000-character body makes frame return null, while a small message frames to exactly
        // its JSON text in UTF-8.
        assertNull(NearbyHost.frame(new JSONObject().put("b", new String(new char[70000]).replace('\0', 'x'))));
        JSONObject small = json("{\"t\":\"ping\"}");
        assertEquals(small.toString(), new String(NearbyHost.frame(small), StandardCharsets.UTF_8));

        HostLog log = new HostLog();
        NearbyHost h = host(log, "munan 34", "Ana", ana);
        int port = log.started.getInt("port");
        Peer bo = new Peer(this).join(port, "munan 34", "Bo", "aa11bb22");
        waitFor(() -> bo.you != null);
        // Leading space, capitals and a hyphen still match "munan 34". An empty pid gets "nb:g"
        // plus eight hex digits.
        Peer cy = new Peer(this).join(port, " MUNAN-34", "Cy", "");      // a typed code, no profile
        // Three entries: the host and two guests.
        waitFor(() -> cy.you != null && h.rosterSnapshot().length() == 3);
        JSONArray roster = h.rosterSnapshot();
        // Roster order is host first, then guests in join order.
        assertEquals(h.getMyUserId(), roster.getJSONObject(0).getString("user"));
        assertEquals("nb:aa11bb22", roster.getJSONObject(1).getString("user"));
        assertTrue(cy.you.matches("nb:g[0-9a-f]{8}"));

        // A guest's frame gets its sender and a seq, reaches the host and every guest, sender too.
        bo.c.post(json("{\"v\":1,\"t\":\"draw_duel\",\"kind\":\"hello\"}"));
        waitFor(() -> log.custom.size() == 1 && bo.last("draw_duel", null) != null && cy.last("draw_duel", null) != null);
        JSONObject got = log.custom.get(0);
        assertEquals("nb:aa11bb22", got.getString("from"));
        // The host's listener and every guest see the same seq for one relayed frame.
        assertEquals(got.getInt("seq"), cy.last("draw_duel", null).getInt("seq"));
        assertEquals("nb:aa11bb22", cy.last("draw_duel", null).getString("from"));

        // A draw_sync goes to the host alone; the host's own frames carry its id and a later seq.
        bo.c.post(json("{\"v\":1,\"t\":\"draw_sync\"}"));
        waitFor(() -> log.custom.size() == 2);
        int seq = h.broadcastCustom(json("{\"v\":1,\"t\":\"draw_fresh\",\"drawing_no\":2}"));
        // broadcastCustom returns the seq it stamped. Being above the seq of Bo's draw_sync puts
        // host and guest frames in one order.
        assertTrue(seq > log.custom.get(1).getInt("seq"));
        waitFor(() -> cy.last("draw_fresh", null) != null);
        assertEquals(seq, cy.last("draw_fresh", null).getInt("seq"));
        assertEquals(h.getMyUserId(), cy.last("draw_fresh", null).getString("from"));
        // Cy never got the draw_sync.
        assertNull(cy.last("draw_sync", null));

        // Chat and answers reach the host's listener; chat goes on to the room.
        bo.c.postChat("Po!");
        bo.c.postAnswers(json("{\"q1\":\"a\"}"), 3);
        waitFor(() -> log.chat != null && log.score == 3 && cy.last("chat", null) != null);
        assertEquals("nb:aa11bb22", log.chat.getString("from"));
        assertEquals("Po!", cy.last("chat", null).getString("body"));
        // Answers reach the host's listener with the score; only chat is checked as relayed.
        assertEquals("nb:aa11bb22{\"q1\":\"a\"}", log.answersBy);

        // A wrong code gets a bye: the room is gone for that phone, with no retry.
        Peer wrong = new Peer(this).join(port, "kana 99", "Di", "");
        waitFor(() -> wrong.gone);
        assertNull(wrong.you);
        // The refused phone never took a roster place.
        assertEquals(3, h.rosterSnapshot().length());
    }

    /**
     * Length as a four-byte big-endian int, then the UTF-8 bytes, flushed at once.
     */
    static void send(DataOutputStream o, String json) throws Exception {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        o.writeInt(b.length); o.write(b); o.flush();
    }

    /**
     * Reads frames and drops those of other types until one with type t arrives. With no match,
     * the socket timeout throws after five seconds of silence.
     */
    static JSONObject read(DataInputStream in, String t) throws Exception {
        while (true) {
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            JSONObject m = new JSONObject(new String(b, StandardCharsets.UTF_8));
            if (t.equals(m.optString("t"))) return m;
        }
    }

    /**
     * A bare guest socket that says hello with the given pid and the fixed code "kana 10", so it
     * only suits a host started with that code. The welcome's "you" goes out through you[0], and
     * the socket stays open for the caller.
     */
    static Socket raw(int port, String pid, String[] you) throws Exception {
        Socket s = new Socket(LOOP, port);
        s.setSoTimeout(5000);
        send(new DataOutputStream(s.getOutputStream()),
                "{\"v\":1,\"t\":\"hello\",\"name\":\"Raw\",\"pid\":\"" + pid + "\",\"code\":\"kana 10\"}");
        you[0] = read(new DataInputStream(s.getInputStream()), "welcome").getString("you");
        return s;
    }

    @Test
    public void aDroppedGuestKeepsItsPlaceAndASilentOneLeaves() throws Exception {
        // These timings are static and shared by every host, so the old values are kept and
        // restored in finally. Otherwise 200/1200/1500 ms would leak into later tests.
        long[] was = {NearbyHost.pingMs, NearbyHost.silenceMs, NearbyHost.graceMs};
        NearbyHost.pingMs = 200; NearbyHost.silenceMs = 1200; NearbyHost.graceMs = 1500;
        try {
            HostLog log = new HostLog();
            NearbyHost h = host(log, "kana 10", "Ana", ana);
            int port = log.started.getInt("port");
            String[] you = new String[1];
            // Closed without a bye, which the host treats as a drop.
            raw(port, "dddddddd", you).close();            // dropped, no bye
            long dropped = System.currentTimeMillis();
            // Same pid within the grace: the roster stays at two, host and one guest, so the guest
            // took its old place back.
            Socket again = raw(port, "dddddddd", you);     // the client's one retry
            assertEquals("nb:dddddddd", you[0]);
            assertEquals(2, h.rosterSnapshot().length());
            // A ping is answered at once.
            send(new DataOutputStream(again.getOutputStream()), "{\"v\":1,\"t\":\"ping\"}");
            assertNotNull(read(new DataInputStream(again.getInputStream()), "pong"));
            // Then silence: the guest leaves for that, not for the old drop.
            waitFor(() -> log.left.contains("nb:dddddddd"));
            // After its one ping the guest stays silent, so it can only leave once silenceMs, 1200
            // ms, has passed since the drop.
            assertTrue(System.currentTimeMillis() - dropped >= 1200);
            // One leave only: the earlier drop adds none.
            assertEquals(1, log.left.size());
            assertEquals(1, h.rosterSnapshot().length());
            again.close();
            // Without a return, a dropped guest leaves once the grace is over.
            raw(port, "eeeeeeee", you).close();
            waitFor(() -> log.left.contains("nb:eeeeeeee"));
        } finally {
            NearbyHost.pingMs = was[0]; NearbyHost.silenceMs = was[1]; NearbyHost.graceMs = was[2];
        }
    }

    /** Ana hosts (her stores are the real ones); Bo's phone is a bare client. */
    Peer hostAnaWithBo(String code) {
        // This host is handed to NearbyRoom rather than added to hosts, so app stores see it as
        // the room and close() stops it through NearbyRoom.stop.
        NearbyHost h = new NearbyHost(app);
        HostLog log = new HostLog();
        h.setListener(log);
        h.start(code, "Ana's room", "Ana", "star", ana);
        NearbyRoom.adoptHost(h, code);
        waitFor(() -> log.started != null);
        // The duel store is hooked once the host has started, so it gets the room's frames.
        NearbyDuelStore.hook(app);
        Peer bo = new Peer(this);
        bo.join(log.started.optInt("port"), code, "Bo", "bbbbbbbb");
        // Waits for both sides: Bo welcomed and the host counting two members.
        waitFor(() -> bo.you != null && h.rosterSnapshot().length() == 2);
        return bo;
    }

    @Test
    public void aNearbyDuelIsChallengedAcceptedAndPlayedToItsEnd() throws Exception {
        // Three copies of every card give autoBuild enough to make a deck, and savedDeckReady must
        // hold before the hub offers a nearby duel.
        for (Cards.Card k : Cards.all(app)) for (int i = 0; i < 3; i++) Cards.grantCopy(app, ana, k.id);
        List<String> ids = new ArrayList<>();
        for (Cards.Card k : Cards.autoBuild(app, ana)) ids.add(k.id);
        Cards.saveDeck(app, ana, ids);
        assertTrue(DuelSync.savedDeckReady(app, ana));
        Peer bo = hostAnaWithBo("pesh 21");

        MoonBattleActivity hub = Robolectric.buildActivity(MoonBattleActivity.class).setup().get();
        click(hub, "Duel in the nearby room");
        Intent sheet = shadowOf(hub).getNextStartedActivity();
        assertEquals(NearbyDuelActivity.class.getName(), sheet.getComponent().getClassName());
        NearbyDuelActivity duel = Robolectric.buildActivity(NearbyDuelActivity.class, sheet).setup().get();
        // Bo's hello says ready with 40 cards, which the duel store reports as peerReady before
        // the challenge is enabled.
        bo.c.post(json("{\"v\":1,\"t\":\"draw_duel\",\"kind\":\"hello\",\"name\":\"Bo\",\"ready\":true,\"deckCount\":40}"));
        waitFor(NearbyDuelStore::peerReady);
        click(duel, "Send challenge");
        waitFor(() -> bo.last("draw_duel", "challenge") != null);
        JSONObject ch = bo.last("draw_duel", "challenge");
        assertEquals("nb:bbbbbbbb", ch.getString("to"));
        // Ana's challenge is addressed to Bo's id and carries her 40-card deck.
        assertEquals(40, ch.getJSONArray("deckA").length());

        String duelId = ch.getString("duelId");
        JSONArray mice = new JSONArray();   // Bo's deck: forty Dew Mice, a Friend for 1 moon
        for (int i = 0; i < 40; i++) mice.put("MB001");
        // The accept is addressed back to the challenge's "from", Ana's id, with Bo's deck.
        bo.c.post(new JSONObject().put("v", 1).put("t", "draw_duel").put("kind", "accept").put("duelId", duelId)
                .put("to", ch.getString("from")).put("fromName", "Bo").put("deckB", mice)
                .put("knownB", new JSONArray()));
        waitFor(() -> texts(duel).contains("Start duel"));
        click(duel, "Start duel");
        Intent arena = shadowOf(duel).getNextStartedActivity();
        assertTrue(arena.getBooleanExtra("nearbyDuel", false));
        assertEquals(duelId, arena.getStringExtra("duelId"));
        ActivityController<FamilyDuelActivity> first = Robolectric.buildActivity(FamilyDuelActivity.class, arena).setup();
        assertFalse(first.get().isFinishing());

        // Ana ends her turn; Bo plays a Dew Mouse and swings at her Light; she takes the hit.
        click(first.get(), "END TURN");
        // n follows the shared move count: Ana's END TURN is one, Bo's moves are two and three,
        // and her answer makes four.
        move(bo, duelId, 2, "{\"t\":\"play\",\"card\":\"MB001\",\"occ\":0}");
        move(bo, duelId, 3, "{\"t\":\"atkFace\",\"a\":0}");
        String take = "Take the hit \u00b7 lose 1 Light";
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShellTest.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), take).performClick();
        // Four moves means Ana's answer to the attack has been logged.
        waitFor(() -> NearbyDuelStore.movesSnapshot().size() == 4);
        // Reopened, the table replays the attack and her answer: the answered sheet stays closed.
        first.pause().stop().destroy();
        FamilyDuelActivity table = Robolectric.buildActivity(FamilyDuelActivity.class, arena).setup().get();
        // The replay finds the attack already answered, so the latest dialog stays shut.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        move(bo, duelId, 5, "{\"t\":\"resign\"}");
        Intent[] end = new Intent[1];
        // The lambda stores the intent in the array so it can be read after waiting.
        waitFor(() -> (end[0] = shadowOf(table).getNextStartedActivity()) != null);
        assertEquals(FamilyDuelEndActivity.class.getName(), end[0].getComponent().getClassName());
        // Bo's resign at move 5 ends the duel as Ana's win.
        assertTrue(end[0].getBooleanExtra("iWon", false));
        ActivityController<FamilyDuelEndActivity> endScreen = Robolectric.buildActivity(FamilyDuelEndActivity.class, end[0]).setup();
        assertTrue(texts(endScreen.get()).contains("Bo left the duel. The table is yours."));

        // Bo's new challenge lands while the end screen is paused: back on it, the sheet takes over.
        endScreen.pause();
        // A new duel id, addressed to Ana's host id, arriving while the end screen is paused.
        bo.c.post(new JSONObject().put("v", 1).put("t", "draw_duel").put("kind", "challenge").put("duelId", "d9")
                .put("to", "nb:host:" + ana).put("fromName", "Bo").put("seed", 7).put("deckA", mice).put("knownA", new JSONArray()));
        waitFor(() -> "incoming".equals(NearbyDuelStore.phase()));
        endScreen.resume();
        // On resume the end screen opens the duel sheet for the incoming challenge.
        Intent sheet2 = shadowOf(endScreen.get()).getNextStartedActivity();
        assertEquals(NearbyDuelActivity.class.getName(), sheet2.getComponent().getClassName());
        // Accepted, the new duel starts with an empty move log.
        click(Robolectric.buildActivity(NearbyDuelActivity.class, sheet2).setup().get(), "Accept duel");
        assertEquals("d9", NearbyDuelStore.duelId());
        assertTrue(NearbyDuelStore.movesSnapshot().isEmpty());
        NearbyDuelStore.markEnded();   // not played here: the room's end then clears the peer
    }

    /**
     * Wraps a move in a draw_duel frame for the given duel, numbered n and signed as Bo's id.
     */
    static void move(Peer bo, String duelId, int n, String mv) throws Exception {
        bo.c.post(new JSONObject().put("v", 1).put("t", "draw_duel").put("kind", "move").put("duelId", duelId)
                .put("move", new JSONObject(mv).put("n", n).put("by", "nb:bbbbbbbb")));
    }

    @Test
    public void aRepeatOfADeclinedChallengeDoesNotReopenItAndANewOneDoes() throws Exception {
        NearbyDuelStore.markEnded(); // an earlier test's duel is over
        Peer bo = hostAnaWithBo("pesh 22");
        NearbyDuelActivity sheet = Robolectric.buildActivity(NearbyDuelActivity.class).setup().get();
        // An empty deck is enough, since only the sheet's handling of the request is checked.
        JSONObject ch = new JSONObject().put("v", 1).put("t", "draw_duel").put("kind", "challenge")
                .put("duelId", "d1").put("to", "nb:host:" + ana).put("fromName", "Bo").put("seed", 7)
                .put("deckA", new JSONArray()).put("knownA", new JSONArray());
        bo.c.post(ch);
        waitFor(() -> texts(sheet).contains("Bo wants to duel"));
        click(sheet, "No thanks");
        // Ana's decline has gone out before Bo's repeat is sent.
        waitFor(() -> bo.last("draw_duel", "decline") != null);
        bo.c.post(ch);   // Bo's repeat, already on its way
        bo.c.post(new JSONObject(ch.toString()).put("duelId", "d2"));
        // Only the new id reopens the sheet; d1 stays declined.
        waitFor(() -> "d2".equals(NearbyDuelStore.duelId()));
        assertTrue(texts(sheet).contains("Bo wants to duel"));
        // Declines d2 as well, so no open challenge remains.
        click(sheet, "No thanks");
    }

    @Test
    public void aCardTradeMovesOneCopyOnceAndStatesDoNotBounce() throws Exception {
        String boPid = "bbbbbbbb", card = "MB003";
        // Ana starts with two copies; after the trade each side should hold one.
        Cards.grantCopy(app, ana, card);
        Cards.grantCopy(app, ana, card);
        Peer bo = hostAnaWithBo("siven 40");
        // Bo's trade store runs in this process too: Ana's frames reach it through Bo's phone, and
        // its answers go back through Bo's phone to the host, whose room listener hands them on.
        boolean[] loseAck = {false};
        // Pumps the main looper and hands on Bo's draw_trade frames. It stops after 600 ms with
        // nothing to hand on, or once 40 frames have gone, and returns how many it handed on, so
        // callers can bound a resend storm.
        java.util.function.IntSupplier route = () -> {
            int routed = 0;
            long quiet = System.currentTimeMillis() + 600;
            while (System.currentTimeMillis() < quiet && routed < 40) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                while (!bo.msgs.isEmpty()) {
                    JSONObject m = bo.msgs.remove(0);
                    // Bo's own posts come back too; only the stores' frames go on.
                    if (!"draw_trade".equals(m.optString("t")) || bo.you.equals(m.optString("from"))) continue;
                    routed++;
                    quiet = System.currentTimeMillis() + 600;
                    // The host's stamps are stripped before the frame is handed on.
                    m.remove("from");
                    m.remove("seq");
                    // A frame whose fromPid is Ana's goes into Bo's store as if his phone got it.
                    // Any other frame came from Bo's store and is posted from his phone, except
                    // one ack dropped while loseAck is set.
                    if (ana.equals(m.optString("fromPid"))) NearbyTradeStore.onWire(app, boPid, m);
                    else if (loseAck[0] && "ack".equals(m.optString("kind"))) loseAck[0] = false;
                    else bo.c.post(m);
                }
                try { Thread.sleep(20); } catch (InterruptedException ignored) {}
            }
            return routed;
        };
        assertNotNull(NearbyTradeStore.createOffer(app, ana, Cards.byId(app, card), boPid, "Bo", "Ana"));
        assertTrue(route.getAsInt() < 10);   // the offer is not resent while Bo thinks
        // load by pid reads that party's trade record; Bo's is at OFFERED.
        assertEquals(NearbyTradeStore.OFFERED, NearbyTradeStore.load(app, boPid).getString("phase"));
        // Drops the next ack from Bo's side, so Ana never hears his grant confirmed.
        loseAck[0] = true;
        NearbyTradeStore.acceptOffer(app, boPid);
        assertTrue(route.getAsInt() < 20);
        // Bo's ack is lost: his granted record stays open until Ana is done, and a sync ends both.
        assertEquals(NearbyTradeStore.REMOVED, NearbyTradeStore.load(app, ana).getString("phase"));
        // Clearing terminal records on Bo's side keeps his granted record, which is still open.
        NearbyTradeStore.clearTerminal(app, boPid);
        assertTrue(NearbyTradeStore.hasOpen(app, boPid));
        NearbyTradeStore.sendSync(app, ana);
        route.getAsInt();
        // After the sync both records are DONE and exactly one copy moved.
        assertEquals(NearbyTradeStore.DONE, NearbyTradeStore.load(app, boPid).getString("phase"));
        assertEquals(NearbyTradeStore.DONE, NearbyTradeStore.load(app, ana).getString("phase"));
        assertEquals(1, Cards.count(app, ana, card));
        assertEquals(1, Cards.count(app, boPid, card));
        // Advancing finished trades again must move no card, so the counts stay one and one.
        NearbyTradeStore.advance(app, ana);
        NearbyTradeStore.advance(app, boPid);
        assertTrue(route.getAsInt() < 10);
        assertEquals(1, Cards.count(app, ana, card));
        assertEquals(1, Cards.count(app, boPid, card));

        // Ana opens another trade (a new nonce); a sync then draws one state from Bo, which Ana
        // does not answer with her own.
        NearbyTradeStore.createOffer(app, ana, Cards.byId(app, card), "cccccccc", "Cy", "Ana");
        route.getAsInt();
        NearbyTradeStore.sendSync(app, ana);
        // Three frames at most: the sync and Bo's state fit, but a back-and-forth of states would
        // not.
        assertTrue(route.getAsInt() <= 3);
    }
}
