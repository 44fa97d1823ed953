package com.lornebex.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * The Munan Strilan card hub. SKELETON: issue 5 fills packsAndDeck (packs, deck, tutorial,
 * bosses), issue 6 fills familyDuels (challenges on the server), issue 7 fills nearbyDuels.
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
        page.removeAllViews();
        packsAndDeck(page);
        familyDuels(page);
        nearbyDuels(page);
    }

    // ---- packs, collection, deck, tutorial and boss duels (issue 5) ----

    private void packsAndDeck(LinearLayout into) {
    }

    // ---- family duels on the server (issue 6) ----

    private void familyDuels(LinearLayout into) {
        // Names are written out in full here so this section needs no imports of its own.
        final android.app.Activity a = this;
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
                DuelSync.listSessions(a, new PbClient.Cb<org.json.JSONArray>() {
                    @Override public void onOk(org.json.JSONArray rows) {
                        if (isFinishing() || box.getParent() == null) return;   // the page was rebuilt
                        box.removeAllViews();
                        final boolean[] polling = {false};
                        java.util.Set<String> open = new java.util.HashSet<>();
                        // Open challenges this player is in: newest first, one line each.
                        for (int i = 0; i < rows.length(); i++) {
                            org.json.JSONObject row = rows.optJSONObject(i);
                            if (!DuelSync.isDuelRow(row) || "finished".equals(row.optString("state"))) continue;
                            org.json.JSONObject p = row.optJSONObject("payload");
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
                            final android.widget.TextView line = Ui.tv(a, host ? "Waiting for " + otherName + " to accept."
                                    : otherName + " challenges you to a duel!", 15, ink, true);
                            item.addView(line);
                            box.addView(item);
                            final android.content.Intent go = new android.content.Intent(a, FamilyDuelActivity.class)
                                    .putExtra("familySession", sid).putExtra("oppId", other).putExtra("oppName", otherName);
                            SessionSync.listAnswers(a, sid, new PbClient.Cb<org.json.JSONArray>() {
                                @Override public void onOk(org.json.JSONArray answers) {
                                    if (isFinishing() || box.getParent() == null) return;
                                    org.json.JSONObject theirs = DuelSync.duelOf(DuelSync.rowForUser(answers, other));
                                    org.json.JSONObject mine = DuelSync.duelOf(DuelSync.rowForUser(answers, me));
                                    android.widget.Button b;
                                    if (host && theirs != null && theirs.optBoolean("declined")) {
                                        line.setText(otherName + " said not this time.");
                                    } else if ((host && theirs != null && theirs.optJSONArray("deck") != null) || (!host && mine != null)) {
                                        if (mine != null && mine.optBoolean("declined")) { item.setVisibility(android.view.View.GONE); return; }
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
                                        b.setOnClickListener(v -> DuelSync.acceptChallenge(a, pid, sid, new PbClient.Cb<org.json.JSONObject>() {
                                            @Override public void onOk(org.json.JSONObject r) { startActivity(go); }
                                            @Override public void onFail(PbClient.Fail f) { line.setText(f.message); }
                                        }));
                                        item.addView(b = Ui.ghostButton(a, "Not now"));
                                        b.setOnClickListener(v -> DuelSync.declineChallenge(a, sid, new PbClient.Cb<org.json.JSONObject>() {
                                            @Override public void onOk(org.json.JSONObject r) { item.setVisibility(android.view.View.GONE); }
                                            @Override public void onFail(PbClient.Fail f) { line.setText(f.message); }
                                        }));
                                    }
                                }
                                @Override public void onFail(PbClient.Fail f) { line.setText(f.message); }
                            });
                        }
                        // Everyone else's readiness beacon, with a challenge when both decks are ready.
                        for (java.util.Map.Entry<String, org.json.JSONObject> e : DuelSync.beaconsOf(rows).entrySet()) {
                            if (me.equals(e.getKey()) || open.contains(e.getKey()) || e.getValue() == null) continue;
                            final String other = e.getKey(), otherName = e.getValue().optString("name", "Family member");
                            boolean ready = e.getValue().optBoolean("deckReady", false);
                            final android.widget.TextView line = Ui.tv(a, otherName + (ready ? " is ready to duel." : " is still building a deck."), 15, ink, true);
                            box.addView(line);
                            if (!ready || !deckReady) continue;
                            android.widget.Button b = Ui.purpleButton(a, "Challenge " + otherName);
                            b.setOnClickListener(v -> DuelSync.createChallenge(a, pid, other, otherName, new PbClient.Cb<org.json.JSONObject>() {
                                @Override public void onOk(org.json.JSONObject session) { again.run(); }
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

    // ---- nearby duels (issue 7) ----

    private void nearbyDuels(LinearLayout into) {
    }
}
