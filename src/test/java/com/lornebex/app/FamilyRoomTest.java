package com.lornebex.app;

import android.app.Activity;
import android.content.Context;

import com.lornebex.stubs.FamilyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import static com.lornebex.app.Online.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Account and family room, on the Family tab against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FamilyRoomTest {

    private FamilyServer server;

    @Before public void up() throws Exception { server = start(); }
    @After public void down() throws Exception { stop(server); }

    @Test
    public void createAccountSignOutSignInAndRefresh() {
        ActivityController<FamilyRoomActivity> tab = Robolectric.buildActivity(FamilyRoomActivity.class).setup();
        Activity room = tab.get();
        type(room, "Email or username", "mia_moon");
        type(room, "Password (8 or more characters)", "secret123");
        type(room, "Your name, for a new account", "Mia");
        tap(room, "Create account");
        await(() -> shows(room, "Signed in as Mia."));
        assertEquals("mia_moon", server.rows("users").get(0).optString("username"));
        tap(room, "Sign out");
        assertFalse(PbClient.isSignedIn(room));
        type(room, "Email or username", "mia_moon");
        type(room, "Password (8 or more characters)", "wrong-one");
        tap(room, "Sign in");
        await(() -> shows(room, "That email, username, or password did not match. Try again."));
        type(room, "Password (8 or more characters)", "secret123");
        tap(room, "Sign in");
        await(() -> shows(room, "Signed in as Mia."));
        // a sign-in older than six hours is refreshed when the tab comes back
        String token = PbClient.token(room);
        room.getSharedPreferences("lornebex_online", Context.MODE_PRIVATE).edit().putLong("refresh_ts", 1).commit();
        tab.pause().resume();
        await(() -> !PbClient.token(room).equals(token));
        assertTrue(PbClient.isSignedIn(room));
    }

    @Test
    public void createJoinShowLeaveAndHealTheRoom() throws Exception {
        Map<String, ?>[] both = family();   // Ana creates Moonfolk, Ben joins by its code
        assertEquals(1, server.rows("families").size());
        assertEquals(2, server.rows("family_members").size());
        // Ben's tab shows the family and both members; his presence is written
        Activity ben = Robolectric.buildActivity(FamilyRoomActivity.class).setup().get();
        await(() -> shows(ben, "Ana") && shows(ben, "Ben"));
        assertTrue(shows(ben, "Moonfolk"));
        assertTrue(shows(ben, "Invite code: " + both[0].get("invite_code")));
        await(() -> server.rows("family_members").get(1).has("last_seen"));
        tap(ben, "Leave the family");
        await(() -> shows(ben, "Create a family"));
        assertEquals(1, server.rows("family_members").size());
        // Ana's phone forgot its room, but her membership is on the server: the tab takes it up
        // (once Ben's calls have landed: one heal runs at a time in the process)
        Online.settle();
        use(both[0]);
        PbClient.leaveRoomLocal(app());
        Activity ana = Robolectric.buildActivity(FamilyRoomActivity.class).setup().get();
        await(() -> shows(ana, "Moonfolk"));
        assertEquals(both[0].get("membership_id"), PbClient.membershipId(ana));
        tap(ana, "Card hub");
        assertEquals(MoonBattleActivity.class.getName(), shadowOf(ana).getNextStartedActivity().getComponent().getClassName());
    }
}
