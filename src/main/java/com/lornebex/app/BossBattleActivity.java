package com.lornebex.app;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

/**
 * The family's weekly boss: the whole family's weekly XP are the hits against it (FamilyDigest).
 * Only currentBoss is used for now.
 */
public class BossBattleActivity extends Activity {

    private static final String[] BOSSES = {"The Gloom", "Fog Hog", "Hush Owl", "Night Moth"};

    /** This ISO week's boss, {"name"}: the same on every phone of the family. */
    public static JSONObject currentBoss(Context ctx) {
        String week = RoomSync.isoWeekKey();
        int n = Integer.parseInt(week.substring(week.indexOf('W') + 1));
        try {
            return new JSONObject().put("name", BOSSES[n % BOSSES.length]);
        } catch (Exception e) {
            return null;
        }
    }
}
