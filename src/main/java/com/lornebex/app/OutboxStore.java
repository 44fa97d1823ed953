package com.lornebex.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The outbox: changes that could not reach the family server, kept oldest first in one JSON array
 * ("queue" in lornebex_outbox) until OutboxSync replays them. A quest entry is
 * {type:"quest", quest, status, family, ts}; a stats entry is {type:"stats", pid, family, ts}, at
 * most one per (family, profile), since the push is rebuilt from local truth when it is replayed.
 */
public final class OutboxStore {

    private static final String PREFS = "lornebex_outbox";

    private OutboxStore() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Every queued entry, oldest first. */
    static synchronized List<JSONObject> all(Context c) {
        List<JSONObject> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(prefs(c).getString("queue", "[]"));
            for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        } catch (Exception ignored) {
        }
        return out;
    }

    private static void save(Context c, List<JSONObject> q) {
        prefs(c).edit().putString("queue", new JSONArray(q).toString()).apply();
    }

    /** Drops one entry (the first with the same content). */
    static synchronized void remove(Context c, JSONObject entry) {
        List<JSONObject> q = all(c);
        for (int i = 0; i < q.size(); i++) {
            if (q.get(i).toString().equals(entry.toString())) {
                q.remove(i);
                save(c, q);
                return;
            }
        }
    }

    private static void add(Context c, List<JSONObject> q, JSONObject entry) throws Exception {
        entry.put("family", PbClient.familyId(c)).put("ts", System.currentTimeMillis());
        q.add(entry);
        save(c, q);
    }

    /** Push this profile's stats later. An empty id (no binding any more) is ignored. */
    public static synchronized void enqueueStats(Context c, String profileId) {
        if (profileId == null || profileId.isEmpty()) return;
        try {
            List<JSONObject> q = all(c);
            for (JSONObject e : q) {
                if ("stats".equals(e.optString("type")) && profileId.equals(e.optString("pid"))
                        && PbClient.familyId(c).equals(e.optString("family"))) return;
            }
            add(c, q, new JSONObject().put("type", "stats").put("pid", profileId));
            OutboxSync.watch(c);
        } catch (Exception ignored) {
        }
    }

    /** Send this quest status ("pending" or "done") later. */
    public static synchronized void enqueueQuest(Context c, String questId, String status) {
        try {
            add(c, all(c), new JSONObject().put("type", "quest").put("quest", questId).put("status", status));
        } catch (Exception ignored) {
        }
    }

    /** The family's queued quest changes {quest, status}, oldest first; never null. */
    public static List<JSONObject> pendingQuestOps(Context c, String familyId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : all(c)) {
            if ("quest".equals(e.optString("type")) && e.optString("family").equals(familyId)) out.add(e);
        }
        return out;
    }
}
