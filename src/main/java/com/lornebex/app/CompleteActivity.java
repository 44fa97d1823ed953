/*
 * Builds a lesson-results page entirely in code. onCreate reads the results from the launching
 * Intent and stacks them in one vertical column: a halo, the buddy stage, headings, a gold XP
 * card, a row of stat tiles, an optional word from the next lesson, an optional card-pack notice
 * and a CONTINUE button. It then wraps the column in a ScrollView. The preview word comes from
 * peekForNextLesson, which walks the bundled curriculum through Curriculum. The packGranted field
 * carries the pack result across re-creation, so Cards.grantLessonPack runs only when there is no
 * saved state.
 */
package com.lornebex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CompleteActivity extends Activity {

    // A soft glowing disk behind the hero art
    private ImageView haloView(int sizeDp, int offsetDp) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(0xFFF5F3FF); // near-white blush
        ImageView iv = new ImageView(this);
        iv.setImageDrawable(g);
        // An oval GradientDrawable in a square slot of sizeDp by sizeDp renders as a circle.
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(Ui.dp(this, sizeDp), Ui.dp(this, sizeDp));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        // The two margins and the height always sum to zero: (offsetDp - 214) + sizeDp + (214 -
        // offsetDp - sizeDp) = 0. The halo therefore takes no net space in the column, and the
        // next child starts where the halo's slot began. With onCreate's 234 and -22, topPull is
        // -236 and bottomShift is 2.
        int topPull = offsetDp - 214; // negative shift upward (dp)
        lp.topMargin = Ui.dp(this, topPull);
        int bottomShift = 214 - offsetDp - sizeDp; // amount to pull content up (dp)
        lp.bottomMargin = Ui.dp(this, bottomShift);
        iv.setLayoutParams(lp);
        return iv;
    }

    // TOTAL XP card: cream face with a gold ring over a darker gold base showing 5dp below
    private LinearLayout goldXpCard(int xp) {
        // Darker gold base
        GradientDrawable fill = new GradientDrawable();
        fill.setShape(GradientDrawable.RECTANGLE);
        fill.setColor(0xFFC99A2E);
        fill.setCornerRadius(Ui.dp(this, 20));

        // Cream face with a gold ring stroke drawn on its own layer
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.RECTANGLE);
        ring.setColor(0xFFFDF3DC);
        ring.setStroke(Ui.dp(this, 2), 0xFFF5C96B);
        ring.setCornerRadius(Ui.dp(this, 20));

        // Layer 0 is the base and layer 1 the face; both use the same corner radius of 20, so
        // their outlines match except where the bottom inset exposes the base.
        LayerDrawable shadow = new LayerDrawable(new Drawable[]{fill, ring});
        // lift the face 5dp off the bottom so the base shows beneath it
        shadow.setLayerInset(1, 0, 0, 0, Ui.dp(this, 5));

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(shadow);
        int pad = Ui.dp(this, 18);
        // The extra 5 on the bottom padding matches the face's bottom inset, so the text stays
        // centred on the cream face instead of sitting over the exposed base strip.
        card.setPadding(pad, pad, pad, pad + Ui.dp(this, 5));

        TextView lbl = Ui.tv(this, "TOTAL XP", 12, 0xFF8A6A1F, true);
        lbl.setLetterSpacing(0.15f);
        card.addView(lbl);

        // The raw xp count is printed as is, so a launch without the extra shows 0.
        TextView amt = Ui.heading(this, String.valueOf(xp), 36, 0xFF8A6A1F);
        card.addView(amt);
        return card;
    }

    /**
     * Puts the given icon and the value text side by side in a centred row, with the small spaced
     * label underneath; onCreate hands the result to addTile, which sizes it within the tile row.
     */
    private LinearLayout statTile(View icon, String value, int valueColor, String label) {
        LinearLayout tile = Ui.card(this);
        tile.setGravity(Gravity.CENTER_HORIZONTAL);
        int p = Ui.dp(this, 10);
        int pv = Ui.dp(this, 14);
        tile.setPadding(p, pv, p, pv);

        LinearLayout row = Ui.row(this);
        row.setGravity(Gravity.CENTER);
        row.addView(icon);

        TextView v = Ui.heading(this, value, 18, valueColor);
        v.setPadding(Ui.dp(this, 6), 0, 0, 0);
        row.addView(v);
        tile.addView(row);

        TextView l = Ui.tv(this, label, 10, 0xFF6B6580, true);
        l.setGravity(Gravity.CENTER_HORIZONTAL);
        l.setLetterSpacing(0.08f);
        l.setPadding(0, Ui.dp(this, 4), 0, 0);
        tile.addView(l);
        return tile;
    }

    /**
     * Whether finishing this lesson granted a card pack; set once in onCreate and written to the
     * saved state, so a re-created activity shows the notice again without granting a second pack.
     */
    private boolean packGranted;

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // The key must match the one read back in onCreate when state is non-null.
        out.putBoolean("pack_granted", packGranted);
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Missing extras fall back to 0 or false, so a bare launch still renders with zero stats;
        // title may be null and is checked before use.
        int xp = getIntent().getIntExtra("xp", 0);
        int streak = getIntent().getIntExtra("streak", 0);
        int gems = getIntent().getIntExtra("gems", 0);
        boolean perfect = getIntent().getBooleanExtra("perfect", false);
        String lessonTitle = getIntent().getStringExtra("title");

        // Root: white page
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xFFFFFFFF);
        int pad = Ui.dp(this, 32);
        root.setPadding(pad, pad, pad, pad);

        // Soft blush halo sitting behind the hero image
        root.addView(haloView(234, -22), 0);

        // Hero image: the buddy stage with the proud star
        FrameLayout star = Buddy.buildStage(this, Store.activeId(this), 190, R.drawable.star_proud);
        LinearLayout.LayoutParams slp =
                new LinearLayout.LayoutParams(Ui.dp(this, 190), Ui.dp(this, 190));
        slp.gravity = Gravity.CENTER_HORIZONTAL;
        slp.bottomMargin = Ui.dp(this, 24);
        root.addView(star, slp);

        TextView title = Ui.heading(this, "Lesson done.", 31, 0xFF4C1D95);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(title);

        // A null or empty title adds no row, and the XP card moves up to follow the heading
        // directly.
        if (lessonTitle != null && !lessonTitle.isEmpty()) {
            TextView lt = Ui.tv(this, lessonTitle, 16, 0xFF6B6580, false);
            lt.setGravity(Gravity.CENTER_HORIZONTAL);
            lt.setPadding(0, Ui.dp(this, 6), 0, 0);
            root.addView(lt);
        }

        // Total XP card in brown gold
        LinearLayout xpCard = goldXpCard(xp);
        LinearLayout.LayoutParams xlp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        xlp.topMargin = Ui.dp(this, 20);
        root.addView(xpCard, xlp);

        // This row holds one to three tiles: the streak tile always, the gems tile only for a
        // positive count, and the perfect tile only when perfect is true; addTile gives each an
        // equal share of the width.
        LinearLayout tiles = new LinearLayout(this);
        tiles.setOrientation(LinearLayout.HORIZONTAL);
        tiles.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tlp.topMargin = Ui.dp(this, 12);
        root.addView(tiles, tlp);

        addTile(tiles, statTile(Ui.tv(this, "⚡︎", 18, 0xFF8A6A1F, true),
                String.valueOf(streak), 0xFF8A6A1F, "DAY STREAK"));
        // A zero or negative gem count shows no tile; a count of 5 shows "+5".
        if (gems > 0) {
            View coin = Glyphs.filled(this, Glyphs.COIN, 20, 0xFFF5C96B, 0xFFC99A2E);
            coin.setLayoutParams(new LinearLayout.LayoutParams(
                    Ui.dp(this, 20), Ui.dp(this, 20)));
            addTile(tiles, statTile(coin, "+" + gems, 0xFF4C1D95, "MOONIES"));
        }
        if (perfect) {
            addTile(tiles, statTile(Ui.tv(this, "✓", 18, 0xFF7C3AED, true),
                    "100%", 0xFF4C1D95, "PERFECT"));
        }

        // Peek: show a word from the next curriculum lesson,
        // read from the app's own bundled curriculum.
        String justDid = getIntent().getStringExtra("lesson_id");
        // Without a lesson_id extra there is nothing to look ahead from, so no preview card is
        // built.
        if (justDid != null && !justDid.isEmpty()) {
            String[] peek = peekForNextLesson(justDid);
            // A null result (last lesson, unknown id or unreadable files) simply omits the card;
            // peek[0] is the Selune-side word and peek[1] the English side.
            if (peek != null) {
                LinearLayout peekCard = peekCard(peek[0], peek[1]);
                LinearLayout.LayoutParams plp =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                plp.topMargin = Ui.dp(this, 12);
                root.addView(peekCard, plp);
            }
        }

        // Card pack notice, shown when finishing the lesson granted a pack. The pack is granted
        // on the first creation only; a re-created screen keeps the notice from its saved state.
        packGranted = state == null ? Cards.grantLessonPack(this, Store.activeId(this))
                : state.getBoolean("pack_granted");
        if (packGranted) {
            LinearLayout packCta = Ui.card(this);
            packCta.setGravity(Gravity.CENTER_HORIZONTAL);
            packCta.addView(Ui.heading(this, "You earned a card pack",
                    17, 0xFF232033));
            TextView ct = Ui.tv(this,
                    "Munan Strilan, the card game. Rip it open from the Family tab.",
                    13, 0xFF6B6580, true);
            ct.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams ctlp =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ctlp.topMargin = Ui.dp(this, 4);
            packCta.addView(ct, ctlp);
            Button packBtn = Ui.goldButton(this, "See my packs");
            // The button opens MoonBattleActivity on top of this screen without finishing it, so
            // Back returns here.
            packBtn.setOnClickListener(v -> startActivity(
                    new Intent(this, MoonBattleActivity.class)));
            LinearLayout.LayoutParams pblp =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            pblp.topMargin = Ui.dp(this, 10);
            packCta.addView(packBtn, pblp);
            LinearLayout.LayoutParams plp =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            plp.topMargin = Ui.dp(this, 12);
            root.addView(packCta, plp);
        }

        Button cont = Ui.pillButton(this, "CONTINUE", false);
        LinearLayout.LayoutParams clp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        clp.topMargin = Ui.dp(this, 28);
        root.addView(cont, clp);
        // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing HomeActivity in the
        // task, and finish() removes this one too, so Back from home does not return to the
        // results.
        cont.setOnClickListener(v -> {
            Intent h = new Intent(this, HomeActivity.class);
            h.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(h);
            finish();
        });

        ScrollView scroll = new ScrollView(this);
        // setFillViewport stretches root to at least the visible height, which lets root's CENTER
        // gravity centre short content vertically; longer content scrolls instead.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setBackgroundColor(0xFFFFFFFF);
        scroll.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // Confetti burst over the finish screen when the profile owns it.
        if (GemsStore.hasConfetti(this, Store.activeId(this))) {
            FrameLayout frame = new FrameLayout(this);
            frame.addView(scroll, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            ConfettiView confetti = new ConfettiView(this);
            frame.addView(confetti, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            setContentView(frame);
            // post defers burst until after the first layout pass, when the overlay has a real
            // width. Called directly here, getWidth() would be 0, and burst would place every
            // piece between x 0 and 1.
            confetti.post(confetti::burst);
        } else {
            setContentView(scroll);
        }
    }

    /** Returns {selune, english} for a highlight word in the lesson that
     *  follows {@code doneId} in the curriculum, or null (last lesson /
     *  missing file). Reads the app's own bundled lesson JSON. */
    private String[] peekForNextLesson(String doneId) {
        try {
            // Flattens every unit's lesson ids into one list in file order, so the lesson after
            // the last one of a unit is the first one of the next unit.
            List<String> order = new ArrayList<>();
            for (Curriculum.Unit u : Curriculum.loadUnits(this)) {
                if (u == null) continue;
                order.addAll(u.lessons);
            }
            int i = order.indexOf(doneId);
            // indexOf finds the first occurrence. With order [a, b, c], done id c gives i = 2, and
            // i + 1 = 3 is out of range, so the result is null. An empty list from a failed load
            // gives -1, which is also null.
            if (i < 0 || i + 1 >= order.size()) return null;
            Curriculum.Lesson next = Curriculum.loadLesson(this, order.get(i + 1));
            if (next == null) return null;
            // Prefer an en_to_selune answer.
            for (Curriculum.Exercise e : next.exercises) {
                // For en_to_selune the answer is the Selune side and the prompt the English, so
                // the pair is swapped to keep the {selune, english} order; the selune_to_en loop
                // below returns them unswapped.
                if ("en_to_selune".equals(e.type) && nonEmpty(e.answer) && nonEmpty(e.prompt)) {
                    return new String[]{e.answer, e.prompt};
                }
            }
            for (Curriculum.Exercise e : next.exercises) {
                if ("selune_to_en".equals(e.type) && nonEmpty(e.prompt) && nonEmpty(e.answer)) {
                    return new String[]{e.prompt, e.answer};
                }
            }
            // Last resort: only the first pair of each matching exercise is checked, so a matching
            // exercise whose first pair is blank is skipped even if later pairs are filled.
            for (Curriculum.Exercise e : next.exercises) {
                if ("matching".equals(e.type) && !e.pairs.isEmpty()) {
                    String[] p = e.pairs.get(0);
                    if (p != null && p.length >= 2 && nonEmpty(p[0]) && nonEmpty(p[1])) {
                        return new String[]{p[0], p[1]};
                    }
                }
            }
        } catch (Exception e) {
            // Non-critical: missing curriculum = just no peek.
        }
        // Reached when no exercise of the three kinds qualifies, or after any exception above.
        return null;
    }

    /**
     * Whitespace-only strings count as empty, so "  " never becomes a preview word.
     */
    private static boolean nonEmpty(String s) { return s != null && !s.trim().isEmpty(); }

    /** A tappable gold "TOMORROW'S WORD" card showing the word big;
     *  tapping plays its bundled audio. */
    private LinearLayout peekCard(final String word, String meaning) {
        // styled like the XP card: gold base, cream face with a gold ring
        GradientDrawable fill = new GradientDrawable();
        fill.setShape(GradientDrawable.RECTANGLE);
        fill.setColor(0xFFC99A2E);
        fill.setCornerRadius(Ui.dp(this, 20));
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.RECTANGLE);
        ring.setColor(0xFFFDF3DC);
        ring.setStroke(Ui.dp(this, 2), 0xFFF5C96B);
        ring.setCornerRadius(Ui.dp(this, 20));
        // Uses the same two-layer base-and-face background as goldXpCard, with padding of 16
        // instead of 18 and the same extra 5 at the bottom.
        LayerDrawable shadow = new LayerDrawable(new Drawable[]{fill, ring});
        shadow.setLayerInset(1, 0, 0, 0, Ui.dp(this, 5));
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(shadow);
        int pad = Ui.dp(this, 16);
        card.setPadding(pad, pad, pad, pad + Ui.dp(this, 5));

        TextView lbl = Ui.tv(this, "TOMORROW'S WORD", 12, 0xFF8A6A1F, true);
        lbl.setLetterSpacing(0.15f);
        card.addView(lbl);

        TextView big = Ui.heading(this, word, 24, 0xFF4C1D95);
        big.setGravity(Gravity.CENTER_HORIZONTAL);
        big.setPadding(0, Ui.dp(this, 6), 0, 0);
        card.addView(big);

        card.setOnClickListener(v -> {
            try {
                // Looks up an audio path for the shown word through Translator; a null or empty
                // path, or any exception from the lookup or from playback, makes the tap do
                // nothing.
                String path = Translator.get(this).audioPathFor(word);
                if (path != null && !path.isEmpty()) AudioPlayer.play(this, path);
            } catch (Exception ignored) {}
        });
        return card;
    }

    private void addTile(LinearLayout row, LinearLayout tile) {
        // Zero width with weight 1 gives every tile an equal share of the row regardless of its
        // content; with three tiles, each gets a third of the width minus its two margins of 5.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        lp.leftMargin = Ui.dp(this, 5);
        lp.rightMargin = Ui.dp(this, 5);
        row.addView(tile, lp);
    }
}
