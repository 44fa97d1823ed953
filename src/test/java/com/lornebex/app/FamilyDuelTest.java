package com.lornebex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.lornebex.stubs.FamilyServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.lornebex.app.Online.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Two accounts on the family server play a family duel from the card hub to its end screen (needs assets/cards.json). */
@RunWith(RobolectricTestRunner.class)
public class FamilyDuelTest {

    private FamilyServer server;

    @Before public void up() throws Exception { server = start(); }
    @After public void down() throws Exception { stop(server); }

    /** A saved, owned 40-card deck from the catalogue's plain cards. */
    private static void deck(String pid) {
        List<String> ids = new ArrayList<>();
        for (Cards.Card k : Cards.all(app()))
            for (int n = 0; n < Math.min(2, k.copyLimit()) && ids.size() < 40 && k.boss == 0; n++) {
                Cards.grantCopy(app(), pid, k.id);
                ids.add(k.id);
            }
        Cards.saveDeck(app(), pid, ids);
        assertTrue(DuelSync.savedDeckReady(app(), pid));
    }

    private JSONObject duel() {
        for (JSONObject row : server.rows("sessions")) if (DuelSync.isDuelRow(row)) return row;
        return null;
    }

    private int moves(Object userId) {
        for (JSONObject row : server.rows("session_answers"))
            if (row.optString("user").equals(userId)) return DuelSync.movesOf(row).length();
        return 0;
    }

    /** The next screen the activity starts, letting the main looper's clock run. */
    private static Intent next(Activity a) {
        Intent[] in = {null};
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return (in[0] = shadowOf(a).getNextStartedActivity()) != null;
        });
        return in[0];
    }

    @Test
    public void twoAccountsPlayAFamilyDuelToItsEndScreen() throws Exception {
        String pid = Store.addProfile(app(), "Mia", "#7C3AED").getString("id");
        Store.setActive(app(), pid);
        deck(pid);
        Map<String, ?>[] both = family();
        DuelSync.publishBeacon(app(), pid);   // Ben's deck is ready
        await(() -> server.rows("sessions").size() == 1);

        // Ana challenges Ben from the card hub
        use(both[0]);
        Activity anaHub = Robolectric.buildActivity(MoonBattleActivity.class).setup().get();
        await(() -> shows(anaHub, "Challenge Ben"));
        tap(anaHub, "Challenge Ben");
        await(() -> shows(anaHub, "Waiting for Ben to accept."));

        // Ben accepts on his hub, and his table opens
        use(both[1]);
        Activity benHub = Robolectric.buildActivity(MoonBattleActivity.class).setup().get();
        await(() -> shows(benHub, "Accept"));
        tap(benHub, "Accept");
        await(() -> shadowOf(benHub).peekNextStartedActivity() != null);
        Intent benTable = shadowOf(benHub).getNextStartedActivity();
        assertEquals(both[0].get("user_id"), benTable.getStringExtra("oppId"));

        // Ana's hub sees the acceptance and opens her table in family mode
        use(both[0]);
        Intent anaTable = next(anaHub);
        assertEquals(FamilyDuelActivity.class.getName(), anaTable.getComponent().getClassName());
        assertEquals(benTable.getStringExtra("familySession"), anaTable.getStringExtra("familySession"));
        assertEquals("Ben", anaTable.getStringExtra("oppName"));

        // Ana moves first, then leaves the duel: a loss for her
        Activity ana = Robolectric.buildActivity(FamilyDuelActivity.class, anaTable).setup().get();
        await(() -> shows(ana, "END TURN"));
        tap(ana, "END TURN");
        tap(ana, "Leave");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent anaEnd = next(ana);
        assertEquals(FamilyDuelEndActivity.class.getName(), anaEnd.getComponent().getClassName());
        assertFalse(anaEnd.getBooleanExtra("iWon", true));
        // on the server: her moves (end of turn, resign, finish) and the finished duel
        await(() -> "finished".equals(duel().optString("state")) && moves(both[0].get("user_id")) == 3);

        // Ben's table folds her moves: he wins, with the purse, and sees his end screen
        use(both[1]);
        int gems = GemsStore.getBalance(app(), pid);
        Activity ben = Robolectric.buildActivity(FamilyDuelActivity.class, benTable).setup().get();
        Intent benEnd = next(ben);
        assertTrue(benEnd.getBooleanExtra("iWon", false));
        assertEquals(1, benEnd.getIntExtra("myWins", 0));
        assertEquals(gems + GemsStore.earnAmount(DuelSync.PURSE), GemsStore.getBalance(app(), pid));
        Activity end = Robolectric.buildActivity(FamilyDuelEndActivity.class, benEnd).setup().get();
        assertTrue(shows(end, benEnd.getStringExtra("whyLine")));
        assertEquals(both[1].get("user_id"), duel().getJSONObject("payload").getString("winner"));
    }
}
