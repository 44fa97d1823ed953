/*
 * Shows the end-of-duel result screen, built entirely in code from Intent extras, and lets the
 * player ask for a rematch. onCreate reads the extras and builds the view tree, and the Rematch
 * button calls sendRematch. For family duels that goes through DuelSync.createChallenge and its
 * callback; for nearby duels it goes through NearbyDuelStore.sendChallenge. In nearby mode,
 * onResume hooks the store and registers nbEvents, and onPause removes them. onState then reads
 * the store's phase and setup to re-enable Rematch, hand off to NearbyDuelActivity, or launch the
 * next FamilyDuelActivity. duelId, launchedArenaFor and rematchBtn are the state shared between
 * the UI and those events.
 */
package com.lornebex.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONObject;

public class FamilyDuelEndActivity extends Activity {
    /**
     * duelId starts as "" and onCreate turns a missing extra into "", so the equals checks in
     * onState never compare against null.
     */
    private String pid, duelId = "", oppId, oppName;
    private boolean nearby;
    private Button rematchBtn;
    /**
     * Starts empty, but onState rejects an empty newDuelId before comparing, so the empty default
     * never matches a real setup.
     */
    private String launchedArenaFor = ""; // duel already launched from a rematch setup

    /**
     * Receives store events only between onResume and onPause, and only in nearby mode. A
     * departing peer needs no reaction here.
     */
    private final NearbyDuelStore.Events nbEvents = new NearbyDuelStore.Events() {
        public void onPeerGone() {}
        public void onState() {
            // Family duels never use the nearby store. Checking isFinishing stops a toast or a
            // second activity launch after this screen has already left.
            if (!nearby || isFinishing()) return;
            // The opponent declined: re-enable Rematch and say why.
            if ("declined".equals(NearbyDuelStore.phase())) {
                // The button is disabled only while a challenge from this screen is pending.
                // Seeing "declined" again, for example on the replay in onResume with the button
                // already enabled, therefore shows no second toast.
                if (rematchBtn != null && !rematchBtn.isEnabled()) {
                    rematchBtn.setEnabled(true); rematchBtn.setText("Rematch");
                    Toast.makeText(FamilyDuelEndActivity.this,
                        "deck".equals(NearbyDuelStore.declineWhy())
                            ? oppName + "'s deck is not ready yet."
                            : oppName + " said no thanks.", Toast.LENGTH_LONG).show();
                }
                return;
            }
            // A new challenge for a different duel is handed to NearbyDuelActivity and this screen
            // closes. An "incoming" phase for the duel just shown is ignored.
            if ("incoming".equals(NearbyDuelStore.phase())
                    && !NearbyDuelStore.duelId().equals(duelId)) {
                startActivity(new Intent(FamilyDuelEndActivity.this, NearbyDuelActivity.class));
                finish();
                return;
            }
            // A rematch: a fresh shared setup lands for a new duel.
            JSONObject setup = NearbyDuelStore.setup();
            if (setup == null) return;
            // A setup without a duelId yields "" and is dropped by the next check.
            String newDuelId = setup.optString("duelId", "");
            // Never re-launch the duel already on screen, nor one already launched.
            if (newDuelId.isEmpty() || newDuelId.equals(duelId)
                    || newDuelId.equals(launchedArenaFor)) return;
            // Only a live setup launches the next arena.
            if (!"live".equals(NearbyDuelStore.phase())) return;
            // The id is recorded before launching, so any later onState carrying the same setup
            // returns early instead of opening a second arena.
            launchedArenaFor = newDuelId;
            Intent go = new Intent(FamilyDuelEndActivity.this, FamilyDuelActivity.class);
            // These extras tell FamilyDuelActivity to run the new duel as a nearby duel with this
            // id.
            go.putExtra("nearbyDuel", true); go.putExtra("duelId", newDuelId);
            startActivity(go); finish();
        }
    };

    @Override protected void onResume() {
        super.onResume();
        // If the room has ended, nothing is hooked, and a Rematch tap then reports that the room
        // has ended.
        if (nearby && NearbyRoom.isActive()) {
            NearbyDuelStore.hook(this);
            NearbyDuelStore.setEvents(this, nbEvents);
            // onPause clears the events, so a decline, a live rematch setup or a new challenge that
            // arrived while paused is never delivered to onState. This repeats onState on return.
            nbEvents.onState();
        }
    }

    /**
     * Events are cleared before super.onPause, so no store callback reaches this screen while it
     * is paused.
     */
    @Override protected void onPause() { if (nearby) NearbyDuelStore.clearEvents(this); super.onPause(); }
    @Override protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        pid = Store.activeId(this);
        Intent in = getIntent();
        nearby = in.getBooleanExtra("nearby", false);
        duelId = in.getStringExtra("duelId"); if (duelId == null) duelId = "";
        boolean iWon = in.getBooleanExtra("iWon", false);
        oppId = in.getStringExtra("oppId");
        oppName = in.getStringExtra("oppName");
        // Missing names fall back to display defaults, so the title, toasts and note always have a
        // name to show.
        if (oppName == null || oppName.isEmpty()) oppName = "Family member";
        String myName = in.getStringExtra("myName");
        if (myName == null || myName.isEmpty()) myName = "You";
        String why = in.getStringExtra("whyLine"); if (why == null) why = "";
        String winCardId = in.getStringExtra("winCardId");
        // Numeric extras default to 0: a purse of 0 hides the moonies block, and zero wins are
        // passed to recordLine as they are.
        int winSpare = in.getIntExtra("winSpare", 0);
        boolean winStanding = in.getBooleanExtra("winStanding", false);
        int purse = in.getIntExtra("purse", 0);
        int myWins = in.getIntExtra("myWins", 0);
        int theirWins = in.getIntExtra("theirWins", 0);
        String famName = in.getStringExtra("famName"); if (famName == null) famName = "";

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);

        // Header
        LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL); head.setPadding(Ui.dp(this, 20), Ui.dp(this, 16), Ui.dp(this, 20), 0);
        View bk = Glyphs.of(this, Glyphs.CHEVRON_BACK, 22, 0xFF232033); bk.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams bkp = new LinearLayout.LayoutParams(Ui.dp(this, 22), Ui.dp(this, 22));
        bkp.rightMargin = Ui.dp(this, 12);
        head.addView(bk, bkp);
        LinearLayout ht = new LinearLayout(this); ht.setOrientation(LinearLayout.VERTICAL);
        ht.addView(Ui.heading(this, nearby ? "Nearby Duel" : "Family Duel", 20, 0xFF232033));
        // The subtitle names the room type. The family name is inserted only when the famName
        // extra was non-empty, e.g. "You vs Family member · Family room" with no family name.
        ht.addView(Ui.tv(this, nearby ? myName + " vs " + oppName + " · Nearby room"
                : myName + " vs " + oppName + (famName.isEmpty() ? "" : " · " + famName) + " · Family room",
            12, 0xFF7C3AED, true));
        // Zero width with weight 1 lets the title column take whatever width the back chevron
        // leaves.
        head.addView(ht, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        root.addView(head);

        ScrollView sc = new ScrollView(this);
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(Ui.dp(this, 22), Ui.dp(this, 14), Ui.dp(this, 22), Ui.dp(this, 24)); sc.addView(content);
        // Zero height with weight 1 makes the scroll area fill the space below the header, so the
        // header stays fixed while the content scrolls.
        root.addView(sc, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        // Result hero card
        LinearLayout heroCard = new LinearLayout(this); heroCard.setOrientation(LinearLayout.VERTICAL);
        heroCard.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable hb = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xFFFCEFC9, 0xFFFDF3DC});
        hb.setCornerRadius(Ui.dp(this, 22)); hb.setStroke(Ui.dp(this, 2), 0xFFF5C96B); heroCard.setBackground(hb);
        heroCard.setPadding(Ui.dp(this, 16), Ui.dp(this, 15), Ui.dp(this, 16), Ui.dp(this, 15));
        TextView ttl = Ui.heading(this, iWon ? "You beat " + oppName + "!" : oppName + " won this one.", 24, 0xFF4C1D95);
        ttl.setGravity(Gravity.CENTER_HORIZONTAL); heroCard.addView(ttl);
        TextView whyTv = Ui.tv(this, why, 13, 0xFF8A6A1F, true);
        whyTv.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        wp.topMargin = Ui.dp(this, 3); heroCard.addView(whyTv, wp);
        content.addView(heroCard);

        // The card that sealed the win
        Cards.Card winC = (winCardId != null && !winCardId.isEmpty()) ? Cards.byId(this, winCardId) : null;
        if (winC != null) {
            LinearLayout cardRow = new LinearLayout(this); cardRow.setGravity(Gravity.CENTER_HORIZONTAL);
            // Whether the active profile knows this card is passed to CardUi.build together with
            // the size 196.
            cardRow.addView(CardUi.build(this, winC, 196, Cards.isKnown(this, pid, winC)));
            LinearLayout.LayoutParams crp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            crp.topMargin = Ui.dp(this, 16); content.addView(cardRow, crp);

            // Capitalises the first letter of the rarity, e.g. "rare" becomes "Rare"; a null
            // rarity leaves the middle segment empty.
            String rareTxt = winC.rarity == null ? ""
                : winC.rarity.substring(0, 1).toUpperCase(Locale.US) + winC.rarity.substring(1);
            TextView cap = Ui.tv(this, winC.type + " · " + rareTxt
                + (iWon ? " · your winning Friend" : " · the winning Friend"), 11, 0xFF7C3AED, true);
            cap.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            cp.topMargin = Ui.dp(this, 10); content.addView(cap, cp);

            // winStanding picks the line. With winSpare 12 it reads "Still standing at the end,
            // with 12 HP to spare."
            TextView endSpec = Ui.tv(this, winStanding
                ? "Still standing at the end, with " + winSpare + " HP to spare."
                : "It fought to the very end.", 13, 0xFF6B6580, true);
            endSpec.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            ep.topMargin = Ui.dp(this, 2); content.addView(endSpec, ep);
        }

        // Moonies stat block (winner only)
        if (iWon && purse > 0) {
            LinearLayout mn = new LinearLayout(this); mn.setOrientation(LinearLayout.HORIZONTAL);
            mn.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams mnp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            mnp.topMargin = Ui.dp(this, 16);
            mn.addView(Glyphs.filled(this, Glyphs.COIN, 22, 0xFFF5C96B, 0xFFC99A2E),
                new LinearLayout.LayoutParams(Ui.dp(this, 22), Ui.dp(this, 22)));
            TextView pm = Ui.heading(this, "+" + purse + " moonies", 19, 0xFF8A6A1F);
            LinearLayout.LayoutParams pmp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            pmp.leftMargin = Ui.dp(this, 8); mn.addView(pm, pmp);
            content.addView(mn, mnp);
        }

        // Running record
        String rec = DuelSync.recordLine(myWins, theirWins, oppName);
        // recordLine may return an empty string, in which case no record line is added.
        if (!rec.isEmpty()) {
            TextView recv = Ui.heading(this, rec, 15, 0xFF8A6A1F);
            recv.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            rp.topMargin = Ui.dp(this, 14); content.addView(recv, rp);
        }

        // Actions
        rematchBtn = Ui.purpleButton(this, "Rematch");
        rematchBtn.setOnClickListener(v -> sendRematch());
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        bp.topMargin = Ui.dp(this, 18); content.addView(rematchBtn, bp);

        TextView bmBtn = Ui.tv(this, nearby ? "Back to the room" : "Back to Moon Battle", 14, 0xFF4C1D95, true);
        bmBtn.setGravity(Gravity.CENTER);
        GradientDrawable bmB = new GradientDrawable();
        bmB.setShape(GradientDrawable.RECTANGLE); bmB.setCornerRadius(Ui.dp(this, 16));
        bmB.setColor(0xFFFFFFFF); bmB.setStroke(Ui.dp(this, 2), 0xFFDDD6FE); bmBtn.setBackground(bmB);
        bmBtn.setPadding(0, Ui.dp(this, 13), 0, Ui.dp(this, 13));
        // Both this button and the header chevron simply finish, returning to whatever screen
        // opened this one.
        bmBtn.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams bmp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        bmp.topMargin = Ui.dp(this, 10); content.addView(bmBtn, bmp);

        TextView note = Ui.tv(this,
            "Rematch sends " + oppName + " a fresh challenge. No cards changed hands.", 12, 0xFFA7BFC0, true);
        note.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        np.topMargin = Ui.dp(this, 12); content.addView(note, np);

        setContentView(root);
    }

    private void sendRematch() {
        // Nearby rematches go through the room, so they do not need oppId.
        if (nearby) { sendNearbyRematch(); return; }
        // Without an opponent id a family rematch does nothing, with no message.
        if (oppId == null || oppId.isEmpty()) return;
        // The deck is checked before the button is disabled, so a failed check leaves Rematch
        // usable.
        if (!DuelSync.savedDeckReady(this, pid)) {
            Toast.makeText(this, "Your deck is not ready. Build your 40 first.", Toast.LENGTH_LONG).show();
            return;
        }
        // The button stays disabled while the request is in flight. onOk keeps it disabled and
        // changes its text, while onFail re-enables it for another try.
        rematchBtn.setEnabled(false);
        DuelSync.createChallenge(this, pid, oppId, oppName, new PbClient.Cb<JSONObject>() {
            public void onOk(JSONObject v) {
                // The callback can arrive after the screen has started finishing, so it then
                // leaves the UI alone.
                if (isFinishing()) return;
                rematchBtn.setText("Challenge sent. Waiting for " + oppName + ".");
            }
            public void onFail(PbClient.Fail why) {
                if (isFinishing()) return;
                rematchBtn.setEnabled(true);
                Toast.makeText(FamilyDuelEndActivity.this,
                    "The challenge could not be sent. Try again.", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void sendNearbyRematch() {
        if (!DuelSync.savedDeckReady(this, pid)) {
            Toast.makeText(this, "Your deck is not ready. Build your 40 first.", Toast.LENGTH_LONG).show();
            return;
        }
        // A rematch needs both an active room and the opponent still present in it.
        if (!NearbyRoom.isActive() || !NearbyDuelStore.peerInRoom()) {
            Toast.makeText(this, "The nearby room has ended. Open Play nearby to duel again.", Toast.LENGTH_LONG).show();
            return;
        }
        rematchBtn.setEnabled(false);
        // An empty result from sendChallenge counts as failure and re-enables the button. On
        // success the button stays disabled until onState sees "declined" or the screen moves on
        // to a new duel.
        if (NearbyDuelStore.sendChallenge(this, pid).isEmpty()) {
            rematchBtn.setEnabled(true);
            Toast.makeText(this, "The challenge could not be sent. Try again.", Toast.LENGTH_LONG).show();
            return;
        }
        rematchBtn.setText("Challenge sent. Waiting for " + oppName + ".");
    }
}
