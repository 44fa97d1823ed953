package com.lornebex.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The Practice tab: the practice games; each game's "Arcade" button finishes it back to here. */
public class PracticeActivity extends Activity {

    /** The game ids the games pass to Arcade.finish, in the order listed. */
    static final String[] GAME_IDS = {"listendash", "shadow"};
    private static final String[] TITLES = {"Listening Dash", "Shadow"};
    private static final String[] SUBS = {"Hear a word, pick what it means. 60 seconds.",
            "Listen, say the phrase back, compare."};
    private static final int[] LOGOS = {R.drawable.game_logo_listening, R.drawable.game_logo_shadow};
    private static final Class<?>[] SCREENS = {ListenDashActivity.class, ShadowActivity.class};

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(0xFFFFFFFF);
        int p = Ui.dp(this, 22);
        TextView title = Ui.heading(this, "Practice", 25, 0xFF4C1D95);
        title.setPadding(p, p, p, Ui.dp(this, 12));
        page.addView(title);

        for (int i = 0; i < SCREENS.length; i++) {
            final Class<?> screen = SCREENS[i];
            LinearLayout card = Ui.card(this);
            LinearLayout row = Ui.row(this);
            ImageView logo = new ImageView(this);
            logo.setImageResource(LOGOS[i]);
            row.addView(logo, new LinearLayout.LayoutParams(Ui.dp(this, 56), Ui.dp(this, 56)));
            LinearLayout words = new LinearLayout(this);
            words.setOrientation(LinearLayout.VERTICAL);
            words.setPadding(Ui.dp(this, 14), 0, 0, 0);
            words.addView(Ui.heading(this, TITLES[i], 19, 0xFF232033));
            words.addView(Ui.tv(this, SUBS[i], 14, 0xFF6B6580, false));
            row.addView(words, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            card.addView(row);
            card.setOnClickListener(v -> startActivity(new Intent(this, screen)));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = p; lp.rightMargin = p; lp.bottomMargin = Ui.dp(this, 12);
            page.addView(card, lp);
        }
        page.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1f));
        Tabs.attach(this, page, 1);
        setContentView(page);
    }
}
