package com.lornebex.app;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** SKELETON: issue 6 fills it. */
public final class OutboxStore {
    public static void enqueueStats(Context c, String profileId) {}
    public static void enqueueQuest(Context c, String questId, String status) {}
    public static List<JSONObject> pendingQuestOps(Context c, String familyId) { return new ArrayList<>(); }
}
