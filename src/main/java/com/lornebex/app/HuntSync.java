package com.lornebex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Word Hunt support: the bundled word pool and the deduped, on-device gem credit for hunt claims.
 */
public final class HuntSync {
    private static final String PREFS = "lornebex_hunt";
    private static List<HuntWord> poolCache;

    private HuntSync() {
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** One word in the hunt's pool: the word, its gloss and the card key. */
    public static final class HuntWord {
        public final String w;
        public final String g;
        public final String card;
        HuntWord(String w, String g, String card) {
            this.w = w; this.g = g; this.card = card;
        }
        JSONObject toJson() {
            try {
                JSONObject o = new JSONObject();
                o.put("w", w); o.put("g", g); o.put("card", card);
                return o;
            } catch (Exception e) {
                return new JSONObject();
            }
        }
        static HuntWord fromJson(JSONObject o) {
            if (o == null) return null;
            String w = o.optString("w", "");
            // Entries without a word are dropped.
            if (w.isEmpty()) return null;
            return new HuntWord(w, o.optString("g", ""), o.optString("card", ""));
        }
    }

    /** The fixed word pool from assets/hunt_words.json (bundled, not network-fetched), cached after the
     *  first load. Empty on a missing or unreadable asset. */
    public static List<HuntWord> pool(Context ctx) {
        // Loaded once per process. An empty result after a failed read is cached too, so the read
        // is not retried.
        if (poolCache != null) return poolCache;
        List<HuntWord> out = new ArrayList<>();
        try {
            InputStream in = ctx.getAssets().open("hunt_words.json");
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[8192];
            int n;
            while ((n = in.read(tmp)) > 0) buf.write(tmp, 0, n);
            in.close();
            JSONArray words = new JSONObject(buf.toString("UTF-8")).optJSONArray("words");
            if (words != null) {
                for (int i = 0; i < words.length(); i++) {
                    HuntWord w = HuntWord.fromJson(words.optJSONObject(i));
                    if (w != null) out.add(w);
                }
            }
        } catch (Exception ignored) { /* missing/corrupt pool: empty */ }
        poolCache = out;
        return out;
    }

    /**
     * Credit a hunt's claims to the local profile, deduped per claim so repeated calls never double-credit.
     * Each claimed item earns 5 gems (every item when {@code creditAll}, otherwise only items claimed
     * {@code by} {@code me}); a finished hunt earns 10 gems once. Items claimed by others on behalf of
     * {@code me} ({@code cf}) record a {@code huntc} event. Returns the gems earned by this call.
     */
    public static int credit(Context ctx, String huntId, JSONArray items, boolean done, String me, boolean creditAll) {
        // Without a hunt id or a profile nothing is credited or stored.
        if (huntId == null || huntId.isEmpty()) return 0;
        String profileId = creditProfileId(ctx);
        if (profileId == null || profileId.isEmpty()) return 0;
        SharedPreferences p = prefs(ctx);
        // Copied because the set returned by getStringSet must not be modified in place; the copy
        // is written back as a whole below.
        Set<String> credited = new HashSet<>(p.getStringSet("credited", new HashSet<>()));
        int earned = 0;
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                boolean counts = creditAll || (me != null && !me.isEmpty() && me.equals(item.optString("by", "")));
                if (!counts) continue;
                // Gem keys look like "h1#3". Items with a missing or negative "i" are never
                // credited, since no stable key exists for them.
                String key = huntId + "#" + item.optInt("i", -1);
                if (item.optInt("i", -1) >= 0 && !credited.contains(key)) {
                    earned += GemsStore.earnGems(ctx, profileId, 5);
                    credited.add(key);
                    ProfileSync.recordEvent(ctx, profileId, "hunt", item.optString("w", ""));
                }
            }
        }
        boolean recorded = false;
        if (!creditAll && me != null && !me.isEmpty() && items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                // claimed for me by someone else
                if (!me.equals(item.optString("cf", "")) || me.equals(item.optString("by", ""))) continue;
                int index = item.optInt("i", -1);
                if (index < 0) continue;
                // The "#cf#" keys are kept apart from the gem keys, so one index can earn its gems
                // and also record its claimed-for event.
                String key = huntId + "#cf#" + index;
                if (!credited.contains(key)) {
                    credited.add(key);
                    ProfileSync.recordEvent(ctx, profileId, "huntc", "");
                    recorded = true;
                }
            }
        }
        if (done) {
            // Adds at most 10 gems per hunt. For example, a first call with two own items and done
            // earns up to 2×5+10 = 20, and the same call repeated earns 0.
            String key = huntId + "#done";
            if (!credited.contains(key)) {
                earned += GemsStore.earnGems(ctx, profileId, 10);
                credited.add(key);
            }
        }
        // The set is saved only when this call earned gems or recorded an event.
        if (earned > 0 || recorded) {
            p.edit().putStringSet("credited", credited).apply();
        }
        return earned;
    }

    /** The profile the hunt credits gems to: the bound profile, else the active profile. */
    private static String creditProfileId(Context ctx) {
        try {
            String bound = PbClient.boundProfileId(ctx);
            // A bound profile takes precedence. Any error reading it falls back to the active
            // profile.
            if (bound != null && !bound.isEmpty()) return bound;
        } catch (Exception ignored) { /* fall back to the active profile */ }
        return Store.activeId(ctx);
    }
}
