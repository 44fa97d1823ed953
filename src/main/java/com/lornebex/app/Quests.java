/*
 * Builds a card listing the profile's daily quests from QuestStore, each with its title, a fill
 * bar and a progress/target label, under a header showing the moonie balance. The card view is
 * created once; refresh clears and refills it, and a successful claim calls refresh again on the
 * same card, so the balance and the slot's state update without replacing the view.
 */
package com.lornebex.app;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Daily quests card: today's quests with their progress, and a claim button that grants
 * moonies once a quest is done.
 */
public final class Quests {
    private Quests() {}

    /** Builds the daily-quests card; it is rebuilt in place after a claim. */
    public static LinearLayout buildCard(Activity a, String pid) {
        LinearLayout card = Ui.card(a);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(a, 4);
        lp.bottomMargin = Ui.dp(a, 12);
        card.setLayoutParams(lp);
        refresh(a, pid, card);
        return card;
    }

    private static void refresh(Activity a, String pid, LinearLayout card) {
        // Clearing first lets refresh run repeatedly on the same card without stacking duplicate
        // rows.
        card.removeAllViews();

        // Header row: title on the left, the current moonie balance on the right.
        LinearLayout head = Ui.row(a);
        head.addView(Ui.tv(a, "Today's quests", 18, 0xFF232033, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        View coin = Glyphs.filled(a, Glyphs.COIN, 20, 0xFFF5C96B, 0xFFC99A2E);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(Ui.dp(a, 20), Ui.dp(a, 20));
        clp.rightMargin = Ui.dp(a, 6);
        head.addView(coin, clp);
        // The balance is read on each rebuild, so after a claim it already includes the reward.
        head.addView(Ui.tv(a, String.valueOf(GemsStore.getBalance(a, pid)), 16, 0xFF8A6A1F, true));
        card.addView(head);

        for (int i = 0; i < QuestStore.QUESTS_PER_DAY; i++) {
            String id = QuestStore.questId(a, pid, i);
            int target = QuestStore.targetOf(id);
            // Capped again for display, so the label never reads past the target, e.g. 50/50
            // rather than a larger number.
            int prog = Math.min(QuestStore.progress(a, pid, i), target);
            boolean done = QuestStore.isDone(a, pid, i);
            boolean claimed = QuestStore.claimed(a, pid, i);

            LinearLayout row = Ui.row(a);
            row.setPadding(0, Ui.dp(a, 10), 0, 0);

            LinearLayout info = new LinearLayout(a);
            info.setOrientation(LinearLayout.VERTICAL);
            info.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            info.addView(Ui.tv(a, QuestStore.titleOf(id), 15,
                    done ? 0xFF8A6A1F : 0xFF232033, true));
            // Progress bar + "progress/target" label.
            info.addView(progressBar(a, prog, target));
            TextView num = Ui.tv(a, prog + "/" + target, 12, 0xFF6B6580, false);
            num.setPadding(0, Ui.dp(a, 2), 0, 0);
            info.addView(num);
            row.addView(info);

            // Three outcomes per slot: done and unclaimed gets a claim button, done and claimed
            // gets a "Done" label, and an unfinished quest gets nothing beside its info.
            if (done && !claimed) {
                Button cl = Ui.pillButton(a, "CLAIM +" + QuestStore.rewardOf(id), true);
                cl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                cl.setMinHeight(Ui.dp(a, 44));
                // Copied into an effectively final local because the lambda cannot capture the
                // loop variable i, which keeps changing.
                final int slot = i;
                cl.setOnClickListener(v -> {
                    int won = QuestStore.claim(a, pid, slot);
                    // Only a positive payout rebuilds the card; a zero result, such as an already
                    // claimed slot or one reset by a date rollover, leaves the card as shown.
                    if (won > 0) {
                        Toast.makeText(a, "+" + won + " moonies. Nicely done.",
                                Toast.LENGTH_SHORT).show();
                        refresh(a, pid, card);
                    }
                });
                row.addView(cl);
            } else if (done) {
                TextView mark = Ui.tv(a, "Done", 14, 0xFF6B6580, true);
                mark.setPadding(Ui.dp(a, 12), 0, 0, 0);
                row.addView(mark);
            }
            card.addView(row);
        }
    }

    /** Two weighted views in a rounded track -- filled = progress. */
    private static View progressBar(Activity a, int prog, int target) {
        LinearLayout track = new LinearLayout(a);
        track.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(Ui.dp(a, 4));
        bg.setColor(0xFFEDE9FE);
        track.setBackground(bg);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(a, 8));
        tlp.topMargin = Ui.dp(a, 6);
        track.setLayoutParams(tlp);

        // Fraction of the track to fill, guarded against a zero target and capped at 1, e.g. 30 of
        // 50 gives 0.6.
        float frac = target <= 0 ? 0f : Math.min(1f, (float) prog / target);
        View fill = new View(a);
        GradientDrawable fg = new GradientDrawable();
        fg.setShape(GradientDrawable.RECTANGLE);
        fg.setCornerRadius(Ui.dp(a, 4));
        fg.setColor(0xFFF5C96B);
        fill.setBackground(fg);
        // Both weights have a floor of 0.02, so with no progress a sliver of fill still shows and
        // a full bar keeps a sliver of track: 0 gives weights 0.02 and 1.0, and 1.0 gives 1.0 and
        // 0.02.
        track.addView(fill, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, Math.max(frac, 0.02f)));
        track.addView(new View(a), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1f - frac, 0.02f)));
        return track;
    }
}
