/*
 * Checks the launch screen and the tab bar in Robolectric. Holds two recursive view-tree helpers
 * that other test classes reuse: texts gathers every TextView's text, and find returns the first
 * TextView whose text matches exactly. Tab tests click a match's parent and read the next started
 * Intent from the activity's shadow.
 */
package com.lornebex.app;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch and tab bar. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * Pre-order, depth-first walk; Buttons and EditTexts are TextViews too, so their text is
     * included, in layout order.
     */
    static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** The view whose text is exactly this, or whose parent holds such a TextView (a tab). */
    static View find(View v, String text) {
        // contentEquals needs the exact characters, so case and spacing must match; the TextView
        // itself is returned, and tab tests click its parent.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    @Test
    public void homeShowsTheUnitsOfTheBundledCurriculum() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        List<String> seen = texts(home.getWindow().getDecorView(), new ArrayList<>());
        for (Curriculum.Unit u : Curriculum.loadUnits(home)) assertTrue(u.title, seen.contains(u.title));
        assertTrue(seen.contains("Po!"));
        // A glyph laid out at its own size keeps the size asked for.
        View star = Glyphs.of(home, Glyphs.STAR, 20, 0xFFF5C96B);
        // AT_MOST with 1080 px of room lets the glyph choose its own size rather than being forced
        // to fill the space.
        int room = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST);
        star.measure(room, room);
        assertEquals(Ui.dp(home, 20), star.getMeasuredWidth());
        assertEquals(Ui.dp(home, 20), star.getMeasuredHeight());
    }

    @Test
    public void tabTapOpensItsScreenAndTheSameTabDoesNothing() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // First use starts Welcome; taking it here leaves the tab's Intent as the next one
        // started.
        assertNotNull(shadowOf(home).getNextStartedActivity()); // the first use's Welcome
        View root = home.getWindow().getDecorView();
        ((View) find(root, "League").getParent()).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LeaderboardActivity.class.getName(), next.getComponent().getClassName());
        // a tab is made anew (not brought back as it was) and stacks no copy
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
        ((View) find(root, "Home").getParent()).performClick();
        // null means tapping the tab already shown started nothing.
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
