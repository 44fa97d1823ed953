package com.lornebex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The Munan Strilan card hub: packs, collection and deck, the tutorial and the boss duels, family
 * duels on the server and nearby duels.
 */
public class MoonBattleActivity extends Activity {

    private LinearLayout page;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.WHITE);
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 20);
        page.setPadding(pad, pad, pad, pad);
        scroll.addView(page);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        fillPage();
    }

    // ---- packs, collection, deck, tutorial and boss duels ----

    private List<Cards.Card> lastPull; // the cards of the pack opened last, shown until the screen closes

    private void packsAndDeck(LinearLayout into) {
        String pid = Store.activeId(this);
        Cards.grantStarterIfNeeded(this, pid);
        // The deck is built from the collection until the player owns a full, legal 40.
        if (!DuelSync.savedDeckReady(this, pid)) {
            List<Cards.Card> auto = Cards.autoBuild(this, pid);
            List<String> ids = new ArrayList<>();
            for (Cards.Card k : auto) ids.add(k.id);
            if (ids.size() == 40) Cards.saveDeck(this, pid, ids);
        }
        LinearLayout head = Ui.row(this);
        head.addView(Ui.iconButton(this, "<", v -> finish()));
        head.addView(Ui.heading(this, "Moon Battle", 24, 0xFF4C1D95));
        into.addView(head);
        into.addView(Ui.tv(this, "Munan Strilan: collect cards, build a deck of 40, duel the bosses.", 14, 0xFF6B6580, false));

        into.addView(Ui.sectionHeader(this, "Packs", 0xFF6B6580));
        LinearLayout packs = Ui.card(this);
        int n = Cards.packs(this, pid);
        packs.addView(Ui.tv(this, n > 0 ? "You have " + n + " pack" + (n == 1 ? "" : "s") + " to open."
                : "No packs right now. Lessons earn up to 3 a day (" + Cards.lessonPacksToday(this, pid)
                + " today), and boss wins earn more.", 15, 0xFF232033, true));
        if (n > 0) {
            Button open = Ui.purpleButton(this, "Open a pack");
            open.setOnClickListener(v -> { lastPull = Cards.openPack(this, pid, new Random()); fillPage(); });
            packs.addView(open, spaced());
        }
        if (lastPull != null) {
            packs.addView(Ui.tv(this, "New in your collection:", 13, 0xFF7C3AED, true));
            packs.addView(cardFlow(lastPull, pid, false));
        }
        into.addView(packs);

        into.addView(Ui.sectionHeader(this, "Collection \u00b7 " + Cards.totalOwned(this, pid) + " cards, "
                + Cards.distinctOwned(this, pid) + " different", 0xFF6B6580));
        List<Cards.Card> owned = new ArrayList<>();
        for (Cards.Card k : Cards.allPlayable(this)) if (Cards.count(this, pid, k.id) > 0) owned.add(k);
        into.addView(cardFlow(owned, pid, true));

        into.addView(Ui.sectionHeader(this, "Deck and duels", 0xFF6B6580));
        LinearLayout duels = Ui.card(this);
        duels.addView(Ui.tv(this, DuelSync.savedDeckReady(this, pid)
                ? "Your deck: 40 cards, built from your best. Ready to duel."
                : "Your deck: " + Cards.autoBuild(this, pid).size() + " of 40 cards. Open more packs to fill it.",
                15, 0xFF232033, true));
        boolean tutDone = getSharedPreferences("munan_strilan_" + (pid == null || pid.isEmpty() ? "solo" : pid),
                MODE_PRIVATE).getBoolean("tutorial_done", false);
        Button tut = tutDone ? Ui.ghostButton(this, "Replay the First Duel")
                : Ui.pillButton(this, "First Duel with Star", true);
        tut.setOnClickListener(v -> startActivity(new Intent(this, FamilyDuelActivity.class)
                .putExtra("tutorial", true)));
        duels.addView(tut, spaced());
        Button bosses = Ui.purpleButton(this, "Boss duels");
        bosses.setOnClickListener(v -> startActivity(new Intent(this, DuelPickActivity.class)));
        duels.addView(bosses, spaced());
        into.addView(duels);
    }

    private LinearLayout.LayoutParams spaced() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 10);
        return lp;
    }

    /** Builds the page: on resume, and again after a pack is opened. */
    private void fillPage() {
        page.removeAllViews();
        packsAndDeck(page);
        familyDuels(page);
        nearbyDuels(page);
    }

    /** Small cards in wrapping rows; with counts, each card shows how many copies are owned. */
    private View cardFlow(List<Cards.Card> cards, String pid, boolean counts) {
        FlowLayout flow = new FlowLayout(this);
        flow.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        for (Cards.Card k : cards) {
            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.addView(CardUi.mini(this, k, 74, Cards.isKnown(this, pid, k)),
                    new LinearLayout.LayoutParams(Ui.dp(this, 74), Ui.dp(this, 104)));
            if (counts) cell.addView(Ui.tv(this, "x" + Cards.count(this, pid, k.id), 12, 0xFF6B6580, true));
            flow.addView(cell);
        }
        return flow;
    }

    // ---- family duels on the server ----

    private void familyDuels(LinearLayout into) {
        // Names are written out in full here so this section needs no imports of its own.
        final Activity a = this;
        final int ink = 0xFF232033, grey = 0xFF6B6580;
        into.addView(Ui.sectionHeader(a, "Family duels", grey));
        final LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        into.addView(box);
        if (!PbClient.inRoom(a)) {
            box.addView(Ui.tv(a, "Join your family on the Family tab to duel each other.", 14, grey, false));
            return;
        }
        final String pid = Store.activeId(a), me = PbClient.userId(a);
        final boolean deckReady = DuelSync.savedDeckReady(a, pid);
        DuelSync.publishBeacon(a, pid);
        new Runnable() {
            @Override public void run() {
                final Runnable again = this;
                DuelSync.listSessions(a, new PbClient.Cb<JSONArray>() {
                    @Override public void onOk(JSONArray rows) {
                        if (isFinishing() || box.getParent() == null) return;   // the page was rebuilt
                        box.removeAllViews();
                        final boolean[] polling = {false};
                        Set<String> open = new HashSet<>();
                        // Open challenges this player is in: newest first, one line each.
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject row = rows.optJSONObject(i);
                            if (!DuelSync.isDuelRow(row) || "finished".equals(row.optString("state"))) continue;
                            JSONObject p = row.optJSONObject("payload");
                            final boolean host = me.equals(p.optString("challenger"));
                            final boolean live = "live".equals(p.optString("phase"));
                            if (!host && !me.equals(p.optString("opponent"))) continue;
                            if (!live && System.currentTimeMillis() - PbClient.parseDateMs(row.optString("created")) > DuelSync.STALE_MS) continue;
                            final String sid = row.optString("id");
                            final String other = p.optString(host ? "opponent" : "challenger");
                            final String otherName = p.optString(host ? "opponentName" : "challengerName");
                            open.add(other);
                            final LinearLayout item = new LinearLayout(a);
                            item.setOrientation(LinearLayout.VERTICAL);
                            final TextView line = Ui.tv(a, host ? "Waiting for " + otherName + " to accept."
                                    : otherName + " challenges you to a duel!", 15, ink, true);
                            item.addView(line);
                            box.addView(item);
                            final Intent go = new Intent(a, FamilyDuelActivity.class)
                                    .putExtra("familySession", sid).putExtra("oppId", other).putExtra("oppName", otherName);
                            SessionSync.listAnswers(a, sid, new PbClient.Cb<JSONArray>() {
                                @Override public void onOk(JSONArray answers) {
                                    if (isFinishing() || box.getParent() == null) return;
                                    JSONObject theirs = DuelSync.duelOf(DuelSync.rowForUser(answers, other));
                                    JSONObject mine = DuelSync.duelOf(DuelSync.rowForUser(answers, me));
                                    Button b;
                                    if (host && theirs != null && theirs.optBoolean("declined")) {
                                        line.setText(otherName + " said not this time.");
                                    } else if ((host && theirs != null && theirs.optJSONArray("deck") != null) || (!host && mine != null)) {
                                        if (mine != null && mine.optBoolean("declined")) { item.setVisibility(View.GONE); return; }
                                        // the opponent accepted: the challenger's table opens by itself
                                        if (host && !live) { line.setText(otherName + " accepted!"); startActivity(go); return; }
                                        line.setText("Your duel with " + otherName + " is on.");
                                        item.addView(b = Ui.purpleButton(a, "Back to the duel"));
                                        b.setOnClickListener(v -> startActivity(go));
                                    } else if (host) {
                                        if (!polling[0]) { polling[0] = true; box.postDelayed(again, 3000); }
                                    } else if (!deckReady) {
                                        item.addView(Ui.tv(a, "Build your 40-card deck to accept.", 13, grey, false));
                                    } else {
                                        item.addView(b = Ui.purpleButton(a, "Accept"));
                                        b.setOnClickListener(v -> DuelSync.acceptChallenge(a, pid, sid, new PbClient.Cb<JSONObject>() {
                                            @Override public void onOk(JSONObject r) { startActivity(go); }
                                            @Override public void onFail(PbClient.Fail f) { line.setText(f.message); }
                                        }));
                                        item.addView(b = Ui.ghostButton(a, "Not now"));
                                        b.setOnClickListener(v -> DuelSync.declineChallenge(a, sid, new PbClient.Cb<JSONObject>() {
                                            @Override public void onOk(JSONObject r) { item.setVisibility(View.GONE); }
                                            @Override public void onFail(PbClient.Fail f) { line.setText(f.message); }
                                        }));
                                    }
                                }
                                @Override public void onFail(PbClient.Fail f) { line.setText(f.message); }
                            });
                        }
                        // Everyone else's readiness beacon, with a challenge when both decks are ready.
                        for (Map.Entry<String, JSONObject> e : DuelSync.beaconsOf(rows).entrySet()) {
                            if (me.equals(e.getKey()) || open.contains(e.getKey()) || e.getValue() == null) continue;
                            final String other = e.getKey(), otherName = e.getValue().optString("name", "Family member");
                            boolean ready = e.getValue().optBoolean("deckReady", false);
                            final TextView line = Ui.tv(a, otherName + (ready ? " is ready to duel." : " is still building a deck."), 15, ink, true);
                            box.addView(line);
                            if (!ready || !deckReady) continue;
                            Button b = Ui.purpleButton(a, "Challenge " + otherName);
                            b.setOnClickListener(v -> DuelSync.createChallenge(a, pid, other, otherName, new PbClient.Cb<JSONObject>() {
                                @Override public void onOk(JSONObject session) { again.run(); }
                                @Override public void onFail(PbClient.Fail f) { line.setText(f.message); }
                            }));
                            box.addView(b);
                        }
                        if (box.getChildCount() == 0) box.addView(Ui.tv(a, "Nobody in your family has a duel deck yet.", 14, grey, false));
                        if (!deckReady) box.addView(Ui.tv(a, "Build your 40-card deck to challenge your family.", 13, grey, false));
                    }
                    @Override public void onFail(PbClient.Fail f) {
                        if (box.getParent() == null) return;
                        box.removeAllViews();
                        box.addView(Ui.tv(a, f.message, 14, grey, false));
                    }
                });
            }
        }.run();
    }

    // ---- nearby duels ----

    private void nearbyDuels(LinearLayout into) {
        into.addView(Ui.sectionHeader(this, "Nearby duels", 0xFF6B6580));
        boolean room = NearbyRoom.isActive();
        Button b = Ui.ghostButton(this, room ? "Duel in the nearby room" : "Play nearby");
        // With a room open the duel sheet opens; without one, the lobby to host or join a room.
        b.setOnClickListener(v -> startActivity(new Intent(this,
                room ? NearbyDuelActivity.class : NearbyLobbyActivity.class)));
        into.addView(b);
    }
}
