package com.lornebex.app;

import android.content.Context;

/** SKELETON: issue 6 fills it. */
public final class OutboxSync {
    public static void kickDelayed(Context c, long delayMs) {}
}
