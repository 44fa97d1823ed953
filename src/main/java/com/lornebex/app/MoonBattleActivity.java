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
    }

    // ---- nearby duels (issue 7) ----

    private void nearbyDuels(LinearLayout into) {
        into.addView(Ui.sectionHeader(this, "Nearby duels", 0xFF6B6580));
        boolean room = NearbyRoom.isActive();
        android.widget.Button b = Ui.ghostButton(this, room ? "Duel in the nearby room" : "Play nearby");
        // With a room open the duel sheet opens; without one, the lobby to host or join a room.
        b.setOnClickListener(v -> startActivity(new android.content.Intent(this,
                room ? NearbyDuelActivity.class : NearbyLobbyActivity.class)));
        into.addView(b);
    }
}
