package com.lornebex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Family quest board: listing, caching, adding, tap-done/confirm and crediting rewards.
 *
 * Tap-done and confirm go through the outbox on a retryable failure, so the tap is queued for
 * replay rather than lost. The quest author is derived from the family record or the
 * family_members roster.
 */
public final class QuestSync {
    private QuestSync() {}

    private static final String PREFS = "lornebex_quests";

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---- board --------------------------------------------------------------

    /**
     * Fetch the whole board for the family in creation order, with added_by, tapped_by and
     * confirmed_by expanded. The result is cached, done quests are credited, and pending local
     * transitions are overlaid before it is handed to the callback.
     */
    public static void refresh(Context context, final PbClient.Cb<JSONArray> cb) {
        final Context app = context.getApplicationContext();
        if (!PbClient.inRoom(app)) {
            cb.onFail(new PbClient.Fail(PbClient.FAIL_AUTH, "Join a family room first."));
            return;
        }
        Map<String, String> q = new HashMap<>();
        q.put("filter", "family = '" + PbClient.familyId(app) + "'");
        q.put("sort", "created");
        q.put("perPage", "500");
        q.put("expand", "added_by,tapped_by,confirmed_by");
        PbClient.listRecords(app, "board_quests", q, new PbClient.Cb<JSONArray>() {
            @Override public void onOk(JSONArray items) {
                cacheBoard(app, items);
                // Credit any quests that are done -- once per id.
                creditDoneQuests(app, items);
                cb.onOk(applyPendingOverlay(app, items));
            }
            @Override public void onFail(PbClient.Fail f) { cb.onFail(f); }
        });
    }

    /**
     * Overlays pending (queued, not-yet-replayed) quest transitions {quest, status} onto fetched
     * items, so the queued status shows immediately. Display-only.
     */
    static JSONArray applyPendingOverlay(Context c, JSONArray items) {
        if (items == null) return items;
        try {
            List<JSONObject> ops = OutboxStore.pendingQuestOps(c, PbClient.familyId(c));
            if (ops.isEmpty()) return items;
            String me = PbClient.userId(c);
            for (JSONObject op : ops) {
                String qid = op.optString("quest", "");
                String st = op.optString("status", "");
                if (qid.isEmpty() || st.isEmpty()) continue;
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item != null && qid.equals(item.optString("id", ""))) {
                        item.put("status", st);
                        // Reflect who tapped/confirmed.
                        if ("pending".equals(st)) item.put("tapped_by", me);
                        if ("done".equals(st)) item.put("confirmed_by", me);
                    }
                }
            }
        } catch (Exception e) {
            // Best-effort overlay -- never break the list over a corrupt outbox row.
        }
        return items;
    }

    private static void cacheBoard(Context c, JSONArray items) {
        prefs(c).edit()
            .putString("board_family", PbClient.familyId(c))
            .putString("board_json", items.toString())
            .apply();
    }

    /** The last board for this family -- an empty array if the family changed (never show another family's quests). */
    public static JSONArray cachedBoard(Context c) {
        try {
            if (!PbClient.familyId(c).equals(prefs(c).getString("board_family", ""))) return new JSONArray();
            return applyPendingOverlay(c, new JSONArray(prefs(c).getString("board_json", "[]")));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    // ---- done-quest credit --------------------------------------------------

    /**
     * Credit every quest on the board whose status is "done": adds its reward to the bound profile's
     * balance via [GemsStore.earnGems] and records a "quest" event. A quest id is credited at most once
     * (tracked in the "credited_quest_ids" set). Returns how many quests were credited.
     */
    public static int creditDoneQuests(Context c, JSONArray items) {
        if (items == null) return 0;
        String pid = PbClient.boundProfileId(c);
        if (pid == null || pid.isEmpty()) return 0;
        SharedPreferences p = prefs(c);
        // Copy the set so we never mutate the SharedPreferences-owned instance in place.
        Set<String> credited = new HashSet<>(p.getStringSet("credited_quest_ids", new HashSet<String>()));
        int n = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null || !"done".equals(it.optString("status", ""))) continue;
            String qid = it.optString("id", "");
            int reward = it.optInt("reward", 0);
            if (qid.isEmpty() || reward <= 0 || credited.contains(qid)) continue;
            GemsStore.earnGems(c, pid, reward);
            credited.add(qid);
            n++;
        }
        if (n > 0) {
            p.edit().putStringSet("credited_quest_ids", credited).apply();
            ProfileSync.recordEvent(c, pid, ProfileSync.QUEST, "");
        }
        return n;
    }

    /** How many quests have ever been credited -- the size of the locally-tracked credited set. */
    public static int creditedCount(Context c) {
        return prefs(c).getStringSet("credited_quest_ids", new HashSet<String>()).size();
    }

    // ---- add ----------------------------------------------------------------

    /** Add a quest to the board. [in] = {id, title, detail, cat, effort, reward}. */
    public static void addQuest(Context c, JSONObject in, final PbClient.Cb<JSONObject> cb) {
        try {
            JSONObject b = new JSONObject();
            b.put("family", PbClient.familyId(c));
            b.put("catalog_id", in.optString("id", ""));
            b.put("title", in.optString("title", ""));
            b.put("detail", in.optString("detail", ""));
            b.put("cat", in.optString("cat", ""));
            b.put("effort", in.optString("effort", "Quick"));
            b.put("reward", in.optInt("reward", 0));
            PbClient.createRecord(c, "board_quests", null, b, cb);
        } catch (Exception e) {
            cb.onFail(new PbClient.Fail(PbClient.FAIL_SERVER, "Something went wrong. Try again."));
        }
    }

    // ---- tap done / confirm -------------------------------------------------

    /** Tap Done: sets the quest's status to "pending". */
    public static void tapDone(final Context context, final String questId, final PbClient.Cb<JSONObject> cb) {
        patchStatus(context, questId, "pending", cb);
    }

    /** Confirm done: sets the quest's status to "done". */
    public static void confirmDone(final Context context, final String questId, final PbClient.Cb<JSONObject> cb) {
        patchStatus(context, questId, "done", cb);
    }

    /**
     * Shared status update. On a retryable failure the transition is queued in the outbox, the
     * replayer is woken, and success is reported; any other failure is passed to the callback.
     */
    private static void patchStatus(final Context context, final String questId, final String status,
                                    final PbClient.Cb<JSONObject> cb) {
        try {
            JSONObject b = new JSONObject();
            b.put("status", status);
            PbClient.updateRecord(context, "board_quests", questId, b, new PbClient.Cb<JSONObject>() {
                @Override public void onOk(JSONObject rec) { cb.onOk(rec); }
                @Override public void onFail(PbClient.Fail f) {
                    if (f.isRetryable()) {
                        // Queue + wake the replayer so the tap isn't lost.
                        OutboxStore.enqueueQuest(context, questId, status);
                        OutboxSync.kickDelayed(context, 4000L);
                        cb.onOk(new JSONObject());
                    } else {
                        cb.onFail(f);
                    }
                }
            });
        } catch (Exception e) {
            cb.onFail(new PbClient.Fail(PbClient.FAIL_SERVER, "Something went wrong. Try again."));
        }
    }

    // ---- family + roster (for "who adds quests") ----------------------------

    /** The family record -- its created_by is the author. */
    public static void fetchFamily(Context c, final PbClient.Cb<JSONObject> cb) {
        Map<String, String> q = new HashMap<>();
        q.put("filter", "id = '" + PbClient.familyId(c) + "'");
        q.put("perPage", "1");
        PbClient.listRecords(c, "families", q, new PbClient.Cb<JSONArray>() {
            @Override public void onOk(JSONArray items) {
                JSONObject f = (items.length() > 0) ? items.optJSONObject(0) : null;
                if (f != null) cb.onOk(f);
                else cb.onFail(new PbClient.Fail(PbClient.FAIL_BAD_INPUT, "That room could not be found."));
            }
            @Override public void onFail(PbClient.Fail f) { cb.onFail(f); }
        });
    }

    /** The family_members roster in join order, with each member's user expanded. */
    public static void fetchRoster(Context c, PbClient.Cb<JSONArray> cb) {
        Map<String, String> q = new HashMap<>();
        q.put("filter", "family = '" + PbClient.familyId(c) + "'");
        q.put("sort", "joined_at");
        q.put("expand", "user");
        q.put("perPage", "100");
        PbClient.listRecords(c, "family_members", q, cb);
    }

    /**
     * Whether the given user is the family's author: the family record's created_by if set,
     * otherwise an "admin" member in the family_members roster.
     */
    public static boolean isCreator(JSONObject family, JSONArray members, String myUserId) {
        if (myUserId == null || myUserId.isEmpty()) return false;
        // The family record's created_by is the author.
        String createdBy = family == null ? "" : family.optString("created_by", "");
        if (!createdBy.isEmpty()) return createdBy.equals(myUserId);
        // Fallback: an "admin" member in the family_members roster.
        if (members != null) {
            for (int i = 0; i < members.length(); i++) {
                JSONObject m = members.optJSONObject(i);
                if (m != null && myUserId.equals(m.optString("user", ""))
                    && "admin".equals(m.optString("role", ""))) return true;
            }
        }
        return false;
    }
}
