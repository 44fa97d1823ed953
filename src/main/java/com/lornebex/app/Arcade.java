package com.lornebex.app;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shared scaffolding for the mini games: a standard game header, a shake,
 *  post-match rewards (XP + gems + best score), and a results screen with
 *  "Play again" / "Arcade". */
public final class Arcade {

    public static final String[] PRAISE = {"Nice.", "Clean.", "Good.", "Right.", "Sharp."};
    public static final String[] GENTLE = {"Not that one.", "Nope. Try again.", "Not quite."};

    private Arcade() {}

    /**
     * Flush a finished round: award match XP, award gems, record the per-game
     * best score (higher is better), and evaluate milestones. Call ONCE when a
     * game session ends.
     * @return "New best!" if this round set a new record with a positive score, otherwise "".
     */
    public static String finish(Activity a, String profileId, String gameId,
                                int score, int xpGain, int gemsGain) {
        // Rewards are granted before the best score is recorded, so they are paid whether or not
        // the round sets a record.
        EngagementStore.awardMatchXp(a, profileId, xpGain);
        QuestStore.recordXp(a, profileId, xpGain);
        GemsStore.earnGems(a, profileId, gemsGain);
        boolean newBest = EngagementStore.recordGameScore(a, profileId, gameId, score);
        // The play is recorded before checkMilestones runs, so the milestone check already counts
        // this round.
        BadgeStore.recordGamePlayed(a, profileId, gameId);
        BadgeStore.announce(a, BadgeStore.checkMilestones(a, profileId));
        // A score of 0 or less never shows "New best!", even if the store reports a record.
        return (newBest && score > 0) ? "New best!" : "";
    }

    /** Same as {@link #finish} but for "fewer is better" games — a smaller score wins. */
    public static String finishLow(Activity a, String profileId, String gameId,
                                   int score, int xpGain, int gemsGain) {
        EngagementStore.awardMatchXp(a, profileId, xpGain);
        QuestStore.recordXp(a, profileId, xpGain);
        GemsStore.earnGems(a, profileId, gemsGain);
        // Same steps as finish(), but the store compares with fewer-is-better.
        boolean newBest = EngagementStore.recordGameScoreLow(a, profileId, gameId, score);
        BadgeStore.recordGamePlayed(a, profileId, gameId);
        BadgeStore.announce(a, BadgeStore.checkMilestones(a, profileId));
        // The score > 0 guard applies here too, so a round scoring 0 never shows "New best!".
        return (newBest && score > 0) ? "New best!" : "";
    }

    /** The standard header: an exit X button, the game avatar, and the title.
     *  Returns the row. */
    public static LinearLayout gameHeader(Activity a, String title) {
        LinearLayout row = Ui.row(a);
        int pad = Ui.dp(a, 16);
        // The bottom padding is only 4dp, keeping the header close to the content below it.
        row.setPadding(pad, pad, pad, Ui.dp(a, 4));
        // Exit button.
        row.addView(Ui.iconButton(a, "X", v -> a.finish()));
        ImageView av = new ImageView(a);
        av.setImageResource(R.drawable.star_hello);
        av.setAdjustViewBounds(true);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(Ui.dp(a, 44), Ui.dp(a, 44));
        ap.leftMargin = Ui.dp(a, 8); ap.rightMargin = Ui.dp(a, 8);
        row.addView(av, ap);
        TextView t = Ui.heading(a, title, 22, 0xFF232033);
        // Width 0 with weight 1 lets the title take whatever width is left after the button and
        // the 44dp avatar.
        row.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    /** A quick horizontal shake. */
    public static void shake(Activity a, View v) {
        // Three chained 55ms steps: +10dp, then -10dp, then back to 0, about 165ms in all. Each
        // step starts in the previous step's end action, so they never overlap.
        v.animate().translationX(Ui.dp(a, 10)).setDuration(55)
            .withEndAction(() -> v.animate().translationX(-Ui.dp(a, 10)).setDuration(55)
                .withEndAction(() -> v.animate().translationX(0).setDuration(55)))
            .start();
    }

    /** Results screen: a celebration star, the verdict in big words, the optional
     *  record line, the reward lines, then two buttons — "Play again" and "Arcade". */
    public static void results(Activity a, LinearLayout page, String verdict, String sub,
                               String reward, String record, int xp, int gems, Runnable onAgain) {
        // Everything already on the page is removed, so this replaces the whole game screen.
        page.removeAllViews();
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        int side = Ui.dp(a, 24);

        ImageView star = new ImageView(a);
        star.setImageResource(R.drawable.star_proud);
        star.setAdjustViewBounds(true);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(Ui.dp(a, 150), Ui.dp(a, 150));
        sp.gravity = Gravity.CENTER_HORIZONTAL; sp.topMargin = Ui.dp(a, 40);
        page.addView(star, sp);

        TextView v = Ui.heading(a, verdict, 28, 0xFF232033);
        v.setGravity(Gravity.CENTER_HORIZONTAL); v.setPadding(0, Ui.dp(a, 16), 0, 0);
        page.addView(v);

        TextView s = Ui.tv(a, sub, 20, 0xFF8A6A1F, true);
        s.setGravity(Gravity.CENTER_HORIZONTAL); s.setPadding(0, Ui.dp(a, 8), 0, 0);
        page.addView(s);

        // The record line is shown only when non-empty, so passing the "" that finish() returns
        // leaves it out.
        if (record != null && !record.isEmpty()) {
            TextView r = Ui.tv(a, record, 18, 0xFF8A6A1F, true);
            r.setGravity(Gravity.CENTER_HORIZONTAL);
            page.addView(r);
        }

        TextView rw = Ui.tv(a, reward, 15, 0xFF6B6580, false);
        rw.setGravity(Gravity.CENTER_HORIZONTAL); rw.setPadding(0, Ui.dp(a, 4), 0, 0);
        page.addView(rw);

        // XP and gem amounts earned this round.
        TextView earned = Ui.tv(a, "+" + xp + " XP   +" + GemsStore.earnAmount(gems) + " moonies", 15, 0xFF6B6580,
                false);
        earned.setGravity(Gravity.CENTER_HORIZONTAL); earned.setPadding(0, Ui.dp(a, 4), 0, Ui.dp(a, 24));
        page.addView(earned);

        Button again = Ui.pillButton(a, "Play again", true);
        // Full width minus the 24dp side margins.
        LinearLayout.LayoutParams againLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        againLp.leftMargin = side; againLp.rightMargin = side; againLp.bottomMargin = Ui.dp(a, 10);
        page.addView(again, againLp);
        again.setOnClickListener(x -> onAgain.run());

        Button done = Ui.pillButton(a, "Arcade", false);
        LinearLayout.LayoutParams doneLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        doneLp.leftMargin = side; doneLp.rightMargin = side;
        page.addView(done, doneLp);
        // "Arcade" just finishes this Activity.
        done.setOnClickListener(x -> a.finish());
    }
}
