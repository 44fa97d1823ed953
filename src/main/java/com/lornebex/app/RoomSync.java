/*
 * Pushes the bound profile's local progress into its member_stats row on the room server, and
 * repairs a stale local room binding. Resume and weekly-award events go through requestPush, which
 * guards pushInFlight, pushQueued and lastPushMs with the class lock so only one background push
 * runs at a time and bursts collapse into one delayed re-check on the main looper. Each background
 * push path ends in finishPush, which releases the gate. A push first updates the cached stats id;
 * a non-retryable failure clears that id and falls back to findOrCreate, which looks up the
 * family/user row or creates one. pushLatestNow and createStatsSeeded report to a caller's
 * callback outside the gate, and healStaleRoom reads the user's memberships to rebind or clear the
 * room under its own healInFlight flag.
 */
package com.lornebex.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the bound kid's member_stats record in the family room current,
 * and repairs a stale room binding.
 *
 * Pushes are coalesced: at most one round trip in flight, and more than
 * one change inside five seconds settles into a single trailing push
 * carrying the newest numbers.
 */
public final class RoomSync {

    /**
     * Minimum spacing between push starts, and also the delay of the trailing push. Example: a
     * request 1000 ms after a push started sees 1000 < 5000, so it is deferred and re-checked 5000
     * ms later.
     */
    private static final long MIN_PUSH_GAP_MS = 5000;
    /**
     * Trailing pushes are posted here, so a deferred request re-enters requestPush on the main
     * thread whatever thread first asked.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Wall-clock time at which the last push started, not when it finished; the initial 0 lets the
     * first request through at once.
     */
    private static long lastPushMs = 0;
    /**
     * True while a trailing Runnable is posted and has not yet run, so repeated requests cannot
     * stack several delayed pushes.
     */
    private static boolean pushQueued = false;
    /**
     * True from the moment requestPush claims a push until finishPush clears it; if a path skipped
     * finishPush, every later request would keep being deferred and no push would run.
     */
    private static boolean pushInFlight = false;

    /**
     * Set while a heal is running; it is cleared only through the wrapping callback in
     * healStaleRoom.
     */
    private static boolean healInFlight = false;

    private RoomSync() {}

    /** The ISO week key, formatted as YYYY-Www. */
    public static String isoWeekKey() {
        Calendar c = Calendar.getInstance();
        // ISO 8601 week rules: weeks start on Monday and week 1 is the first week with at least
        // four days in the new year, so the first days of January can fall in the last week of the
        // previous year.
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setMinimalDaysInFirstWeek(4);
        // getWeekYear rather than YEAR keeps the year in step with the week number across the year
        // boundary, so early-January days carry the previous year's number when their week belongs
        // to it.
        int year = c.getWeekYear();
        int week = c.get(Calendar.WEEK_OF_YEAR);
        // Locale.US keeps ASCII digits, and zero padding turns week 7 into W07, so keys of one
        // year compare lexically in week order.
        return String.format(Locale.US, "%04d-W%02d", year, week);
    }

    /**
     * Called on resume: push when the device is in a room.
     */
    public static void pushFromResume(Context ctx) {
        // Exceptions from the room check or the scheduling are swallowed, so resuming never fails
        // because of sync.
        try {
            if (!PbClient.inRoom(ctx)) return;
            requestPush(ctx);
        } catch (Exception ignored) {
        }
    }

    /**
     * Heartbeat: writes last_seen on this device's room membership.
     */
    public static void heartbeat(Context ctx) {
        try {
            if (!PbClient.inRoom(ctx)) return;
            // Fire-and-forget: both callbacks are empty, so a failed heartbeat is neither retried
            // nor reported, and it does not pass through the push gate.
            JSONObject body = new JSONObject();
            body.put("last_seen", PbClient.utcNow());
            PbClient.updateRecord(ctx, "family_members", PbClient.membershipId(ctx), body,
                    new PbClient.Cb<JSONObject>() {
                        @Override public void onOk(JSONObject r) { }
                        @Override public void onFail(PbClient.Fail f) { }
                    });
        } catch (Exception ignored) {
        }
    }

    /** Known word count and this week's listening, speaking and reading totals. */
    private static void addPanelStats(Context ctx, JSONObject body, String pid) {
        // The zeros stand when RoleXp throws, returns null or returns fewer than three entries;
        // entries past the third are ignored.
        int[] t = {0, 0, 0};
        try {
            int[] w = RoleXp.weekTotals(ctx, pid);
            if (w != null && w.length >= 3) t = w;
        } catch (Exception ignored) {
        }
        int known = 0;
        // Each source is read in its own try, so a failure in one leaves the other's value intact.
        try {
            known = MemoryStore.knownCount(ctx, pid);
        } catch (Exception ignored) {
        }
        try {
            body.put("words_known", known);
            // Array positions 0, 1 and 2 map to listening, speaking and reading in that order.
            body.put("dmg_listening", t[0]);
            body.put("dmg_speaking", t[1]);
            body.put("dmg_reading", t[2]);
        } catch (Exception ignored) {
        }
    }

    /**
     * Called after a weekly award lands: push only when the awarded
     * profile is the bound kid and that kid is in a room.
     */
    public static void onWeeklyXpChanged(Context ctx, String profileId) {
        try {
            // Pushes only for the bound profile, because the room row written by doPush belongs to
            // PbClient.boundProfileId.
            if (profileId == null) return;
            if (!PbClient.inRoom(ctx)) return;
            if (!profileId.equals(PbClient.boundProfileId(ctx))) return;
            requestPush(ctx);
        } catch (Exception ignored) {
        }
    }

    /**
     * Coalesced push entry point. Runs immediately when allowed,
     * otherwise schedules a single trailing push MIN_PUSH_GAP_MS later.
     */
    private static void requestPush(Context ctx) {
        // The application context is captured because the delayed Runnable can outlive the calling
        // Activity by up to five seconds.
        final Context app = ctx.getApplicationContext();
        // Checking and claiming happen under one lock, so two callers cannot both see pushInFlight
        // false and start pushes together.
        synchronized (RoomSync.class) {
            long now = System.currentTimeMillis();
            // Deferred while a push is running or when the last one started less than five seconds
            // ago. Example: last start at 10000, request at 12000: 2000 < 5000, so a trailing push
            // is posted for 17000.
            if (pushInFlight || (now - lastPushMs) < MIN_PUSH_GAP_MS) {
                // Only the first deferred request posts a Runnable and later ones simply return;
                // no numbers are lost, because the trailing push rebuilds its values from local
                // stores when it runs.
                if (!pushQueued) {
                    pushQueued = true;
                    MAIN.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (RoomSync.class) {
                                // Cleared before re-entering, so the re-check can post a fresh
                                // trailing push if a push is still in flight or the gap has not
                                // yet passed.
                                pushQueued = false;
                            }
                            // Goes back through the gate instead of calling doPush, so the
                            // trailing push still respects pushInFlight and the gap.
                            requestPush(app);
                        }
                    }, MIN_PUSH_GAP_MS);
                }
                return;
            }
            // The push is claimed inside the lock, while building the body and the network calls
            // happen outside it.
            pushInFlight = true;
            lastPushMs = now;
        }
        // retried is false here, so a non-retryable update failure may clear the cached stats id
        // once and fall back to find-or-create.
        doPush(app, false);
    }

    /** Build the stats body for a profile from local truth. */
    private static JSONObject buildValues(Context ctx, String pid) {
        // Any exception from a store or summary call discards the whole body and returns null;
        // callers take null as nothing to push.
        try {
            JSONObject v = new JSONObject();
            v.put("xp_total", Store.xp(ctx, pid));
            v.put("xp_week", LeaderboardStore.weeklyXp(ctx, pid));
            v.put("week_key", isoWeekKey());
            v.put("streak", Store.streak(ctx, pid));
            addPanelStats(ctx, v, pid);
            ProfileSync.addSummary(ctx, v, pid);
            return v;
        } catch (Exception e) {
            return null;
        }
    }

    private static void doPush(final Context ctx, final boolean retried) {
        // The binding is read again at push time, because a trailing push can fire after the
        // device has left the room.
        final String pid = PbClient.boundProfileId(ctx);
        // Both early exits release pushInFlight so later requests are not blocked.
        if (pid.isEmpty() || !PbClient.inRoom(ctx)) {
            finishPush();
            return;
        }
        final JSONObject values = buildValues(ctx, pid);
        if (values == null) {
            finishPush();
            return;
        }
        // An empty cached id means no row is known yet, so the update is skipped and
        // find-or-create runs directly.
        String statsId = PbClient.statsId(ctx);
        if (!statsId.isEmpty()) {
            PbClient.updateRecord(ctx, "member_stats", statsId, values, new PbClient.Cb<JSONObject>() {
                @Override
                public void onOk(JSONObject record) {
                    finishPush();
                }

                @Override
                public void onFail(PbClient.Fail f) {
                    // A retryable failure keeps the cached id and hands the profile to the outbox
                    // instead of probing the server again.
                    if (f.isRetryable()) {
                        OutboxStore.enqueueStats(ctx, pid);
                        finishPush();
                        return;
                    }
                    // A non-retryable failure is treated as a stale id: the id is cleared so later
                    // pushes do not reuse it, and the row is looked up or created.
                    if (!retried) {
                        PbClient.storeStatsId(ctx, "");
                        findOrCreate(ctx, values, retried);
                    } else {
                        finishPush();
                    }
                }
            });
            return;
        }
        findOrCreate(ctx, values, retried);
    }

    /**
     * Push now and report the outcome through cb.
     */
    public static void pushLatestNow(final Context ctx, final PbClient.Cb<JSONObject> cb) {
        // Runs outside the coalescing gate: it neither checks nor sets pushInFlight, so it can
        // overlap a background push.
        final Context app = ctx.getApplicationContext();
        final String pid = PbClient.boundProfileId(app);
        // Both precondition failures are reported through cb with a user-facing message instead of
        // being dropped.
        if (pid.isEmpty() || !PbClient.inRoom(app)) {
            cb.onFail(new PbClient.Fail(PbClient.FAIL_AUTH, "Join a family room first."));
            return;
        }
        final JSONObject values = buildValues(app, pid);
        if (values == null) {
            cb.onFail(new PbClient.Fail(PbClient.FAIL_SERVER, "Something went wrong. Try again."));
            return;
        }
        String statsId = PbClient.statsId(app);
        if (!statsId.isEmpty()) {
            PbClient.updateRecord(app, "member_stats", statsId, values, new PbClient.Cb<JSONObject>() {
                @Override
                public void onOk(JSONObject record) {
                    cb.onOk(record);
                }

                @Override
                public void onFail(PbClient.Fail f) {
                    // Only FAIL_BAD_INPUT is taken as a stale id here, while doPush treats every
                    // non-retryable failure that way; any other kind goes straight to cb.
                    if (f.kind == PbClient.FAIL_BAD_INPUT) {
                        PbClient.storeStatsId(app, "");
                        findOrCreateCb(app, values, cb);
                    } else {
                        cb.onFail(f);
                    }
                }
            });
            return;
        }
        findOrCreateCb(app, values, cb);
    }

    /** find-or-create flavor that reports through a callback instead of finishPush. */
    private static void findOrCreateCb(final Context app, final JSONObject values,
                                       final PbClient.Cb<JSONObject> cb) {
        // Same lookup-then-create flow as findOrCreate, but every outcome goes to cb and nothing
        // is queued in the outbox.
        Map<String, String> q = new HashMap<>();
        // The filter targets the row for this family and user, and perPage 1 fetches at most one
        // match.
        q.put("filter", "family = '" + PbClient.familyId(app)
                + "' && user = '" + PbClient.userId(app) + "'");
        q.put("perPage", "1");
        PbClient.listRecords(app, "member_stats", q, new PbClient.Cb<JSONArray>() {
            @Override
            public void onOk(JSONArray items) {
                if (items.length() > 0) {
                    JSONObject r = items.optJSONObject(0);
                    // A first row without an id falls through to creation instead of being
                    // updated.
                    String id = r != null ? r.optString("id", "") : "";
                    if (!id.isEmpty()) {
                        PbClient.storeStatsId(app, id);
                        // The found id is cached before updating, and cb receives the update's own
                        // result or failure.
                        PbClient.updateRecord(app, "member_stats", id, values, cb);
                        return;
                    }
                }
                try {
                    // A copy made through a JSON round trip takes the family and user fields,
                    // leaving values without them.
                    JSONObject body = new JSONObject(values.toString());
                    body.put("family", PbClient.familyId(app));
                    body.put("user", PbClient.userId(app));
                    PbClient.createRecord(app, "member_stats", null, body, new PbClient.Cb<JSONObject>() {
                        @Override
                        public void onOk(JSONObject created) {
                            // An id missing from the response is stored as empty, so the next push
                            // searches again.
                            PbClient.storeStatsId(app, created.optString("id", ""));
                            cb.onOk(created);
                        }

                        @Override
                        public void onFail(PbClient.Fail f) {
                            cb.onFail(f);
                        }
                    });
                } catch (Exception e) {
                    cb.onFail(new PbClient.Fail(PbClient.FAIL_SERVER, "Something went wrong. Try again."));
                }
            }

            @Override
            public void onFail(PbClient.Fail f) {
                cb.onFail(f);
            }
        });
    }

    /**
     * Background variant: every branch ends in finishPush, and only retryable lookup or create
     * failures reach the outbox.
     */
    private static void findOrCreate(final Context ctx, final JSONObject values, final boolean retried) {
        Map<String, String> q = new HashMap<>();
        q.put("filter", "family = '" + PbClient.familyId(ctx)
                + "' && user = '" + PbClient.userId(ctx) + "'");
        q.put("perPage", "1");
        PbClient.listRecords(ctx, "member_stats", q, new PbClient.Cb<JSONArray>() {
            @Override
            public void onOk(JSONArray items) {
                if (items.length() > 0) {
                    JSONObject r = items.optJSONObject(0);
                    String id = r != null ? r.optString("id", "") : "";
                    if (!id.isEmpty()) {
                        PbClient.storeStatsId(ctx, id);
                        // Any failure of this update only releases the gate; nothing is queued for
                        // retry.
                        PbClient.updateRecord(ctx, "member_stats", id, values, new PbClient.Cb<JSONObject>() {
                            @Override
                            public void onOk(JSONObject updated) {
                                finishPush();
                            }

                            @Override
                            public void onFail(PbClient.Fail f) {
                                finishPush();
                            }
                        });
                        return;
                    }
                }
                // Reached when no row matched or the first match had no id.
                createStats(ctx, values);
            }

            @Override
            public void onFail(PbClient.Fail f) {
                // A retryable lookup failure queues the currently bound profile in the outbox; any
                // other failure is dropped.
                if (f.isRetryable()) OutboxStore.enqueueStats(ctx, PbClient.boundProfileId(ctx));
                finishPush();
            }
        });
    }

    private static void createStats(final Context ctx, final JSONObject values) {
        try {
            // A copy made through a JSON round trip gets family and user, leaving the shared
            // values untouched.
            JSONObject body = new JSONObject(values.toString());
            body.put("family", PbClient.familyId(ctx));
            body.put("user", PbClient.userId(ctx));
            PbClient.createRecord(ctx, "member_stats", null, body, new PbClient.Cb<JSONObject>() {
                @Override
                public void onOk(JSONObject r) {
                    // Caching the new id lets the next push update this row instead of creating
                    // another.
                    PbClient.storeStatsId(ctx, r.optString("id", ""));
                    finishPush();
                }

                @Override
                public void onFail(PbClient.Fail f) {
                    if (f.isRetryable())
                        OutboxStore.enqueueStats(ctx, PbClient.boundProfileId(ctx));
                    finishPush();
                }
            });
        } catch (Exception e) {
            // A JSON error while building the body still releases the push gate.
            finishPush();
        }
    }

    /** Create a member_stats row seeded with current local truth. */
    public static void createStatsSeeded(final Context ctx, final PbClient.Cb<JSONObject> cb) {
        // Unlike buildValues, an empty bound profile seeds zeros instead of giving up, and this
        // create neither checks nor sets the push gate.
        Context app = ctx.getApplicationContext();
        String pid = PbClient.boundProfileId(app);
        try {
            JSONObject values = new JSONObject();
            values.put("xp_total", pid.isEmpty() ? 0 : Store.xp(app, pid));
            values.put("xp_week", pid.isEmpty() ? 0 : LeaderboardStore.weeklyXp(app, pid));
            values.put("week_key", isoWeekKey());
            values.put("streak", pid.isEmpty() ? 0 : Store.streak(app, pid));
            addPanelStats(app, values, pid);
            ProfileSync.addSummary(app, values, pid);
            // A copy made through a JSON round trip is sent, so the family and user fields are
            // added only to the request body.
            JSONObject body = new JSONObject(values.toString());
            body.put("family", PbClient.familyId(app));
            body.put("user", PbClient.userId(app));
            PbClient.createRecord(app, "member_stats", null, body, new PbClient.Cb<JSONObject>() {
                @Override
                public void onOk(JSONObject r) {
                    PbClient.storeStatsId(app, r.optString("id", ""));
                    cb.onOk(r);
                }

                @Override
                public void onFail(PbClient.Fail f) {
                    // Creation failed; look up an existing row and keep its id.
                    Map<String, String> q = new HashMap<>();
                    q.put("filter", "family = '" + PbClient.familyId(app)
                            + "' && user = '" + PbClient.userId(app) + "'");
                    q.put("perPage", "1");
                    PbClient.listRecords(app, "member_stats", q, new PbClient.Cb<JSONArray>() {
                        @Override
                        public void onOk(JSONArray items) {
                            // optJSONObject returns null for an empty array, which covers the
                            // no-row case without a length check.
                            JSONObject r = items.optJSONObject(0);
                            // With no row found, the creation error stands.
                            if (r == null) { cb.onFail(f); return; }
                            PbClient.storeStatsId(app, r.optString("id", ""));
                            // A found row reports success with an empty object.
                            cb.onOk(new JSONObject());
                        }

                        @Override
                        public void onFail(PbClient.Fail lookupFail) {
                            cb.onFail(lookupFail);
                        }
                    });
                }
            });
        } catch (Exception e) {
            cb.onFail(new PbClient.Fail(PbClient.FAIL_SERVER, "Something went wrong. Try again."));
        }
    }

    /**
     * Only the in-flight flag is cleared; lastPushMs keeps the start time, so the five-second gap
     * counts from when a push began.
     */
    private static void finishPush() {
        synchronized (RoomSync.class) {
            pushInFlight = false;
        }
    }

    /**
     * rejoined is true whenever the local binding changed, including when it was cleared because
     * the server listed no memberships.
     */
    public interface HealCb {
        void done(boolean rejoined);
    }

    /**
     * Self-heal: read the signed-in user's family memberships and adopt
     * one when the local room binding is stale. Only one heal runs at a
     * time; cb reports whether the binding changed.
     */
    public static void healStaleRoom(final Context ctx, final HealCb cb) {
        final Context app = ctx.getApplicationContext();
        synchronized (RoomSync.class) {
            // A caller arriving during a heal gets false immediately, and its request is not
            // queued for later.
            if (healInFlight) {
                cb.done(false);
                return;
            }
            healInFlight = true;
        }
        // Each completion path calls wrap, which clears healInFlight before passing the result on,
        // so the next heal can start.
        final HealCb wrap = new HealCb() {
            @Override
            public void done(boolean rejoined) {
                synchronized (RoomSync.class) { healInFlight = false; }
                cb.done(rejoined);
            }
        };
        try {
            if (!PbClient.isSignedIn(app)) { wrap.done(false); return; }
            // Leave the binding alone while a nearby room is active.
            if (NearbyRoom.isActive()) { wrap.done(false); return; }
            Map<String, String> q = new HashMap<>();
            // Up to 100 of the user's memberships come back in one page; any beyond that are not
            // considered.
            q.put("filter", "user = '" + PbClient.userId(app) + "'");
            q.put("perPage", "100");
            PbClient.listRecords(app, "family_members", q, new PbClient.Cb<JSONArray>() {
                @Override
                public void onOk(JSONArray items) {
                    adoptMembership(app, items, wrap);
                }

                @Override
                public void onFail(PbClient.Fail f) {
                    // Network down is never a reason to forget the room.
                    wrap.done(false);
                }
            });
        } catch (Exception e) {
            wrap.done(false);
        }
    }

    private static void adoptMembership(final Context ctx, JSONArray items, final HealCb cb) {
        try {
            // These cached ids are compared with each returned membership to decide whether
            // anything needs healing.
            String cachedFamily = PbClient.familyId(ctx);
            String cachedMem = PbClient.membershipId(ctx);
            // Prefer a membership in the cached family; otherwise take the
            // first membership returned.
            JSONObject chosen = null;
            for (int i = 0; i < items.length(); i++) {
                JSONObject m = items.optJSONObject(i);
                if (m == null) continue;
                // The scan stops at the first row in the cached family; rows in other families
                // seen before it only fill the fallback.
                if (cachedFamily.equals(m.optString("family", ""))) {
                    // The cached (family, membership) pair is a live
                    // server row: nothing to heal.
                    if (cachedMem.equals(m.optString("id", ""))) {
                        cb.done(false);
                        return;
                    }
                    // Same family but a different membership id: this row is adopted so the cached
                    // membership id gets corrected.
                    chosen = m;
                    break;
                }
                if (chosen == null) chosen = m; // first membership as a fallback
            }
            // chosen stays null only when no row in the list could be read as an object.
            if (chosen == null) {
                // No memberships on the server: drop a local binding if any.
                if (!cachedFamily.isEmpty()) {
                    PbClient.leaveRoomLocal(ctx);
                    cb.done(true);
                } else {
                    cb.done(false);
                }
                return;
            }
            // The family record is fetched to get its name and invite code for the new local
            // binding.
            final String famId = chosen.optString("family", "");
            final JSONObject finalChosen = chosen;
            Map<String, String> q = new HashMap<>();
            q.put("filter", "id = '" + famId + "'");
            q.put("perPage", "1");
            PbClient.listRecords(ctx, "families", q, new PbClient.Cb<JSONArray>() {
                @Override
                public void onOk(JSONArray fams) {
                    JSONObject fam = fams.length() > 0 ? fams.optJSONObject(0) : null;
                    // A missing or unreadable family leaves the binding as it is and reports no
                    // change.
                    if (fam == null) {
                        cb.done(false);
                        return;
                    }
                    // Overwrites the local room with the chosen family, its name and invite code,
                    // and the chosen membership id.
                    PbClient.storeRoom(ctx, famId,
                            fam.optString("name", ""),
                            fam.optString("invite_code", ""),
                            finalChosen.optString("id", ""));
                    cb.done(true);
                }

                @Override
                public void onFail(PbClient.Fail f) {
                    // A failed family lookup leaves the binding untouched.
                    cb.done(false);
                }
            });
        } catch (Exception e) {
            cb.done(false);
        }
    }
}
