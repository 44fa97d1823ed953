/*
 * Runs each test against a fresh FamilyServer on a free port, started before the test and stopped
 * after it. family() signs Ana and Ben into one family and leaves Ben's session stored. The tests
 * then stop the server and start it again on the same port, which moves OutboxStore's queue
 * through unreachable, unauthorised and refused replies. Results are checked twice: in the app's
 * local queue, and in the server's own rows read through row().
 */
package com.lornebex.app;

import android.content.Context;
import android.os.Looper;

import com.lornebex.stubs.FamilyServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;

import static com.lornebex.app.Online.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** What could not reach the family server is kept in the outbox and replayed when it answers again. */
@RunWith(RobolectricTestRunner.class)
public class OutboxTest {

    /**
     * Restarting on this same port keeps the lornebex.server address that start() set still valid;
     * a new port would leave the app calling a closed one.
     */
    private FamilyServer server;
    private int port;

    @Before public void up() throws Exception { server = start(); port = server.port(); }
    @After public void down() throws Exception { stop(server); }

    /**
     * Adds a quest whose id is its title, with reward 5; ok() throws if the callback gets a
     * PbClient.Fail, so the quest surely exists on the server.
     */
    private JSONObject quest(String title) throws Exception {
        return ok(cb -> QuestSync.addQuest(app(), json("id", title, "title", title, "reward", 5), cb));
    }

    /**
     * Scans the server's stored rows directly, bypassing the app; gives null when no row in that
     * collection has the id.
     */
    private JSONObject row(String collection, String id) {
        for (JSONObject r : server.rows(collection)) if (id.equals(r.optString("id"))) return r;
        return null;
    }

    /**
     * Moves the main looper's clock forward, so tasks posted with a delay up to that many seconds
     * run now instead of after real time.
     */
    private static void later(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    @Test
    public void aQuestTapMadeWhileTheServerIsDownIsReplayedWhenItIsBack() throws Exception {
        // family() ends with Ben signed in, so the tap below is Ben's, as the tapped_by check
        // confirms.
        Map<String, ?>[] both = family();
        String id = quest("Set the table").getString("id");
        server.stop();
        assertNotNull(ok(cb -> QuestSync.tapDone(app(), id, cb)));   // reported done, though queued
        assertEquals("pending", OutboxStore.pendingQuestOps(app(), PbClient.familyId(app())).get(0).optString("status"));
        // The server row is untouched while it is down: only the local queue holds the tap.
        assertEquals("active", row("board_quests", id).optString("status"));
        server.start(port);
        // Five simulated seconds let any delayed replay fall due; await then polls for up to 10 s
        // for the server row to change.
        later(5);
        await(() -> "pending".equals(row("board_quests", id).optString("status")));
        assertEquals(both[1].get("user_id"), row("board_quests", id).optString("tapped_by"));
        await(() -> OutboxStore.pendingQuestOps(app(), PbClient.familyId(app())).isEmpty());   // its answer removes it
    }

    @Test
    public void theOutboxKeepsWhatIsUnreachableOrUnauthorisedAndDropsWhatIsRefused() throws Exception {
        // Creates and activates a local profile before joining, so PbClient.boundProfileId has a
        // profile for the stats entries.
        Store.setActive(app(), Store.addProfile(app(), "Ana", "#7C3AED").getString("id"));
        Map<String, ?>[] both = family();
        String id = quest("Water the plants").getString("id"), stats = PbClient.statsId(app());
        // Kept to prove at the end that the queued stats entry really reached the server.
        String before = row("member_stats", stats).optString("updated");
        OutboxStore.enqueueStats(app(), PbClient.boundProfileId(app()));
        OutboxStore.enqueueStats(app(), PbClient.boundProfileId(app()));   // one stats entry per profile
        // A quest id the server does not know, so its replay is answered 404 and must be dropped,
        // not kept.
        OutboxStore.enqueueQuest(app(), "nosuchquest0000", "done");
        OutboxStore.enqueueQuest(app(), id, "done");
        // Three, not four: the repeated stats entry merged with the first, plus the two quest
        // entries.
        assertEquals(3, OutboxStore.all(app()).size());
        server.stop();
        OutboxSync.kickDelayed(app(), 0);
        settle();
        assertEquals(3, OutboxStore.all(app()).size());   // unreachable: all kept
        server.start(port);
        // Overwrites the stored token so the restarted server answers 401, which the outbox must
        // treat as keep-and-retry.
        app().getSharedPreferences("lornebex_online", Context.MODE_PRIVATE).edit().putString("token", "stale").commit();
        later(60);
        settle();
        assertEquals(3, OutboxStore.all(app()).size());   // 401: kept for after a sign-in
        // Restoring Ben's saved session brings back a valid token, so the next kick can succeed.
        use(both[1]);
        OutboxSync.kickDelayed(app(), 0);
        later(1);
        await(() -> OutboxStore.all(app()).isEmpty());    // sent, and the unknown quest (404) dropped
        assertEquals("done", row("board_quests", id).optString("status"));
        assertEquals(both[1].get("user_id"), row("board_quests", id).optString("confirmed_by"));
        // A changed updated value shows the stats entry was sent.
        assertNotEquals(before, row("member_stats", stats).optString("updated"));
    }
}
