/*
 * Keeps a family quest board as one JSON array stored as text in shared preferences; each
 * operation reads the whole array, changes it and writes it back. Quests are added from catalog
 * templates or the editor, get a random short id and start active. They are marked done, and later
 * every profile that has not yet been paid for a done quest earns its reward through GemsStore,
 * with the paid ids tracked on the quest. Profile events for each payee are recorded only after
 * the payout loop.
 */
package com.lornebex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * On-device quest board kept as one JSON list in shared preferences.
 * Every change is saved as soon as it is made.
 */
public final class LocalQuestStore {

    private static final String PREFS = "lornebex_local_quests";
    /**
     * The board is stored under this single key as the text of a JSON array of quest objects.
     */
    private static final String KEY_BOARD = "board_json";

    private LocalQuestStore() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static JSONArray board(Context ctx) {
        try {
            // Parses a fresh copy on every call, so changes to the result persist only when passed
            // back to save(); malformed or missing text yields an empty board.
            return new JSONArray(prefs(ctx).getString(KEY_BOARD, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static void save(Context ctx, JSONArray board) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs(ctx).edit().putString(KEY_BOARD, board.toString()).apply();
    }

    private static JSONObject find(JSONArray board, String id) {
        if (board == null || id == null) return null;
        for (int i = 0; i < board.length(); i++) {
            JSONObject q = board.optJSONObject(i);
            if (q != null && id.equals(q.optString("id", ""))) return q;
        }
        return null;
    }

    /** Add a quest from a catalog entry. */
    public static JSONObject addFromCatalog(Context ctx, JSONObject template,
                                            String addedBy) {
        if (template == null) return null;
        // Missing template fields default to empty text, "Quick" effort and reward 0, and the
        // template's id is kept as catalog_id.
        return add(ctx, template.optString("id", ""), template.optString("title", ""),
                template.optString("detail", ""), template.optString("cat", ""),
                template.optString("effort", "Quick"), template.optInt("reward", 0),
                addedBy);
    }

    /** Add a custom quest straight from the editor. */
    public static JSONObject addCustom(Context ctx, String title, String detail,
                                       String cat, String effort, int reward,
                                       String addedBy) {
        return add(ctx, "", title, detail, cat, effort, reward, addedBy);
    }

    private static JSONObject add(Context ctx, String catalogId, String title, String detail,
                                  String cat, String effort, int reward, String addedBy) {
        try {
            JSONArray board = board(ctx);
            JSONObject q = new JSONObject();
            String id;
            do {
                // The id is "local-" plus the first eight characters of a random UUID, and a new
                // one is drawn until no quest on the board already has it.
                id = "local-" + UUID.randomUUID().toString().substring(0, 8);
            } while (find(board, id) != null);
            q.put("id", id);
            q.put("catalog_id", catalogId == null ? "" : catalogId);
            q.put("title", title == null ? "" : title);
            q.put("detail", detail == null ? "" : detail);
            q.put("cat", cat == null ? "" : cat);
            q.put("effort", effort == null || effort.isEmpty() ? "Quick" : effort);
            q.put("reward", reward);
            q.put("added_by", addedBy == null ? "" : addedBy);
            q.put("status", "active");
            q.put("created_ms", System.currentTimeMillis());
            q.put("paid", new JSONArray());
            board.put(q);
            save(ctx, board);
            // Returns the stored quest object; any failure while building or saving gives null.
            return q;
        } catch (Exception e) {
            return null;
        }
    }

    /** Mark a quest done without paying anything. False if missing or
     * already done. */
    public static boolean complete(Context ctx, String questId, String doneBy) {
        try {
            JSONArray board = board(ctx);
            JSONObject q = find(board, questId);
            // An unknown quest or one already done returns false and leaves the board unchanged.
            if (q == null || "done".equals(q.optString("status", ""))) return false;
            q.put("status", "done");
            q.put("done_by", doneBy == null ? "" : doneBy);
            q.put("done_at", serverStamp(System.currentTimeMillis()));
            save(ctx, board);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static Set<String> paidIds(JSONObject quest) {
        Set<String> out = new HashSet<>();
        if (quest == null) return out;
        JSONArray paid = quest.optJSONArray("paid");
        if (paid == null) return out;
        for (int i = 0; i < paid.length(); i++) {
            String id = paid.optString(i, "");
            if (!id.isEmpty()) out.add(id);
        }
        return out;
    }

    /** Pay every profile its unpaid reward for a done quest. Returns the
     * total gems earned across the profiles paid. */
    public static int payOut(Context ctx, String questId) {
        List<String> payees = new ArrayList<>();
        int totalEarned = 0;
        try {
            JSONArray board = board(ctx);
            JSONObject q = find(board, questId);
            // Only done quests with a positive reward pay; anything else returns 0 at once.
            if (q == null || !"done".equals(q.optString("status", ""))) return 0;
            int reward = q.optInt("reward", 0);
            if (reward <= 0) return 0;

            Set<String> paid = paidIds(q);
            JSONArray paidArr = q.optJSONArray("paid");
            if (paidArr == null) {
                paidArr = new JSONArray();
                q.put("paid", paidArr);
            }
            // A profile already in the paid list is skipped, so repeated calls pay each profile
            // once per quest.
            for (JSONObject p : Store.profiles(ctx)) {
                String id = p.optString("id", "");
                if (id.isEmpty() || paid.contains(id)) continue;
                totalEarned += GemsStore.earnGems(ctx, id, reward);
                paid.add(id);
                paidArr.put(id);
                // Saving after each payee keeps the paid list in step with the gems already
                // granted if a later step fails.
                save(ctx, board); // persist per payee
                payees.add(id);
            }
        } catch (Exception ignored) {
        }
        // Events are recorded after the payout loop has finished.
        for (String id : payees) ProfileSync.recordEvent(ctx, id, "quest", "");
        return totalEarned;
    }

    /** Pay out every quest that is done so far. */
    public static void payOutDone(Context ctx) {
        JSONArray board = board(ctx);
        List<String> done = new ArrayList<>();
        // Ids are collected first, and payOut re-reads the board for each one.
        for (int i = 0; i < board.length(); i++) {
            JSONObject q = board.optJSONObject(i);
            if (q != null && "done".equals(q.optString("status", ""))) {
                done.add(q.optString("id", ""));
            }
        }
        for (String id : done) {
            if (!id.isEmpty()) payOut(ctx, id);
        }
    }

    /** UTC timestamp in "yyyy-MM-dd HH:mm:ss.SSS'Z'" form. */
    private static String serverStamp(long ms) {
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }
}
