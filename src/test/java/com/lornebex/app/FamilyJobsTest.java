/*
 * Exercises the family room's online features with two accounts on a local FamilyServer: league
 * standings, the quest board, family cards, the weekly digest, live games, avatar photos, trades,
 * the word hunt and the shared drawing. Each test starts a fresh server, adds a local profile
 * "Mia" whose gem balance the reward checks read, and gets Ana's and Ben's sessions from family().
 * use() switches which account later calls run as, so each test acts as Ben, then checks the
 * result from Ana's side. Results come back through ok(), call() and failKind(), and server state
 * is read directly from its rows.
 */
package com.lornebex.app;

import android.app.Activity;
import android.widget.ImageView;

import com.lornebex.stubs.FamilyServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import static com.lornebex.app.Online.*;
import static org.junit.Assert.*;

/** The family's online jobs, the League's family standings and the family-room drawing, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FamilyJobsTest {

    /**
     * Started before each test and stopped after it, so no rows carry over between tests.
     */
    private FamilyServer server;
    private String pid;
    private Map<String, ?>[] both;   // Ana's and Ben's sessions; Ben's is in use

    /**
     * The profile must exist and be active before any gem balance is read, because every reward
     * assertion reads this pid's balance.
     */
    @Before public void up() throws Exception {
        server = start();
        pid = Store.addProfile(app(), "Mia", "#7C3AED").getString("id");
        Store.setActive(app(), pid);
        both = family();
    }

    @After public void down() throws Exception { stop(server); }

    /**
     * optJSONObject returns null for an absent key, so a row without "expand" or without the
     * relation throws NullPointerException and fails the test.
     */
    private static JSONObject user(JSONObject row, String relation) {
        return row.optJSONObject("expand").optJSONObject(relation);
    }

    @Test
    public void leagueShowsTheFamilyStandingsOfBothMembers() {
        // Opened as Ana, so her own row carries the "(you)" mark and Ben's row shows his plain
        // name.
        use(both[0]);
        Activity league = Robolectric.buildActivity(LeaderboardActivity.class).setup().get();
        await(() -> shows(league, "Ana (you)") && shows(league, "Ben"));   // the rows both phones pushed
        assertTrue(shows(league, "FAMILY ROOM STANDINGS"));
    }

    @Test
    public void questBoardAddTapConfirmAndTheRewardIsCreditedOnce() throws Exception {
        // Ben adds the quest and taps it done; the confirmation comes from Ana, a different
        // account.
        JSONObject q = ok(cb -> QuestSync.addQuest(app(), json("id", "table", "title", "Set the table", "reward", 5), cb));
        String id = q.getString("id");
        ok(cb -> QuestSync.tapDone(app(), id, cb));
        use(both[0]);
        ok(cb -> QuestSync.confirmDone(app(), id, cb));
        // Read after the confirmation but before the refresh, so the assertion below ties the
        // credit to the refresh: the balance must grow by earnAmount(5) there.
        int before = GemsStore.getBalance(app(), pid);
        JSONArray board = ok(cb -> QuestSync.refresh(app(), cb));
        JSONObject row = board.getJSONObject(0);
        assertEquals("done", row.getString("status"));
        assertEquals("Ben", user(row, "added_by").getString("display_name"));
        assertEquals("Ben", user(row, "tapped_by").getString("display_name"));
        assertEquals("Ana", user(row, "confirmed_by").getString("display_name"));
        int credited = GemsStore.getBalance(app(), pid);
        assertEquals(before + GemsStore.earnAmount(5), credited);
        // A second refresh of the same done quest must leave the balance unchanged.
        ok(cb -> QuestSync.refresh(app(), cb));
        assertEquals(credited, GemsStore.getBalance(app(), pid));   // once per quest
        // the board without a room: the device's own
        JSONObject local = LocalQuestStore.addCustom(app(), "Feed the cat", "", "Home", "Quick", 3, "Mia");
        assertTrue(LocalQuestStore.complete(app(), local.getString("id"), "Mia"));
        // The first payOut returns earnAmount(3); a repeat for the same id returns 0.
        assertEquals(GemsStore.earnAmount(3), LocalQuestStore.payOut(app(), local.getString("id")));
        assertEquals(0, LocalQuestStore.payOut(app(), local.getString("id")));
    }

    @Test
    public void aFamilyCardIsSharedWithItsAuthorAndPlays() throws Exception {
        Cards.Card k = new Cards.Card();
        k.name = "Moon Cat"; k.selune = "lumi"; k.gloss = "moon"; k.type = "Friend"; k.subtype = "Beast";
        k.cost = 2; k.pow = 2; k.hp = 3; k.fx = ""; k.fxid = "none"; k.artKind = "cardart"; k.artRef = "MB003";
        // Ben creates the card on the server; Ana only sees it after her own refresh.
        JSONObject row = ok(cb -> FamilyCards.createCard(app(), k, cb));
        use(both[0]);
        JSONArray rows = ok(cb -> FamilyCards.refresh(app(), cb));
        assertEquals(1, rows.length());
        String id = row.getString("id");
        assertEquals("Ben", FamilyCards.authorOf(app(), id));
        // The server row's id also resolves through Cards.byId, so the family card joins the
        // catalogue by that id.
        assertEquals("Moon Cat", Cards.byId(app(), id).name);
    }

    @Test
    public void theWeeklyDigestIsPostedOnceForTheFamily() throws Exception {
        FamilyDigest.maybePost(app());
        await(() -> server.rows("messages").size() == 1);
        JSONObject m = server.rows("messages").get(0);
        // The key joins "digest_" and the ISO week key, so there is one digest message per family
        // per week.
        assertEquals("digest_" + RoomSync.isoWeekKey(), m.getString("phrase_key"));
        String lines = new JSONObject(m.getString("body")).getJSONArray("lines").toString();
        // No battle runs in this test, so the current boss line reads "took 0 hits".
        assertTrue(lines, lines.contains(BossBattleActivity.currentBoss(app()).getString("name") + " took 0 hits"));
        // Ana's phone (its own digest record) finds this week's digest and posts none
        use(both[0]);
        // Clearing the digest preferences leaves Ana's phone with no local record of a post.
        app().getSharedPreferences("lornebex_digest", 0).edit().clear().commit();
        FamilyDigest.maybePost(app());
        // Waits for the record to hold two entries, so maybePost has finished before the message
        // count is checked.
        await(() -> app().getSharedPreferences("lornebex_digest", 0).getAll().size() == 2);
        assertEquals(1, server.rows("messages").size());
    }

    @Test
    public void aTogetherGameIsFoundLiveUntilItIsFinished() {
        // Ben opens an active "chain" session; findLiveGame as Ana must return it with the name
        // "Sentence Chain".
        JSONObject s = ok(cb -> SessionSync.createSession(app(), json("mode", "chain", "game", "together"), "active", cb));
        use(both[0]);
        SessionSync.LiveGame live = ok(cb -> SessionSync.findLiveGame(app(), cb));
        assertEquals(s.optString("id"), live.sessionId);
        assertEquals("Sentence Chain", live.gameName);
        ok(cb -> SessionSync.createAnswers(app(), live.sessionId, json("said", "po"), 1, cb));
        JSONArray answers = ok(cb -> SessionSync.listAnswers(app(), live.sessionId, cb));
        assertEquals("Ana", user(answers.optJSONObject(0), "user").optString("display_name"));
        ok(cb -> SessionSync.patchSession(app(), live.sessionId, "finished", null, cb));
        // Once the session is patched to "finished", findLiveGame finds no game and returns null.
        assertNull(call(cb -> SessionSync.findLiveGame(app(), cb)));
    }

    @Test
    public void anAvatarPhotoIsUploadedFetchedCachedAndCleared() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // An all-black 8x8 image, written as JPEG bytes in memory.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
        byte[] jpeg = out.toByteArray();
        ok(cb -> PbClient.uploadMyAvatar(app(), jpeg, cb));
        use(both[0]);
        String ben = (String) both[1].get("user_id");
        assertArrayEquals(jpeg, ok(cb -> PbClient.fetchAvatar(app(), ben, cb)));
        // Binding as Ana writes Ben's photo to files/avatars/<user id>.jpg, and the await polls
        // for that file.
        AvatarPhotos.bind(app(), new ImageView(app()), ben, "1", true);
        File cached = new File(app().getFilesDir(), "avatars/" + ben + ".jpg");
        await(cached::isFile);
        assertArrayEquals(jpeg, Files.readAllBytes(cached.toPath()));
        use(both[1]);
        ok(cb -> PbClient.clearMyAvatarPhoto(app(), cb));
        // After Ben clears his photo, fetching it fails with FAIL_BAD_INPUT.
        assertEquals(PbClient.FAIL_BAD_INPUT, failKind(cb -> PbClient.fetchAvatar(app(), ben, cb)));
    }

    @Test
    public void onlyTheOneOfferedATradeDecidesItOnce() throws Exception {
        use(both[0]);
        // Ana offers Ben 5 coins, so only Ben may decide the trade.
        JSONObject t = ok(cb -> PbClient.createRecord(app(), "trades", null, json("family", PbClient.familyId(app()),
                "from", both[0].get("user_id"), "to", both[1].get("user_id"), "coins", 5), cb));
        String id = t.getString("id");
        // Ana, the sender, is refused with FAIL_DENIED.
        assertEquals(PbClient.FAIL_DENIED, failKind(cb -> PbClient.decideTrade(app(), id, "accept", cb)));
        use(both[1]);
        assertEquals("accepted", ((JSONObject) ok(cb -> PbClient.decideTrade(app(), id, "accept", cb))).getString("status"));
        // The trade is already accepted, so a second decision fails with FAIL_BAD_INPUT.
        assertEquals(PbClient.FAIL_BAD_INPUT, failKind(cb -> PbClient.decideTrade(app(), id, "decline", cb)));
    }

    @Test
    public void theWordHuntPoolAndItsGemsOncePerClaim() throws Exception {
        HuntSync.HuntWord lumi = null;
        for (HuntSync.HuntWord w : HuntSync.pool(app())) if (w.w.equals("lumi")) lumi = w;
        assertEquals("moon", lumi.g);
        String me = (String) both[1].get("user_id");
        // One item was found by this user and one by another id, under the claim "h1".
        JSONArray items = new JSONArray(Arrays.asList(json("i", 0, "w", "lumi", "by", me), json("i", 1, "w", "po", "by", "someone")));
        int start = GemsStore.getBalance(app(), pid);
        int earned = HuntSync.credit(app(), "h1", items, true, me, false);
        // The total is earnAmount(5) plus earnAmount(10).
        assertEquals(GemsStore.earnAmount(5) + GemsStore.earnAmount(10), earned);
        // Crediting claim "h1" again returns 0, so the balance grows only by the first amount.
        assertEquals(0, HuntSync.credit(app(), "h1", items, true, me, false));
        assertEquals(start + earned, GemsStore.getBalance(app(), pid));
    }

    @Test
    public void theSharedDrawingInAFamilyRoomGoesThroughTheServer() throws Exception {
        JSONObject stroke = json("c", "#7C3AED", "w", 0.022, "pts", new JSONArray("[[0.1,0.1],[0.5,0.5]]"));
        JSONObject first = ok(cb -> DrawingSync.postOp(app(), "stroke", "s1", stroke, cb));
        use(both[0]);
        // Ana fetches every op after 0 and sees Ben's one stroke with his user id.
        JSONObject ops = ok(cb -> DrawingSync.fetchOpsAfter(app(), 0, cb));
        assertEquals(1, ops.getJSONArray("ops").length());
        assertEquals(both[1].get("user_id"), ops.getJSONArray("ops").getJSONObject(0).getString("user_id"));
        assertTrue(((JSONObject) ok(cb -> DrawingSync.saveDrawing(app(), cb))).getBoolean("saved"));
        // The fresh canvas gets a new drawing_no, and fetching ops after 0 on it returns none.
        JSONObject fresh = ok(cb -> DrawingSync.freshCanvas(app(), cb));
        assertNotEquals(first.getInt("drawing_no"), fresh.getInt("drawing_no"));
        assertEquals(0, ((JSONObject) ok(cb -> DrawingSync.fetchOpsAfter(app(), 0, cb))).getJSONArray("ops").length());
        // An op kind other than the ones the server accepts, here "smudge" with no data, fails
        // with FAIL_BAD_INPUT.
        assertEquals(PbClient.FAIL_BAD_INPUT, failKind(cb -> DrawingSync.postOp(app(), "smudge", "s2", null, cb)));
        JSONArray gallery = ok(cb -> DrawingSync.fetchGallery(app(), cb));
        assertEquals(2, gallery.length());   // the first page and its saved copy, newest first
        assertTrue(gallery.getJSONObject(0).getInt("drawing_no") > gallery.getJSONObject(1).getInt("drawing_no"));
        // Only Ben drew on the page, so the newest gallery entry lists him alone as author.
        assertEquals("[\"Ben\"]", gallery.getJSONObject(0).getJSONArray("authors").toString());
    }
}
