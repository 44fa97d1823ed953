package com.lornebex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Locale;

/** The boss picker: bosses 1 to 20, each with its wins, opening a boss duel. */
public class DuelPickActivity extends Activity {

    private static final int BOSSES = 20;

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

    /** Rebuilt on every resume, so the wins of a duel just played show. */
    @Override
    protected void onResume() {
        super.onResume();
        page.removeAllViews();
        String pid = Store.activeId(this);
        LinearLayout head = Ui.row(this);
        head.addView(Ui.iconButton(this, "<", v -> finish()));
        head.addView(Ui.heading(this, "Boss duels", 24, 0xFF4C1D95));
        page.addView(head);
        page.addView(Ui.tv(this, "A first win over a boss earns 2 packs, every win after it 1. "
                + "Beat a boss and its card is Known for you.", 14, 0xFF6B6580, false));
        for (int n = 1; n <= BOSSES; n++) {
            // Each boss fights with its own card of the catalogue, which also gives its name and portrait.
            Cards.Card own = null;
            for (Cards.Card k : Cards.all(this)) if (k.boss == n) own = k;
            String name = own != null ? own.name : "Boss " + n;
            String asset = own != null && "boss".equals(own.artKind) ? own.artRef
                    : String.format(Locale.US, "boss_%02d.png", n);
            int wins = Cards.bossWins(this, pid, n);
            LinearLayout row = Ui.card(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            Cards.Card portrait = new Cards.Card();
            portrait.artKind = "boss";
            portrait.artRef = asset;
            Bitmap art = CardUi.artBitmap(this, portrait);
            if (art != null) {
                ImageView iv = new ImageView(this);
                iv.setImageBitmap(art);
                LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48));
                ilp.rightMargin = Ui.dp(this, 12);
                row.addView(iv, ilp);
            }
            LinearLayout text = new LinearLayout(this);
            text.setOrientation(LinearLayout.VERTICAL);
            text.addView(Ui.tv(this, "BOSS " + n + " OF " + BOSSES, 11, 0xFF7C3AED, true));
            text.addView(Ui.heading(this, name, 17, 0xFF232033));
            text.addView(Ui.tv(this, wins == 0 ? "Not beaten yet" : "Beaten " + wins + (wins == 1 ? " time" : " times"),
                    13, 0xFF6B6580, false));
            row.addView(text);
            final int boss = n;
            row.setOnClickListener(v -> startActivity(new Intent(this, FamilyDuelActivity.class)
                    .putExtra("boss", boss).putExtra("bossName", name).putExtra("bossAsset", asset)));
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.topMargin = Ui.dp(this, 10);
            page.addView(row, rlp);
        }
    }
}
