/*
 * Shows the duel screen for a nearby room, rebuilding one scrolling column from scratch whenever a
 * compact state signature changes. Rendering branches on whether the room is active and on
 * NearbyDuelStore.phase(): "live" gets a start card, "incoming" gets an accept-or-decline prompt,
 * and every other phase shares the challenge sheet. While resumed in an active room, the activity
 * registers store events and runs a 2.5-second main-thread tick that re-designates the peer, calls
 * retell and re-renders only on a signature change; onPause stops both. Button taps go through
 * NearbyDuelStore and then re-render, and launchArena starts FamilyDuelActivity at most once per
 * duel id.
 */
package com.lornebex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * The duel screen for a nearby room. What it shows is decided by
 * NearbyDuelStore.phase(): the challenge sheet, an incoming challenge, or the
 * live card. When the duel goes live it launches FamilyDuelActivity.
 */
public class NearbyDuelActivity extends Activity {
    /**
     * Set once in onCreate from Store.activeId; it keys our saved-deck checks and is passed to
     * sendChallenge and acceptChallenge.
     */
    private String pid = "";
    private String myName = "Me";

    private LinearLayout rootCol;
    /**
     * Signature at the last render. It starts empty, and signature() always begins with "room|" or
     * "noroom|", so the first comparison never matches.
     */
    private String lastSignature = "";
    /**
     * Duel id of the last arena launch, so a second tap on Start duel, or Start duel after
     * acceptTapped already launched, does not open the arena twice.
     */
    private String launchedArenaFor = "";

    private final Handler tickHandler = new Handler(Looper.getMainLooper());
    /**
     * Keeps onResume from posting a second copy of tick; onPause clears it, and so does tick
     * itself once the activity is finishing.
     */
    private boolean tickRunning;
    /**
     * Runs on the main looper so it can rebuild views directly; it stops rescheduling only when
     * the activity is finishing or onPause removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (isFinishing()) {
                tickRunning = false;
                return;
            }
            // Store calls happen only in an active room, but the signature check still runs, so a
            // room that ends flips "room|" to "noroom|" and shows the ended message.
            if (NearbyRoom.isActive()) {
                NearbyDuelStore.designatePeer();
                NearbyDuelStore.retell(NearbyDuelActivity.this);
            }
            if (!signature().equals(lastSignature)) render();
            // The self-post is what keeps the loop alive; removeCallbacks in onPause is the only
            // other way it stops.
            tickHandler.postDelayed(this, 2500);
        }
    };

    /**
     * onState skips the rebuild when nothing visible changed; onPeerGone renders without checking
     * the signature.
     */
    private final NearbyDuelStore.Events events = new NearbyDuelStore.Events() {
        @Override public void onState() { if (!isFinishing() && !signature().equals(lastSignature)) render(); }
        @Override public void onPeerGone() { if (!isFinishing()) render(); }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Both values are read only here and are not refreshed on later resumes.
        pid = Store.activeId(this);
        myName = NearbyDuelStore.myDisplayName(this, pid);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(0xFFFFFFFF);
        page.addView(header());
        View sep = new View(this);
        sep.setBackgroundColor(0xFFE7E2F5);
        page.addView(sep, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 2)));

        ScrollView scroll = new ScrollView(this);
        rootCol = new LinearLayout(this);
        rootCol.setOrientation(LinearLayout.VERTICAL);
        rootCol.setPadding(Ui.dp(this, 20), Ui.dp(this, 16),
            Ui.dp(this, 20), Ui.dp(this, 24));
        scroll.addView(rootCol);
        // Zero height with weight 1 makes the scroll view fill all the space under the header.
        page.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(page);
        // This first render runs before onResume hooks into the store, so it shows whatever the
        // store already holds.
        render();
    }

    @Override protected void onResume() {
        super.onResume();
        if (!NearbyRoom.isActive()) {
            // The room has ended; render shows that instead of a duel prompt.
            render();
            return;
        }
        // Events are registered before the peer is designated and hello and sync go out; the
        // render afterwards shows the store as it stands after those calls.
        NearbyDuelStore.hook(this);
        NearbyDuelStore.setEvents(this, events);
        NearbyDuelStore.designatePeer();
        NearbyDuelStore.sendHello(this);
        NearbyDuelStore.sendSync();
        render();
        if (!tickRunning) {
            tickRunning = true;
            tickHandler.postDelayed(tick, 2500);
        }
    }

    @Override protected void onPause() {
        // With the tick removed and events cleared, nothing rebuilds while paused; the next
        // onResume in an active room restarts both.
        tickRunning = false;
        tickHandler.removeCallbacks(tick);
        NearbyDuelStore.clearEvents(this);
        super.onPause();
    }

    /**
     * Pipe-joined string of every value the screens read, ending in the record as, for example,
     * "|3-1". Equal signatures mean render would produce the same views, which is why the tick and
     * onState compare it.
     */
    private String signature() {
        StringBuilder s = new StringBuilder();
        s.append(NearbyRoom.isActive() ? "room|" : "noroom|");
        s.append(NearbyDuelStore.phase()).append('|');
        s.append(NearbyDuelStore.duelId()).append('|');
        s.append(NearbyDuelStore.peerTid()).append('|');
        s.append(NearbyDuelStore.peerName()).append('|');
        s.append(NearbyDuelStore.peerStateKnown()).append('|');
        s.append(NearbyDuelStore.peerReady()).append('|');
        s.append(NearbyDuelStore.peerDeckCount()).append('|');
        s.append(NearbyDuelStore.otherCount()).append('|');
        s.append(DuelSync.savedDeckReady(this, pid)).append('|');
        s.append(DuelSync.savedDeckIds(this, pid).size());
        // The record is keyed by peerName here, the same key renderIncoming uses.
        int[] rec = DuelSync.nearbyRecord(this, NearbyDuelStore.peerName());
        s.append('|').append(rec[0]).append('-').append(rec[1]);
        return s.toString();
    }

    private void render() {
        // Saved before rebuilding so the next comparison is against what is now on screen;
        // removeAllViews means every render starts from an empty column.
        lastSignature = signature();
        rootCol.removeAllViews();

        if (!NearbyRoom.isActive()) {
            rootCol.addView(Ui.tv(this,
                "The nearby room has ended. Open Play nearby to start a new one.",
                14, 0xFF6B6580, true));
            return;
        }

        // Comparing with "live".equals(phase) means a null phase falls through to the sheet rather
        // than throwing.
        String phase = NearbyDuelStore.phase();
        if ("live".equals(phase)) {
            renderLiveCard();
            return;
        }
        if ("incoming".equals(phase)) {
            renderIncoming();
            return;
        }
        // Every other phase shares the same sheet; the declined note
        // and the button swap are the only things that change.
        renderSheet(phase);
    }

    /**
     * The sheet the challenger (and an idle room) sees: who you are, who they are,
     * both sides' readiness, the record, and the challenge button.
     */
    private void renderSheet(String phase) {
        // With no other member there is no one to challenge, so the sheet is replaced by a waiting
        // message.
        JSONObject other = NearbyDuelStore.firstOtherMember();
        if (other == null) {
            TextView empty = Ui.tv(this,
                "Waiting for another phone to join the room.", 15, 0xFF6B6580, true);
            empty.setGravity(Gravity.CENTER_HORIZONTAL);
            rootCol.addView(empty);
            return;
        }

        String their = NearbyDuelStore.peerName();
        // Name fallback order: the store's peer name, then the member JSON's "name", then the
        // fixed "The other player".
        if (their == null || their.isEmpty()) their = other.optString("name", "The other player");

        boolean outgoing = "outgoing".equals(phase);
        boolean declined = "declined".equals(phase);

        TextView who = Ui.heading(this, "Duel " + their + "?", 22, 0xFF232033);
        who.setGravity(Gravity.CENTER_HORIZONTAL);
        rootCol.addView(who);

        if (NearbyDuelStore.otherCount() > 1) {
            TextView many = Ui.tv(this,
                "This room holds more than two phones. A duel challenges the first "
                    + "other player: " + their + ".", 12, 0xFF6B6580, true);
            many.setGravity(Gravity.CENTER_HORIZONTAL);
            addSpaced(many, 6);
        }

        // our side
        boolean myReady = DuelSync.savedDeckReady(this, pid);
        int myCount = DuelSync.savedDeckIds(this, pid).size();
        // Passing mine=true means an unready deck shows our saved card count, for example "32
        // cards saved."
        addSpaced(deckSide(myName, myReady, myCount, true, myReady), 14);

        TextView vs = Ui.heading(this, "VS", 15, 0xFF8A6A1F);
        vs.setGravity(Gravity.CENTER_HORIZONTAL);
        addSpaced(vs, 8);

        // their side, as their phone last reported it
        if (!NearbyDuelStore.peerStateKnown()) {
            addSpaced(deckLine(their + "'s deck",
                "No deck shared yet."), 8);
        } else if (NearbyDuelStore.peerReady()) {
            // Because ready is true, deckSide shows the fixed 40-card status; the count only
            // appears in the not-ready text for our own side.
            addSpaced(deckSide(their, true, NearbyDuelStore.peerDeckCount(), false, true), 8);
        } else {
            addSpaced(deckLine(their + "'s deck",
                their + "'s deck is not ready yet."), 8);
        }

        // the record against this player
        int[] rec = DuelSync.nearbyRecord(this, their);
        String line = DuelSync.recordLine(rec[0], rec[1], their);
        // An empty record line means no record heading is added.
        if (!line.isEmpty()) {
            TextView r = Ui.heading(this, line, 15, 0xFF8A6A1F);
            r.setGravity(Gravity.CENTER_HORIZONTAL);
            addSpaced(r, 12);
        }

        TextView rulesNote = Ui.tv(this,
            their + " accepts on their phone. First whose Friends all fall, loses.",
            13, 0xFF6B6580, true);
        rulesNote.setGravity(Gravity.CENTER_HORIZONTAL);
        addSpaced(rulesNote, 12);

        if (declined) {
            // Reason "deck" gets the deck-not-ready note; any other reason reads as a plain
            // refusal.
            String why = NearbyDuelStore.declineWhy();
            TextView note = Ui.heading(this,
                "deck".equals(why)
                    ? their + "'s deck is not ready yet." : their + " said no thanks.",
                14, 0xFF4C1D95);
            note.setGravity(Gravity.CENTER_HORIZONTAL);
            addSpaced(note, 10);
        }

        if (outgoing) {
            // The disabled purple button works as a status label while the challenge is pending.
            Button waiting = Ui.purpleButton(this,
                "Challenge sent. Waiting for " + their + ".");
            waiting.setEnabled(false);
            addSpaced(waiting, 16);

            Button cancel = Ui.ghostButton(this, "Cancel challenge");
            cancel.setOnClickListener(v -> {
                NearbyDuelStore.cancelChallenge();
                // Rendering right away shows the cancelled state without waiting up to 2.5 seconds
                // for the tick.
                render();
            });
            addSpaced(cancel, 10);
        } else {
            Button challenge = Ui.purpleButton(this, "Send challenge");
            // their was reassigned above, so the lambda needs an effectively final copy.
            final String finalTheir = their;
            challenge.setOnClickListener(v -> sendChallengeTapped(finalTheir));
            addSpaced(challenge, 16);

            Button notNow = Ui.ghostButton(this, "Not now");
            // Leaving with Not now only finishes the activity; the store is not told anything.
            notNow.setOnClickListener(v -> finish());
            addSpaced(notNow, 10);
        }
    }

    /** Another phone has challenged us. */
    private void renderIncoming() {
        String who = NearbyDuelStore.peerName();
        // Unlike the sheet, there is no member-JSON fallback here, only the fixed text.
        if (who == null || who.isEmpty()) who = "The other player";

        LinearLayout ask = new LinearLayout(this);
        ask.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFFDF3DC);
        bg.setCornerRadius(Ui.dp(this, 20));
        bg.setStroke(Ui.dp(this, 2), 0xFFC99A2E);
        ask.setBackground(bg);
        ask.setPadding(Ui.dp(this, 18), Ui.dp(this, 16),
            Ui.dp(this, 18), Ui.dp(this, 16));

        TextView headline = Ui.heading(this, who + " wants to duel", 19, 0xFF4C1D95);
        headline.setGravity(Gravity.CENTER_HORIZONTAL);
        ask.addView(headline);

        // The 40-card figure is fixed text, not a count read from the challenger.
        String deck = who + "'s deck \u00b7 40 cards \u00b7 live, phone to phone";
        TextView sub = Ui.tv(this, deck, 13, 0xFF6B6580, true);
        sub.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams sp = matchLp();
        sp.topMargin = Ui.dp(this, 4);
        ask.addView(sub, sp);

        int[] rec = DuelSync.nearbyRecord(this, who);
        String line = DuelSync.recordLine(rec[0], rec[1], who);
        if (!line.isEmpty()) {
            TextView r = Ui.heading(this, line, 14, 0xFF8A6A1F);
            r.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams rp = matchLp();
            rp.topMargin = Ui.dp(this, 8);
            ask.addView(r, rp);
        }

        rootCol.addView(ask);

        Button accept = Ui.purpleButton(this, "Accept duel");
        accept.setOnClickListener(v -> acceptTapped());
        addSpaced(accept, 18);

        Button decline = Ui.ghostButton(this, "No thanks");
        decline.setOnClickListener(v -> {
            // Reason "no" is the counterpart of the "deck" reason acceptTapped sends when our deck
            // is missing.
            NearbyDuelStore.declineChallenge("no");
            render();
        });
        addSpaced(decline, 10);
    }

    /** The duel is live. One button opens the arena. */
    private void renderLiveCard() {
        String their = NearbyDuelStore.peerName();
        if (their == null || their.isEmpty()) their = "The other player";

        TextView title = Ui.heading(this,
            NearbyDuelStore.iAmChallenger()
                ? their + " accepted. The duel is ready."
                : "You accepted. The duel is ready.", 18, 0xFF232033);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        rootCol.addView(title);

        Button go = Ui.purpleButton(this, "Start duel");
        // launchArena may do nothing if there is no setup yet or this duel id was already
        // launched.
        go.setOnClickListener(v -> launchArena());
        addSpaced(go, 18);
    }

    /** Sending is guarded, just as accepting is. */
    private void sendChallengeTapped(String their) {
        // Checks run in order: our deck, then whether the peer shared state, then whether the peer
        // is ready. Only after all three pass does sendChallenge run; an empty return means there
        // was no one to send to.
        if (!DuelSync.savedDeckReady(this, pid)) {
            Toast.makeText(this,
                "Your deck is not ready yet. Build your 40 in the Deck builder first.",
                Toast.LENGTH_LONG).show();
            return;
        }
        if (!NearbyDuelStore.peerStateKnown()) {
            Toast.makeText(this, "No deck shared yet. Wait for " + their
                + "'s phone to share its deck.", Toast.LENGTH_LONG).show();
            return;
        }
        if (!NearbyDuelStore.peerReady()) {
            Toast.makeText(this, their + "'s deck is not ready yet.",
                Toast.LENGTH_LONG).show();
            return;
        }
        if (NearbyDuelStore.sendChallenge(this, pid).isEmpty()) {
            Toast.makeText(this, "There is no other phone in the room to duel.",
                Toast.LENGTH_LONG).show();
            return;
        }
        // On success the re-render shows the outgoing phase with the cancel button.
        render();
    }

    /**
     * Accepting a duel you were challenged into. The deck is checked before the
     * handshake; without one the challenge is declined as "deck".
     */
    private void acceptTapped() {
        if (!DuelSync.savedDeckReady(this, pid)) {
            Toast.makeText(this,
                "Your deck is not ready yet. Build your 40 in the Deck builder first.",
                Toast.LENGTH_LONG).show();
            // After declining, render shows whatever phase the store now reports.
            NearbyDuelStore.declineChallenge("deck");
            render();
            return;
        }
        // A null setup means the challenge is gone; on success the arena opens immediately instead
        // of waiting for the live card.
        if (NearbyDuelStore.acceptChallenge(this, pid) == null) {
            // The challenge is no longer there to accept.
            Toast.makeText(this, "That challenge is gone. Ask for a fresh one.",
                Toast.LENGTH_LONG).show();
            render();
            return;
        }
        launchArena();
    }

    // Opens the arena once per duel id.
    private void launchArena() {
        JSONObject setup = NearbyDuelStore.setup();
        // With no setup or an empty duelId nothing launches, so a tap that comes too early is
        // simply ignored.
        if (setup == null) return;
        String key = setup.optString("duelId", "");
        if (key.isEmpty() || key.equals(launchedArenaFor)) return;
        // Recorded before startActivity, so if "abc" was launched, a later tap finds key equal to
        // "abc" and returns.
        launchedArenaFor = key;

        Intent i = new Intent(this, FamilyDuelActivity.class);
        // These two extras are all FamilyDuelActivity receives from this screen about the duel.
        i.putExtra("nearbyDuel", true);
        i.putExtra("duelId", key);
        startActivity(i);
    }

    // ---------- widgets ----------

    private View header() {
        LinearLayout h = new LinearLayout(this);
        h.setOrientation(LinearLayout.HORIZONTAL);
        h.setGravity(Gravity.CENTER_VERTICAL);
        h.setPadding(Ui.dp(this, 18), Ui.dp(this, 14),
            Ui.dp(this, 18), Ui.dp(this, 8));

        View back = Glyphs.of(this, Glyphs.CHEVRON_BACK, 24, 0xFF232033);
        // The back glyph finishes the activity, like Not now, without touching the store.
        back.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
            Ui.dp(this, 24), Ui.dp(this, 24));
        bp.rightMargin = Ui.dp(this, 12);
        h.addView(back, bp);

        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.addView(Ui.heading(this, "Duel", 21, 0xFF232033));
        titles.addView(Ui.tv(this, "Nearby room", 13, 0xFF7C3AED, true));
        h.addView(titles);
        return h;
    }

    /**
     * Status text is chosen by ready first, then mine: ready gives the fixed 40-card line; not
     * ready and mine gives, for example, "Your deck is not ready yet. 32 cards saved."; not ready
     * and theirs names the player.
     */
    private View deckSide(String who, boolean ready, int count, boolean mine, boolean deckKnown) {
        LinearLayout side = new LinearLayout(this);
        side.setOrientation(LinearLayout.VERTICAL);
        side.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFF5F3FF);
        bg.setCornerRadius(Ui.dp(this, 16));
        bg.setStroke(Ui.dp(this, 1), 0xFFDDD6FE);
        side.setBackground(bg);
        side.setPadding(Ui.dp(this, 14), Ui.dp(this, 12),
            Ui.dp(this, 14), Ui.dp(this, 12));

        TextView name = Ui.heading(this, who + "'s deck", 15, 0xFF232033);
        name.setGravity(Gravity.CENTER_HORIZONTAL);
        side.addView(name);

        String status = ready
            ? "40 cards \u00b7 saved and ready"
            : (mine
                ? "Your deck is not ready yet. " + count + " cards saved."
                : who + "'s deck is not ready yet.");
        TextView st = Ui.tv(this, status, 12, 0xFF6B6580, true);
        st.setGravity(Gravity.CENTER_HORIZONTAL);
        side.addView(st);
        return side;
    }

    /**
     * Same card style as deckSide, but with a caller-supplied status, used when the peer's deck
     * state is unknown or not ready.
     */
    private View deckLine(String name, String status) {
        LinearLayout side = new LinearLayout(this);
        side.setOrientation(LinearLayout.VERTICAL);
        side.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFF5F3FF);
        bg.setCornerRadius(Ui.dp(this, 16));
        bg.setStroke(Ui.dp(this, 1), 0xFFDDD6FE);
        side.setBackground(bg);
        side.setPadding(Ui.dp(this, 14), Ui.dp(this, 12),
            Ui.dp(this, 14), Ui.dp(this, 12));
        TextView n = Ui.heading(this, name, 15, 0xFF232033);
        n.setGravity(Gravity.CENTER_HORIZONTAL);
        side.addView(n);
        TextView st = Ui.tv(this, status, 12, 0xFF6B6580, true);
        st.setGravity(Gravity.CENTER_HORIZONTAL);
        side.addView(st);
        return side;
    }

    /**
     * Every sheet and prompt item below the first goes through here: full width, with the top
     * margin given in dp.
     */
    private void addSpaced(View v, int topDp) {
        LinearLayout.LayoutParams p = matchLp();
        p.topMargin = Ui.dp(this, topDp);
        rootCol.addView(v, p);
    }

    /**
     * A new params object on each call, so setting topMargin on one view never changes another's.
     */
    private LinearLayout.LayoutParams matchLp() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }
}
