package com.lornebex.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

/** SKELETON: issue 5 fills it (gaps/duel-cards.md B.1). */
public final class CardUi {
    public static View mini(Context c, Cards.Card card, int widthDp, boolean known) { return new View(c); }
    public static View mini(Context c, Cards.Card card, int widthDp, boolean known, int pow, int hpLeft) { return new View(c); }
    public static Bitmap artBitmap(Context c, Cards.Card card) { return null; }
    public static View build(Context c, Cards.Card card, int widthDp, boolean known) { return new View(c); }
}
