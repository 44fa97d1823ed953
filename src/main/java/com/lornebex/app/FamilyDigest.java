/*
 * Posts one shared digest message per family per week and records locally that it was done.
 * maybePost checks room membership, a per-week local flag and eligibility, then fetches
 * member_stats rows; dedupeThenPost lists recent digest messages and either just records the week
 * or calls post, which builds the body from composeLines and copilot and creates the message. The
 * local flag is written only when a matching message is found or creation succeeds. Every failure
 * is swallowed, so a failed step leaves the flag unset and a later call tries again.
 */
package com.lornebex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Weekly Family Digest. Each family member's device, when eligible (on a
 * Sunday, or when no digest was recorded for this or last week), tries to post
 * ONE shared family message summarizing the week. If this week's digest is
 * already there, the device only records it locally.
 *
 * The digest is a single JSON object stored as the body of a 'digest'-kind
 * message, marked by phrase_key = "digest_YYYY-Www" so list-based dedup can
 * find it without parsing the body.
 */
public final class FamilyDigest {

    /**
     * Two keys live in this prefs file: a boolean "<familyId>:<weekKey>" and a string
     * "<familyId>:lastDigestWeek".
     */
    private static final String PREFS = "lornebex_digest";

    /**
     * Compared with the family's summed xp_week: 2000 or more gives the "beat" line, less gives
     * the "took N hits" line.
     */
    private static final int BOSS_HP = 2000;

    /** Rotated by week number. */
    private static final String[] SUPERLATIVES = {
            "Busiest learner",
            "Longest streak",
            "Word collector",
            "Top listener",
            "Boldest speaker",
            "Story reader"
    };

    private FamilyDigest() {}

    /** Posts this week's Family Digest if eligible. Any failure is silently ignored. */
    public static void maybePost(Context context) {
        try {
            // Returns before any network work when the device is not in a room.
            if (context == null || !PbClient.inRoom(context)) return;
            final Context app = context.getApplicationContext();
            final String familyId = PbClient.familyId(app);
            if (familyId.isEmpty()) return;

            final String weekKey = RoomSync.isoWeekKey();
            SharedPreferences p = prefs(app);
            // Once this device has recorded the week, both network requests are skipped.
            if (p.getBoolean(familyId + ":" + weekKey, false)) return;

            if (!eligible(app, familyId, weekKey)) return;

            // Gather stats for the whole family.
            Map<String, String> q = new HashMap<>();
            // Only the first page of up to 100 stats rows is read and summarized.
            q.put("filter", "family = '" + familyId + "'");
            // Expanding user lets memberName read display_name from each row.
            q.put("expand", "user");
            q.put("perPage", "100");
            PbClient.listRecords(app, "member_stats", q, new PbClient.Cb<JSONArray>() {
                @Override public void onOk(JSONArray items) {
                    List<JSONObject> rows = new ArrayList<>();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject o = items.optJSONObject(i);
                        if (o != null) rows.add(o);
                    }
                    // Dedup runs only after stats arrive, so the rows are ready to post if no
                    // digest is found.
                    dedupeThenPost(app, familyId, weekKey, rows);
                }
                @Override public void onFail(PbClient.Fail f) { /* ignore */ }
            });
        } catch (Exception ignored) {}
    }

    private static boolean eligible(Context context, String familyId, String weekKey) {
        try {
            // Sunday is eligible whatever was recorded before.
            if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) return true;
            String lastKey = prefs(context).getString(familyId + ":lastDigestWeek", "");
            // Example: lastKey is "" on first run, matching neither week, so the device is
            // eligible on any day; if last week was recorded, it waits for Sunday.
            if (!weekKey.equals(lastKey) && !previousWeekKey().equals(lastKey)) return true;
        } catch (Exception ignored) { return false; }
        return false;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Both keys are written in one edit; apply() persists them asynchronously.
     */
    private static void markPosted(Context context, String familyId, String weekKey) {
        try {
            prefs(context).edit()
                    .putBoolean(familyId + ":" + weekKey, true)
                    .putString(familyId + ":lastDigestWeek", weekKey)
                    .apply();
        } catch (Exception ignored) {}
    }

    private static void dedupeThenPost(final Context app, final String familyId,
                                       final String weekKey, final List<JSONObject> rows) {
        try {
            Map<String, String> q = new HashMap<>();
            q.put("filter", "family = '" + familyId + "' && kind = 'digest'");
            // Only the 20 newest digest messages are checked for this week's key.
            q.put("sort", "-created");
            q.put("perPage", "20");
            final String target = "digest_" + weekKey;
            PbClient.listRecords(app, "messages", q, new PbClient.Cb<JSONArray>() {
                @Override public void onOk(JSONArray items) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject o = items.optJSONObject(i);
                        // The match uses phrase_key alone, so message bodies are never parsed
                        // here.
                        if (o != null && target.equals(o.optString("phrase_key", ""))) {
                            // Another device already posted this week, so it is only recorded
                            // locally.
                            markPosted(app, familyId, weekKey);
                            return;
                        }
                    }
                    post(app, familyId, weekKey, rows);
                }
                // A failed list neither posts nor marks, leaving the week open for a later call.
                @Override public void onFail(PbClient.Fail f) { /* ignore */ }
            });
        } catch (Exception ignored) {}
    }

    private static void post(final Context app, final String familyId,
                             final String weekKey, List<JSONObject> rows) {
        try {
            JSONObject digest = new JSONObject();
            digest.put("week", weekKey);
            digest.put("title", "Family Digest");
            digest.put("lines", composeLines(app, rows, weekKey));
            // The week number from the key selects the phrase category.
            digest.put("copilot", copilot(app, weekNumber(weekKey)));

            JSONObject message = new JSONObject();
            message.put("family", familyId);
            message.put("user", PbClient.userId(app));
            message.put("kind", "digest");
            message.put("phrase_key", "digest_" + weekKey);
            // The digest goes in as a JSON string, so readers must parse body themselves.
            message.put("body", digest.toString());

            PbClient.createRecord(app, "messages", null, message, new PbClient.Cb<JSONObject>() {
                // The week is marked only after the server accepts the record.
                @Override public void onOk(JSONObject o) { markPosted(app, familyId, weekKey); }
                @Override public void onFail(PbClient.Fail f) { /* ignore */ }
            });
        } catch (Exception ignored) {}
    }

    private static JSONArray composeLines(Context app, List<JSONObject> rows, String weekKey) {
        JSONArray out = new JSONArray();
        try {
            int totalXp = 0;
            for (JSONObject r : rows) {
                // Rows from other weeks add nothing, so stale stats don't inflate the total.
                if (weekKey.equals(r.optString("week_key", ""))) {
                    totalXp += r.optInt("xp_week", 0);
                }
            }
            out.put("Family XP this week: " + totalXp + ".");

            StringBuilder words = new StringBuilder();
            for (JSONObject r : rows) {
                // words_known is counted regardless of week_key; members with zero are left out,
                // giving lines such as "Words in the deck: Family member 40, Family member 12."
                int wk = r.optInt("words_known", 0);
                if (wk <= 0) continue;
                if (words.length() > 0) words.append(", ");
                words.append(memberName(r)).append(' ').append(wk);
            }
            if (words.length() > 0) {
                out.put("Words in the deck: " + words + ".");
            }
        } catch (Exception ignored) { return out; }

        try {
            // Boss result: has the family's total XP brought it down this week?
            String bossName = "";
            // A failing boss lookup leaves the name empty, and the generic "the boss" wording is
            // used.
            try {
                JSONObject b = BossBattleActivity.currentBoss(app);
                if (b != null) bossName = b.optString("name", "").trim();
            } catch (Exception ignored) {}
            int totalXp = 0;
            for (JSONObject r : rows) {
                if (weekKey.equals(r.optString("week_key", ""))) totalXp += r.optInt("xp_week", 0);
            }
            // Example: totals of 1500 and 700 make 2200, so "The family beat …"; a total of 1200
            // gives "… took 1200 hits this week."
            if (totalXp >= BOSS_HP) {
                out.put("The family beat " + (bossName.isEmpty() ? "the boss" : bossName) + ".");
            } else {
                out.put((bossName.isEmpty() ? "The boss" : bossName) + " took " + totalXp + " hits this week.");
            }

            // floorMod keeps the index within 0..5; week 14 gives 14 mod 6 = 2, "Word collector",
            // and an unparseable key gives 0.
            int idx = Math.floorMod(weekNumber(weekKey), SUPERLATIVES.length);
            JSONObject best = null;
            int bestValue = 0;
            for (JSONObject r : rows) {
                int v = categoryValue(r, idx, weekKey);
                // Strict comparison means ties keep the earliest row, and since bestValue starts
                // at 0 only positive values can win.
                if (v > bestValue) {
                    bestValue = v;
                    best = r;
                }
            }
            if (best != null && bestValue > 0) {
                out.put(SUPERLATIVES[idx] + ": " + memberName(best) + ".");
            }
        } catch (Exception ignored) {}

        return out;
    }

    private static int categoryValue(JSONObject r, int category, String weekKey) {
        // Categories line up with SUPERLATIVES; 0, 3, 4 and 5 count only rows for this week, while
        // streak and words_known are taken as they stand.
        boolean thisWeek = weekKey.equals(r.optString("week_key", ""));
        switch (category) {
            case 0:  return thisWeek ? r.optInt("xp_week", 0) : 0;
            case 1:  return r.optInt("streak", 0);
            case 2:  return r.optInt("words_known", 0);
            case 3:  return thisWeek ? r.optInt("dmg_listening", 0) : 0;
            case 4:  return thisWeek ? r.optInt("dmg_speaking", 0) : 0;
            case 5:  return thisWeek ? r.optInt("dmg_reading", 0) : 0;
            default: return 0;
        }
    }

    private static String memberName(JSONObject r) {
        try {
            JSONObject exp = r.optJSONObject("expand");
            if (exp != null) {
                JSONObject u = exp.optJSONObject("user");
                if (u != null) {
                    String n = u.optString("display_name", "");
                    if (!n.isEmpty()) return n;
                }
            }
        } catch (Exception ignored) {}
        // Used when the expanded user is absent or has an empty display_name.
        return "Family member";
    }

    /** Reads assets/phrases.json and rotates through categories by week. */
    private static JSONArray copilot(Context app, int weekIdx) {
        JSONArray out = new JSONArray();
        try {
            InputStream in = app.getAssets().open("phrases.json");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            // The whole asset is read into memory and parsed as a JSON array.
            JSONArray all = new JSONArray(bos.toString("UTF-8"));

            // Insertion order keeps categories in first-appearance order, so a given asset maps
            // each week to the same category.
            Map<String, List<JSONObject>> byCategory = new LinkedHashMap<>();
            for (int i = 0; i < all.length(); i++) {
                JSONObject p = all.optJSONObject(i);
                // Non-object entries are skipped; a missing category groups the entry under the
                // empty key.
                if (p == null) continue;
                String cat = p.optString("category", "");
                List<JSONObject> group = byCategory.get(cat);
                if (group == null) {
                    group = new ArrayList<>();
                    byCategory.put(cat, group);
                }
                group.add(p);
            }
            if (byCategory.isEmpty()) return out;

            List<String> categories = new ArrayList<>(byCategory.keySet());
            // Example: with 3 categories, week 14 picks 14 mod 3 = 2, the third category.
            String cat = categories.get(Math.floorMod(weekIdx, categories.size()));
            List<JSONObject> group = byCategory.get(cat);
            if (group == null) return out;
            // At most the first five phrases are copied, keeping only their s and e fields.
            for (int i = 0; i < group.size() && i < 5; i++) {
                JSONObject p = group.get(i);
                JSONObject entry = new JSONObject();
                entry.put("s", p.optString("s", ""));
                entry.put("e", p.optString("e", ""));
                out.put(entry);
            }
        } catch (Exception ignored) {}
        return out;
    }

    private static int weekNumber(String weekKey) {
        try {
            // Takes the digits after 'W', so a key ending "-W07" yields 7; no 'W' or bad digits
            // yield 0.
            int w = weekKey == null ? -1 : weekKey.indexOf('W');
            if (w >= 0) return Integer.parseInt(weekKey.substring(w + 1));
        } catch (Exception ignored) {}
        return 0;
    }

    private static String previousWeekKey() {
        Calendar c = Calendar.getInstance();
        // Monday start with at least four days in week one follows ISO 8601 week numbering.
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setMinimalDaysInFirstWeek(4);
        // Going back seven days always lands in the previous week.
        c.add(Calendar.DAY_OF_YEAR, -7);
        // getWeekYear gives the week-based year, so early-January days still in the last week of
        // the prior year format with that prior year.
        return String.format(Locale.US, "%04d-W%02d",
                c.getWeekYear(), c.get(Calendar.WEEK_OF_YEAR));
    }
}
