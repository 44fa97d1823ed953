package com.lornebex.app;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The bottom tab bar of the tab pages: 0 Home, 1 Practice, 2 Words, 3 Family, 4 League. */
public final class Tabs {

    private Tabs() {}

    private static final String[] LABELS = {"Home", "Practice", "Words", "Family", "League"};
    private static final int[] ICONS = {R.drawable.ic_nav_home, R.drawable.ic_nav_practice,
            R.drawable.ic_nav_words, R.drawable.ic_nav_family, R.drawable.ic_nav_league};

    private static Class<?> screen(int index) {
        switch (index) {
            case 0: return HomeActivity.class;
            case 1: return PracticeActivity.class;
            case 2: return WordsActivity.class;
            case 3: return FamilyRoomActivity.class;
            case 4: return LeaderboardActivity.class;
            default: return null;
        }
    }

    /** Appends the bar as the last child of root; it touches neither the window nor the content view. */
    public static void attach(Activity a, LinearLayout root, int selectedIndex) {
        LinearLayout bar = Ui.row(a);
        bar.setBackgroundColor(0xFFFFFFFF);
        bar.setPadding(0, Ui.dp(a, 6), 0, Ui.dp(a, 8));
        for (int i = 0; i < LABELS.length; i++) {
            final Class<?> target = screen(i);
            if (target == null) continue;
            boolean on = i == selectedIndex;
            LinearLayout tab = new LinearLayout(a);
            tab.setOrientation(LinearLayout.VERTICAL);
            tab.setGravity(Gravity.CENTER_HORIZONTAL);
            ImageView icon = new ImageView(a);
            icon.setImageResource(ICONS[i]);
            icon.setAlpha(on ? 1f : 0.4f);
            tab.addView(icon, new LinearLayout.LayoutParams(Ui.dp(a, 26), Ui.dp(a, 26)));
            TextView label = Ui.tv(a, LABELS[i], 12, on ? 0xFF7C3AED : 0xFF6B6580, on);
            label.setGravity(Gravity.CENTER_HORIZONTAL);
            tab.addView(label);
            tab.setOnClickListener(v -> {
                // Guidebook marks Home's tab but is not Home, so the screen's class decides.
                if (a.getClass() == target) return;
                // CLEAR_TOP makes the tab's screen anew (as it is now) and stacks no second copy.
                Intent in = new Intent(a, target);
                in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                a.startActivity(in);
                a.overridePendingTransition(R.anim.lornebex_open_enter, R.anim.lornebex_open_exit);
            });
            bar.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        root.addView(bar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
