/*
 * Builds a screen that shows either the lobby (rooms found nearby, hosting, join by code) or, once
 * NearbyRoom reports an active room, that room's code, roster and actions. On each resume, listen
 * either hooks the room's NearbyDuelStore events or starts a NearbyClient browse, whose found
 * rooms feed render; onPause undoes both. Hosting hands a new NearbyHost to NearbyRoom. Joining
 * hands a NearbyClient to NearbyRoom, either for a found room or for a typed code dialed at a
 * gateway address. render rebuilds the whole column each time.
 */
package com.lornebex.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Play nearby: host a room on this phone, or find and join one on the same Wi-Fi. The room
 * lives on in NearbyRoom when this screen closes; from it open the Nearby duel and the shared
 * drawing. While a room is open, NearbyDuelStore's listener is the room listener.
 */
public class NearbyLobbyActivity extends Activity {

    private static final int INK = 0xFF232033, MUTED = 0xFF6B6580;

    private LinearLayout col;
    private EditText codeBox;
    /** Browses for rooms while no room is open. */
    private NearbyClient finder;
    /**
     * Replaced by each onFoundChanged list and by a fresh empty list on pause, so an old list
     * never shows after a return.
     */
    private List<NearbyClient.FoundRoom> found = new ArrayList<>();
    /**
     * note shows above the lobby and hotspotNote only in the host's room view; an empty value
     * shows nothing.
     */
    private String note = "", hotspotNote = "";
    /** A room was open here; reachedRoom: it was really reached (hosting, or the host's state came). */
    private boolean wasInRoom, reachedRoom;

    /**
     * Hooked only from listen to onPause; when the room ends, onState starts browsing again before
     * it redraws, so the lobby returns with a live search.
     */
    private final NearbyDuelStore.Events events = new NearbyDuelStore.Events() {
        @Override public void onState() {
            if (isFinishing()) return;
            if (!NearbyRoom.isActive()) listen();   // the room ended: browse again
            render();
        }
        @Override public void onPeerGone() { if (!isFinishing()) render(); }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.WHITE);
        LinearLayout top = Ui.row(this);
        top.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), 0);
        top.addView(Ui.iconButton(this, "<", v -> finish()));
        top.addView(Ui.heading(this, "Play nearby", 22, INK));
        page.addView(top);
        ScrollView scroll = new ScrollView(this);
        col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 20);
        col.setPadding(pad, Ui.dp(this, 8), pad, pad);
        scroll.addView(col);
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(page);
        codeBox = new EditText(this);
        codeBox.setHint("Room code, like munan 34");
        codeBox.setSingleLine(true);
    }

    @Override protected void onResume() {
        super.onResume();
        listen();
        render();
    }

    @Override protected void onPause() {
        NearbyDuelStore.clearEvents(this);
        // finder goes back to null because listen builds a new client only while finder is null.
        if (finder != null) { finder.stopDiscovery(); finder = null; }
        found = new ArrayList<>();
        super.onPause();
    }

    /** In a room: take the room's events. Else: browse for rooms. */
    private void listen() {
        if (NearbyRoom.isActive()) {
            NearbyDuelStore.hook(this);
            NearbyDuelStore.setEvents(this, events);
        } else if (finder == null) {
            finder = new NearbyClient(this);
            finder.setListener(new NearbyClient.Listener() {
                @Override public void onFoundChanged(List<NearbyClient.FoundRoom> rooms) {
                    found = rooms;
                    if (!isFinishing()) render();
                }
                // This listener only uses discovery; its connection callbacks do nothing.
                @Override public void onConnected(String you, JSONObject state) {}
                @Override public void onMessage(JSONObject frame) {}
                @Override public void onHostGone() {}
                @Override public void onDisconnected(String reason) {}
            });
            finder.startDiscovery();
        }
    }

    private String pid() { return NearbyTradeStore.myPid(this); }

    private String myName() { return NearbyDuelStore.myDisplayName(this, pid()); }

    private void host() {
        String code = NearbyCodes.mint();
        NearbyHost h = new NearbyHost(this);
        // Until the room is up this screen hears how the start went; then the stores take over.
        h.setListener(new NearbyHost.Listener() {
            @Override public void onStarted(JSONObject info) { handOver(); }
            @Override public void onHostError(String message) { note = message; handOver(); }
            @Override public void onGuestJoined(JSONObject member) {}
            @Override public void onGuestLeft(String userId) {}
            @Override public void onAnswers(String userId, JSONObject answers, int score) {}
            @Override public void onChat(JSONObject message) {}
            @Override public void onCustom(JSONObject message) {}
        });
        // Browsing stops first, so the listen in handOver finds an active room and hooks its
        // events instead of browsing again.
        stopFinder();
        h.start(code, myName() + "'s room", myName(), PbClient.avatarKey(this), pid());
        // NearbyRoom adopts the host before onStarted arrives, so render already shows the room
        // view with its code while the advertisement is pending.
        NearbyRoom.adoptHost(h, code);
        note = "";
        render();
    }

    /**
     * hook runs even on a finishing screen, while listen and render run only on a live one.
     */
    private void handOver() {
        NearbyDuelStore.hook(this);
        if (!isFinishing()) { listen(); render(); }
    }

    private void join(NearbyClient.FoundRoom room, InetAddress addr, String code) {
        // The browsing client, when there is one, is reused for the connection; stopFinder only
        // stops its discovery and clears the field, so c still works.
        NearbyClient c = finder != null ? finder : new NearbyClient(this);
        stopFinder();
        // A found room carries its own code; a manual join dials the fixed NearbyHost.PORT, which
        // a host binds only when that port is free.
        if (room != null) c.connect(room, myName(), PbClient.avatarKey(this), pid());
        else c.connectManual(addr, NearbyHost.PORT, code, myName(), PbClient.avatarKey(this), pid());
        NearbyRoom.adoptGuest(c, room != null ? room.code : code);
        note = "";
        listen();
        render();
    }

    private void joinByCode() {
        String code = codeBox.getText().toString().trim();
        if (code.isEmpty()) { note = "Type the code the host phone shows."; render(); return; }
        // The host is the gateway of its own hotspot.
        InetAddress gw = NearbyClient.gatewayAddress(this);
        // Without a known gateway the hotspot gateway from NearbyCodes is tried; if that lookup
        // fails, the method returns without a note.
        try { if (gw == null) gw = InetAddress.getByName(NearbyCodes.hotspotGateway()); }
        catch (Exception e) { return; }
        join(null, gw, code);
    }

    private void stopFinder() {
        if (finder != null) finder.stopDiscovery();
        finder = null;
    }

    /**
     * Clears both notes and both room flags as well, so the next render shows the plain lobby
     * rather than an ended-room message.
     */
    private void leave() {
        NearbyRoom.stop();
        NearbyRoom.stopHotspot();
        hotspotNote = "";
        note = "";
        wasInRoom = reachedRoom = false;
        listen();
        render();
    }

    private void hotspot() {
        // From API 33 the hotspot needs the nearby Wi-Fi devices permission; older versions need
        // fine location.
        String perm = Build.VERSION.SDK_INT >= 33
                ? "android.permission.NEARBY_WIFI_DEVICES" : Manifest.permission.ACCESS_FINE_LOCATION;
        if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult, which calls hotspot again on a
            // grant.
            requestPermissions(new String[] {perm}, 1);
            return;
        }
        hotspotNote = "Opening a hotspot...";
        render();
        NearbyRoom.startHotspot(this, new NearbyRoom.HotspotEvents() {
            @Override public void onHotspotReady(String ssid, String pass) {
                hotspotNote = "Other phones join the Wi-Fi " + ssid + " with the password " + pass + ".";
                render();
            }
            @Override public void onHotspotFailed(String reason) { hotspotNote = reason; render(); }
            @Override public void onHotspotStopped() { hotspotNote = ""; render(); }
        });
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        // Only the first result is checked, since hotspot asks for a single permission.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) hotspot();
        else { hotspotNote = "Nearby play needs the Wi-Fi permission for a hotspot."; render(); }
    }

    // ---------- views ----------

    private void render() {
        col.removeAllViews();
        if (NearbyRoom.isActive()) {
            wasInRoom = true;
            NearbyClient c = NearbyRoom.client();
            // The |= keeps reachedRoom true once hosting or a host state has been seen, until the
            // room is left or its end is reported below.
            reachedRoom |= NearbyRoom.isHost() || (c != null && c.lastRoomState() != null);
            renderRoom();
            return;
        }
        // Runs once after the room goes. A join whose code no host accepted never got a state, so
        // it reads "No room answered that code"; a room that was reached reads "ended". The flags
        // reset so the next render keeps that note.
        if (wasInRoom) {
            note = reachedRoom ? "The nearby room has ended." : "No room answered that code.";
            wasInRoom = reachedRoom = false;
        }
        if (!note.isEmpty()) add(Ui.tv(this, note, 14, 0xFF4C1D95, true), 8);
        add(Ui.tv(this, "Play with phones on the same Wi-Fi, no internet needed.", 14, MUTED, false), 8);
        add(button(Ui.purpleButton(this, "Host a room"), v -> host()), 14);
        add(Ui.sectionHeader(this, "Rooms nearby", MUTED), 12);
        if (found.isEmpty()) add(Ui.tv(this, "Looking for rooms on this Wi-Fi...", 14, MUTED, false), 0);
        for (NearbyClient.FoundRoom r : found) {
            String label = r.roomName + " \u00b7 " + r.hostName + " \u00b7 " + r.code;
            add(button(Ui.ghostButton(this, label), v -> join(r, null, null)), 8);
        }
        add(Ui.sectionHeader(this, "Join by code", MUTED), 12);
        // col.removeAllViews has already detached it, but the check also covers any other parent,
        // since a view can have only one; reusing the box keeps the typed code across redraws.
        if (codeBox.getParent() != null) ((ViewGroup) codeBox.getParent()).removeView(codeBox);
        add(codeBox, 0);
        add(button(Ui.ghostButton(this, "Join by code"), v -> joinByCode()), 8);
    }

    private void renderRoom() {
        add(Ui.sectionHeader(this, "Room code", MUTED), 0);
        add(Ui.heading(this, NearbyRoom.code(), 28, 0xFF7C3AED), 0);
        boolean host = NearbyRoom.isHost();
        NearbyClient c = NearbyRoom.client();
        // A guest counts as in the room only once its client has a room state; until then it shows
        // "Joining".
        String status = host ? "You are hosting. Other phones find this room in Play nearby."
                : (c != null && c.lastRoomState() != null ? "You are in the room." : "Joining the room...");
        add(Ui.tv(this, status, 14, MUTED, false), 6);
        if (host) {
            if (!hotspotNote.isEmpty()) add(Ui.tv(this, hotspotNote, 14, INK, true), 8);
            // The hotspot button is offered only to the host, and only while no hotspot is live.
            if (!NearbyRoom.hotspotLive())
                add(button(Ui.ghostButton(this, "No Wi-Fi here? Open a hotspot"), v -> hotspot()), 8);
        }
        add(Ui.sectionHeader(this, "In the room", MUTED), 12);
        JSONArray roster = NearbyDuelStore.roster();
        String me = NearbyDuelStore.myTransportId();
        // The roster may be null before the store has one, and entries that are not objects are
        // skipped; the entry whose user equals this phone's transport id gets " (you)".
        for (int i = 0; roster != null && i < roster.length(); i++) {
            JSONObject m = roster.optJSONObject(i);
            if (m == null) continue;
            String name = m.optString("name", "") + (me.equals(m.optString("user")) ? " (you)" : "");
            add(Ui.tv(this, name, 16, INK, true), 4);
        }
        String trade = NearbyTradeStore.doorNote(this, pid());
        if (!trade.isEmpty()) add(Ui.tv(this, trade, 14, 0xFF4C1D95, true), 10);
        add(button(Ui.purpleButton(this, "Duel"),
                v -> startActivity(new Intent(this, NearbyDuelActivity.class))), 16);
        add(button(Ui.pillButton(this, "Draw together", true),
                v -> startActivity(new Intent(this, DrawingActivity.class))), 10);
        add(button(Ui.ghostButton(this, "Leave the room"), v -> leave()), 10);
    }

    private static Button button(Button b, View.OnClickListener l) {
        b.setOnClickListener(l);
        return b;
    }

    private void add(View v, int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, topDp);
        col.addView(v, lp);
    }
}
