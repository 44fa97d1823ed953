package com.lornebex.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Card faces for Munan Strilan: the small card of the hand, field and Place slot (mini), the big
 * card of the close-up and the end screen (build), and the card art (artBitmap). A card is
 * 1.408 times as tall as it is wide.
 */
public final class CardUi {

    private CardUi() {}

    /** Card and boss art ships in assets/cardart/: "cardart" refs are file stems, "boss" refs file names. */
    private static final String ART_DIR = "cardart/";
    /** "glyph" refs, in the order of Glyphs' numbers (1 = star). */
    private static final String[] GLYPHS = {"star", "flame", "speaker", "lock", "chat", "people", "moon",
            "back", "close", "arrow", "check", "coin", "hunt", "book", "phrases", "translate", "turtle",
            "bouquet", "sprout", "scarf"};
    private static final Map<String, Bitmap> ART = new HashMap<>();

    public static View mini(Context c, Cards.Card card, int widthDp, boolean known) {
        return mini(c, card, widthDp, known, card.pow, card.hp);
    }

    /** The small card, showing the given live POW and HP left in place of the printed ones. */
    public static View mini(Context c, Cards.Card card, int widthDp, boolean known, int pow, int hpLeft) {
        return face(c, card, widthDp, known, pow, hpLeft, false);
    }

    /** The big card with its full text; it sizes itself, so callers may add it without params. */
    public static View build(Context c, Cards.Card card, int widthDp, boolean known) {
        View v = face(c, card, widthDp, known, card.pow, card.hp, true);
        v.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(c, widthDp), Ui.dp(c, Math.round(1.408f * widthDp))));
        return v;
    }

    /** The card's picture, or null when it has none (glyph art is drawn, not loaded). */
    public static Bitmap artBitmap(Context c, Cards.Card card) {
        String path;
        if ("cardart".equals(card.artKind)) path = ART_DIR + card.artRef + ".png";
        else if ("boss".equals(card.artKind)) path = ART_DIR + card.artRef;
        else return null; // workshop and buddy pictures have no source on this device
        synchronized (ART) {
            if (ART.containsKey(path)) return ART.get(path);
            Bitmap b = null;
            try (InputStream in = c.getAssets().open(path)) { b = BitmapFactory.decodeStream(in); }
            catch (Exception ignored) { /* a missing file is no art */ }
            ART.put(path, b);
            return b;
        }
    }

    private static int fill(Cards.Card card) {
        if ("Word".equals(card.type)) return 0xFFFDF3DC;
        if ("Place".equals(card.type)) return 0xFFDCF5EE;
        if ("Thing".equals(card.type)) return 0xFFFDE7E4;
        return 0xFFF5F3FF;
    }

    private static View face(Context c, Cards.Card card, int w, boolean known, int pow, int hp, boolean big) {
        int title = big ? Math.max(12, w / 12) : Math.max(6, Math.min(12, w / 9));
        int small = big ? Math.max(9, w / 19) : Math.max(5, Math.min(9, w / 13));
        int pad = Ui.dp(c, Math.max(2, w / 24));
        FrameLayout root = new FrameLayout(c);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(Ui.dp(c, Math.max(4, w / 10)));
        bg.setColor(fill(card));
        bg.setStroke(Ui.dp(c, big ? 3 : 1), "rare".equals(card.rarity) ? 0xFFC99A2E : 0xFF7C3AED);
        root.setBackground(bg);
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(pad, pad, pad, pad);
        root.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout top = Ui.row(c);
        TextView cost = Ui.tv(c, String.valueOf(card.cost), small, 0xFF4C1D95, true);
        cost.setGravity(Gravity.CENTER);
        GradientDrawable moon = new GradientDrawable();
        moon.setShape(GradientDrawable.OVAL);
        moon.setColor(0xFFF5C96B);
        cost.setBackground(moon);
        int cs = Ui.dp(c, Math.max(10, small + 8));
        top.addView(cost, new LinearLayout.LayoutParams(cs, cs));
        TextView name = Ui.heading(c, card.name == null ? "" : card.name, title, 0xFF232033);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        nlp.leftMargin = Ui.dp(c, 3);
        top.addView(name, nlp);
        col.addView(top);

        FrameLayout art = new FrameLayout(c);
        GradientDrawable artBg = new GradientDrawable();
        artBg.setCornerRadius(Ui.dp(c, Math.max(3, w / 14)));
        artBg.setColor(0xFF2E1A5E);
        art.setBackground(artBg);
        Bitmap bmp = artBitmap(c, card);
        View pic;
        if (bmp != null) {
            ImageView iv = new ImageView(c);
            iv.setImageBitmap(bmp);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            pic = iv;
        } else {
            int g = 1;
            for (int i = 0; i < GLYPHS.length; i++) if (GLYPHS[i].equals(card.artRef)) g = i + 1;
            pic = Glyphs.of(c, g, w / 2, 0xFFF5C96B);
        }
        int ip = Ui.dp(c, Math.max(2, w / 16));
        FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        plp.setMargins(ip, ip, ip, ip);
        art.addView(pic, plp);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, big ? 1.1f : 1f);
        alp.topMargin = alp.bottomMargin = Ui.dp(c, 2);
        col.addView(art, alp);

        String kind = card.type + (TextUtils.isEmpty(card.subtype) ? "" : " \u00b7 " + card.subtype);
        if (big && !TextUtils.isEmpty(card.rarity)) kind += " \u00b7 " + card.rarity.toUpperCase(Locale.US);
        col.addView(Ui.tv(c, kind, small, 0xFF6B6580, true));
        if (big) {
            if (!TextUtils.isEmpty(card.selune)) {
                TextView sel = Ui.tv(c, card.selune + (TextUtils.isEmpty(card.gloss) ? "" : "  \u00b7  " + card.gloss),
                        small + 2, 0xFF7C3AED, true);
                Ui.setSelune(sel);
                col.addView(sel);
            }
            TextView fx = Ui.tv(c, card.fx == null ? "" : card.fx, small + 1, 0xFF232033, false);
            LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.9f);
            flp.topMargin = Ui.dp(c, 4);
            col.addView(fx, flp);
        }
        if (pow >= 0 && hp >= 0) {
            LinearLayout stats = Ui.row(c);
            TextView p = Ui.tv(c, "POW " + pow, small + 1, 0xFFB4412F, true);
            stats.addView(p, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView h = Ui.tv(c, "HP " + hp, small + 1, 0xFF0F766E, true);
            h.setGravity(Gravity.END);
            stats.addView(h, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            col.addView(stats);
        }
        if (known) { // the gold star: a Known card fights stronger
            int ks = Math.max(10, w / 6);
            FrameLayout.LayoutParams klp = new FrameLayout.LayoutParams(Ui.dp(c, ks), Ui.dp(c, ks));
            klp.gravity = Gravity.TOP | Gravity.END;
            klp.topMargin = klp.rightMargin = Ui.dp(c, Math.max(1, w / 30));
            root.addView(Glyphs.filled(c, Glyphs.STAR, ks, 0xFFF5C96B, 0xFFC99A2E), klp);
        }
        return root;
    }
}
