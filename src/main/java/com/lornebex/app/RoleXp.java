package com.lornebex.app;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This week's hits per role, {listening, speaking, reading}, read from what the practice leaves
 * behind since Monday (the league's week):
 * listening = words met by ear (Listening Dash answers and Words-tab plays touch a word's memory card),
 * speaking = phrases said aloud (Shadow's takes give a phrase card a full or partial recall),
 * reading = lessons finished (the profile's "lesson" events).
 */
public final class RoleXp {

    private RoleXp() {}

    public static int[] weekTotals(Context c, String profileId) {
        int[] t = new int[3];
        if (profileId == null || profileId.isEmpty()) return t;
        long since;
        try {
            since = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(LeaderboardStore.currentWeekKey(c)).getTime();
        } catch (Exception e) { return t; }
        // MemoryStore keeps one card per word of the profile's bank: {"p":1 for a phrase, "last":ms, "ok", "half", ...}.
        try {
            String raw = c.getSharedPreferences("lornebex_memory", Context.MODE_PRIVATE).getString(profileId, "");
            JSONObject bank = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
            for (Iterator<String> it = bank.keys(); it.hasNext(); ) {
                JSONObject w = bank.optJSONObject(it.next());
                if (w == null || w.optLong("last", 0) < since) continue;
                if (w.optInt("p", 0) == 0) t[0]++;
                else if (w.optInt("ok", 0) + w.optInt("half", 0) > 0) t[1]++;
            }
        } catch (Exception ignored) {}
        JSONArray ev = ProfileSync.events(c, profileId);
        for (int i = 0; i < ev.length(); i++) {
            JSONObject e = ev.optJSONObject(i);
            if (e != null && ProfileSync.LESSON.equals(e.optString("k")) && e.optLong("t", 0) >= since) t[2]++;
        }
        return t;
    }
}
