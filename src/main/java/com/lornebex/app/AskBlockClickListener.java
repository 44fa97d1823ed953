package com.lornebex.app;

import android.app.AlertDialog;
import android.view.View;

/**
 * Holds the values captured when the ask dialog was built and passes each click to the activity
 * handler.
 */
public final class AskBlockClickListener implements View.OnClickListener {
    public final FamilyDuelActivity activity;
    public final AlertDialog[] dialogs;
    public final FamilyDuelActivity.Side side;
    public final FamilyDuelActivity.F friend;
    public final FamilyDuelActivity.Side otherSide;
    public final FamilyDuelActivity.F other;
    public final Runnable done;

    public AskBlockClickListener(FamilyDuelActivity activity, AlertDialog[] dialogs, FamilyDuelActivity.Side side, FamilyDuelActivity.F friend, FamilyDuelActivity.Side otherSide, FamilyDuelActivity.F other, Runnable done) {
        this.activity = activity;
        this.dialogs = dialogs;
        this.side = side;
        this.friend = friend;
        this.otherSide = otherSide;
        this.other = other;
        this.done = done;
    }

    @Override
    public final void onClick(View view) {
        // The dialogs array is shared by reference, so the handler sees entries stored after
        // construction.
        activity._lambda$askBlock$2$com_lornebex_app_FamilyDuelActivity(dialogs, side, friend, otherSide, other, done, view);
    }
}
