package com.lornebex.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;

import java.util.List;

/**
 * Replays the outbox (OutboxStore) to the family server, oldest entry first: a quest change is the
 * same PATCH QuestSync makes, a stats entry is RoomSync.pushLatestNow. What is sent is removed;
 * what the server refuses (400, 403, 404) is dropped; a 401 keeps the entry for after a sign-in;
 * while the server is unreachable the rest is kept and tried again later, sooner when any other
 * call reaches the server.
 */
public final class OutboxSync {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final long FIRST_RETRY_MS = 15_000, MAX_RETRY_MS = 10 * 60_000;

    /** The token of the one planned drain. */
    private static final Object DRAIN = new Object();

    /** Read and written under the OutboxSync.class lock. */
    private static boolean draining;
    private static long retryMs = FIRST_RETRY_MS;

    private OutboxSync() {}

    /** Drain the outbox after delayMs, in place of a drain planned before. */
    public static void kickDelayed(Context c, long delayMs) {
        final Context app = c.getApplicationContext();
        watch(app);
        MAIN.removeCallbacksAndMessages(DRAIN);
        MAIN.postAtTime(() -> {
            synchronized (OutboxSync.class) {
                if (draining) return;
                draining = true;
            }
            drain(app, OutboxStore.all(app), 0);
        }, DRAIN, SystemClock.uptimeMillis() + delayMs);
    }

    /** Once the family server answers any call again, drain what is waiting. */
    static void watch(Context c) {
        final Context app = c.getApplicationContext();
        PbClient.setSuccessHook(() -> {
            synchronized (OutboxSync.class) {
                if (draining) return;
            }
            if (!OutboxStore.all(app).isEmpty()) kickDelayed(app, 0);
        });
    }

    private static void drain(final Context app, final List<JSONObject> q, final int i) {
        if (i >= q.size()) {
            finish(app, false);
            return;
        }
        final JSONObject e = q.get(i);
        PbClient.Cb<JSONObject> next = new PbClient.Cb<JSONObject>() {
            @Override public void onOk(JSONObject r) {
                OutboxStore.remove(app, e);
                drain(app, q, i + 1);
            }
            @Override public void onFail(PbClient.Fail f) {
                if (f.isRetryable()) {
                    finish(app, true);
                    return;
                }
                if (f.kind != PbClient.FAIL_AUTH) OutboxStore.remove(app, e);
                drain(app, q, i + 1);
            }
        };
        try {
            // Another family's entry, or none at all once the room is left, is dropped.
            if (!PbClient.inRoom(app) || !PbClient.familyId(app).equals(e.optString("family"))) {
                OutboxStore.remove(app, e);
                drain(app, q, i + 1);
            } else if ("quest".equals(e.optString("type"))) {
                PbClient.updateRecord(app, "board_quests", e.optString("quest"),
                        new JSONObject().put("status", e.optString("status")), next);
            } else if (e.optString("pid").equals(PbClient.boundProfileId(app))) {
                RoomSync.pushLatestNow(app, next);
            } else {
                OutboxStore.remove(app, e);   // pushLatestNow pushes the bound profile only
                drain(app, q, i + 1);
            }
        } catch (Exception ex) {
            OutboxStore.remove(app, e);
            drain(app, q, i + 1);
        }
    }

    private static void finish(Context app, boolean unreachable) {
        long retry;
        synchronized (OutboxSync.class) {
            draining = false;
            retry = retryMs;
            retryMs = unreachable ? Math.min(retryMs * 2, MAX_RETRY_MS) : FIRST_RETRY_MS;
        }
        if (unreachable) kickDelayed(app, retry);
    }
}
