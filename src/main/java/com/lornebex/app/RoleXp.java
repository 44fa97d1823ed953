package com.lornebex.app;

import android.content.Context;

/** SKELETON: issue 5 fills it. This week's XP per role: {listening, speaking, reading}. */
public final class RoleXp {
    public static int[] weekTotals(Context c, String profileId) { return new int[3]; }
}
