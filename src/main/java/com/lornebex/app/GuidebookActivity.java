/*
 * Shows the guide notes for one curriculum unit. The unit id arrives in the launching intent, and
 * the unit is found by scanning the "units" array of the curriculum/units.json asset. The screen
 * is built in code: a header with a back button, a scrolling column and a Done button. The column
 * holds the title, the optional subtitle, an intro line and one bulleted card per non-blank guide
 * line, or a sleepy-star empty state when there are none.
 */
package com.lornebex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Guidebook: shows the guide notes for one unit.
 */
public class GuidebookActivity extends Activity {

    /**
     * The id is passed under the "unit_id" extra, which onCreate reads back. It must match an "id"
     * in units.json for notes to appear.
     */
    public static void open(Activity from, String unitId) {
        Intent intent = new Intent(from, GuidebookActivity.class);
        intent.putExtra("unit_id", unitId);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String unitId = getIntent().getStringExtra("unit_id");
        JSONObject unit = findUnit(unitId);
        // An unknown id, or a failed asset read, leaves unit null, so title and subtitle become
        // empty and no tips are collected.
        String title = unit != null ? unit.optString("title", "") : "";
        String subtitle = unit != null ? unit.optString("subtitle", "") : "";

        // Collect the unit's non-empty guide lines.
        List<String> tips = new ArrayList<String>();
        if (unit != null) {
            JSONArray guide = unit.optJSONArray("guide");
            if (guide != null) {
                for (int i = 0; i < guide.length(); i++) {
                    // Each entry is trimmed, and blank entries are dropped so they never become
                    // empty cards. A guide with only blank lines shows the empty state.
                    String tip = guide.optString(i, "").trim();
                    if (!tip.isEmpty()) {
                        tips.add(tip);
                    }
                }
            }
        }

        android.widget.LinearLayout root = new android.widget.LinearLayout(this);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        int pad = Ui.dp(this, 20);

        android.widget.LinearLayout header = Ui.row(this);
        header.setPadding(pad, pad, pad, Ui.dp(this, 4));
        // The back button and the Done button both simply finish the activity.
        header.addView(Ui.iconButton(this, "<", v -> finish()));
        android.widget.TextView label = Ui.sectionHeader(this, "Guidebook", 0xFF4C1D95);
        // Width 0 with weight 1 gives the label the rest of the header row after the back button.
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        lp.leftMargin = Ui.dp(this, 8);
        header.addView(label, lp);
        root.addView(header);

        android.widget.ScrollView scroll = new android.widget.ScrollView(this);
        android.widget.LinearLayout column = new android.widget.LinearLayout(this);
        column.setOrientation(android.widget.LinearLayout.VERTICAL);
        column.setPadding(pad, Ui.dp(this, 8), pad, pad);
        scroll.addView(column);
        // Height 0 with weight 1 lets the scroll view take the space between the header and the
        // Done button, which keeps the button on screen however long the notes are.
        root.addView(scroll, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        // Shown for a missing unit, a missing guide array, or a guide whose lines are all blank.
        if (tips.isEmpty()) {
            // Empty state, for any unit that lacks a guide.
            android.widget.ImageView sleepy = new android.widget.ImageView(this);
            sleepy.setImageResource(R.drawable.star_sleepy);
            sleepy.setAdjustViewBounds(true);
            android.widget.LinearLayout.LayoutParams sp = new android.widget.LinearLayout.LayoutParams(
                    Ui.dp(this, 150), Ui.dp(this, 150));
            sp.gravity = Gravity.CENTER_HORIZONTAL;
            sp.topMargin = Ui.dp(this, 40);
            column.addView(sleepy, sp);
            android.widget.TextView nothing = Ui.tv(this, "No guidebook for this unit yet.", 18, 0xFF232033, true);
            nothing.setGravity(Gravity.CENTER_HORIZONTAL);
            nothing.setPadding(0, Ui.dp(this, 16), 0, 0);
            column.addView(nothing);
        } else {
            // In this branch at least one tip exists, so unit is not null here. The title is still
            // shown even if it is empty.
            android.widget.TextView head = Ui.tv(this, title, 26, 0xFF4C1D95, true);
            Ui.setSelune(head);
            column.addView(head);
            if (!subtitle.isEmpty()) {
                android.widget.TextView sub = Ui.tv(this, subtitle, 15, 0xFF6B6580, false);
                sub.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
                column.addView(sub);
            }
            android.widget.TextView intro = Ui.tv(this,
                    "Notes for this unit. Worth a skim before the lessons.",
                    14, 0xFF6B6580, false);
            intro.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 12));
            column.addView(intro);

            // One card per tip, kept in the order of the guide array, with a 10 dp gap below each
            // card.
            for (String tip : tips) {
                android.widget.LinearLayout card = Ui.card(this);
                android.widget.LinearLayout.LayoutParams cp = new android.widget.LinearLayout.LayoutParams(
                        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                cp.bottomMargin = Ui.dp(this, 10);
                card.setLayoutParams(cp);
                android.widget.LinearLayout line = new android.widget.LinearLayout(this);
                line.setOrientation(android.widget.LinearLayout.HORIZONTAL);
                android.widget.TextView bullet = Ui.tv(this, "\u2022", 18, 0xFF8A6A1F, true);
                bullet.setPadding(0, 0, Ui.dp(this, 10), 0);
                line.addView(bullet);
                android.widget.TextView text = Ui.tv(this, tip, 16, 0xFF232033, false);
                text.setLineSpacing(Ui.dp(this, 4), 1f);
                // Width 0 with weight 1 makes the tip text fill the space after the bullet and
                // wrap there, instead of pushing past the card edge.
                line.addView(text, new android.widget.LinearLayout.LayoutParams(
                        0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                card.addView(line);
                column.addView(card);
            }
        }

        android.widget.Button done = Ui.pillButton(this, "Done", true);
        android.widget.LinearLayout.LayoutParams dp = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        dp.leftMargin = pad;
        dp.rightMargin = pad;
        dp.bottomMargin = pad;
        root.addView(done, dp);
        done.setOnClickListener(v -> finish());

        setContentView(root);
        Tabs.attach(this, root, 0);
    }

    /**
     * Reads the whole asset on each call and returns the first unit whose "id" equals unitId. A
     * null id, a missing file, bad JSON or no "units" array all give null.
     */
    private JSONObject findUnit(String unitId) {
        if (unitId == null) {
            return null;
        }
        try {
            java.io.InputStream in = getAssets().open("curriculum/units.json");
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int r;
            // read returns -1 at end of stream, which ends the loop; the 8192-byte buffer is never
            // empty, so a read of 0 never happens.
            while ((r = in.read(buf)) > 0) {
                out.write(buf, 0, r);
            }
            in.close();
            // Expects a top-level JSON object that holds a "units" array, decoded as UTF-8.
            JSONArray units = new JSONObject(out.toString("UTF-8")).optJSONArray("units");
            if (units == null) {
                return null;
            }
            for (int i = 0; i < units.length(); i++) {
                JSONObject u = units.optJSONObject(i);
                if (u != null && unitId.equals(u.optString("id", ""))) {
                    return u;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
