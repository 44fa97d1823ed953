/*
 * Syncs a family's shared cards with the server collection family_cards and keeps a
 * SharedPreferences copy tied to the active family id. refresh() and createCard() write through
 * cache() and then applyCache(), which turns the rows into cards with toCard() and hands them to
 * Cards.setFamilyCards. cachedRows(), and every reader built on it, returns nothing when the cache
 * belongs to another family. Rows hold an art_ref pointer of the form kind:id, and toCard() drops
 * any row whose kind it can't resolve, so that card never reaches the card layer.
 */
package com.lornebex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The family's shared card list, stored in the `family_cards` collection. Rows carry
 * pointers (fxid = a move code, art_ref = "kind:id") rather than full card data.
 *
 * toCard() turns a fetched row into a dealable Cards.Card; cachedCardList() returns
 * the cached rows for the active family as cards.
 */
public final class FamilyCards {
    private FamilyCards() {}

    private static final String PREFS = "lornebex_family_cards";

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /* ── offline cache (bound to the active family) ── */
    private static void cache(Context c, JSONArray rows) {
        // The family id is stored next to the rows so cachedRows can reject them after the active
        // family changes.
        prefs(c).edit().putString("cards_family", PbClient.familyId(c))
            .putString("cards_json", rows.toString()).apply();
    }

    public static JSONArray cachedRows(Context c) {
        try {
            // A cache written for a different family, or JSON that fails to parse, reads as an
            // empty array.
            if (!PbClient.familyId(c).equals(prefs(c).getString("cards_family", "")))
                return new JSONArray();
            return new JSONArray(prefs(c).getString("cards_json", "[]"));
        } catch (Exception e) { return new JSONArray(); }
    }

    /** The family's cards as dealable Cards.Card list (unplayable rows dropped). */
    public static List<Cards.Card> cachedCardList(Context c) {
        List<Cards.Card> out = new ArrayList<>();
        JSONArray rows = cachedRows(c);
        for (int i = 0; i < rows.length(); i++) {
            // optJSONObject gives null for a non-object entry; toCard then returns null and the
            // loop skips it.
            Cards.Card k = toCard(rows.optJSONObject(i));
            if (k != null) out.add(k);
        }
        return out;
    }

    /** The author's name for a cached family card, or "" if unknown. */
    public static String authorOf(Context c, String id) {
        // id must be non-null; only the cached rows for the active family are searched.
        JSONArray rows = cachedRows(c);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject o = rows.optJSONObject(i);
            if (o != null && id.equals(o.optString("id"))) return o.optString("author_name", "");
        }
        return "";
    }

    /** Register the cached cards with the card layer. */
    public static void applyCache(Context c) { Cards.setFamilyCards(cachedCardList(c)); }

    /* ── family_cards row <-> Cards.Card ── */

    public static Cards.Card toCard(JSONObject r) {
        if (r == null) return null;
        try {
            Cards.Card k = new Cards.Card();
            k.id = r.optString("id");
            k.name = r.optString("name");
            k.selune = r.optString("selune");
            k.gloss = r.optString("gloss");
            k.type = r.optString("type");
            k.subtype = r.optString("subtype");
            k.rarity = "uncommon";                  // family cards are always uncommon
            k.cost = r.optInt("cost", 0);
            // Only Friend cards keep pow and hp; every other type gets -1, which is also the value
            // when a Friend row lacks the field.
            k.pow = "Friend".equals(k.type) ? r.optInt("pow", -1) : -1;
            k.hp  = "Friend".equals(k.type) ? r.optInt("hp", -1) : -1;
            k.fx = r.optString("fx");
            k.fxid = r.optString("fxid");
            k.fxn = r.optInt("fxn", 0); k.fxn2 = r.optInt("fxn2", 0);
            String word = r.optString("word");
            // An empty word, or the literal text "null", is stored as a real null.
            k.word = (word == null || word.isEmpty() || "null".equals(word)) ? null : word;
            k.boss = 0; k.family = true;
            // art_ref encodes the pointer's kind + id; resolve to a draw source.
            String ref = r.optString("art_ref");
            // colon > 0 requires a non-empty kind; for example "workshop:abc" gives artKind
            // workshop and artRef "abc.jpg", while "abc" or ":abc" has kind "" and the row is
            // dropped.
            int colon = ref.indexOf(':');
            String kind = colon > 0 ? ref.substring(0, colon) : "";
            String id = colon > 0 ? ref.substring(colon + 1) : ref;
            if ("workshop".equals(kind)) { k.artKind = "workshop"; k.artRef = id + ".jpg"; }
            else if ("cardart".equals(kind)) { k.artKind = "cardart"; k.artRef = id; }
            else if ("buddy".equals(kind)) { k.artKind = "buddy"; k.artRef = id; }
            else return null;                       // unknown art pointer -> can't draw it
            return k;
        } catch (Exception e) { return null; }
    }

    /**
     * This reverses toCard for the fields it writes: workshop art has its ".jpg" stripped, and
     * toCard adds it back. An unknown artKind writes no art_ref at all.
     */
    private static JSONObject toRow(Cards.Card k, String id, String authorName) {
        try {
            JSONObject r = new JSONObject();
            r.put("id", id);
            r.put("author_name", authorName);
            r.put("name", k.name); r.put("gloss", k.gloss); r.put("selune", k.selune);
            r.put("type", k.type); r.put("subtype", k.subtype);
            r.put("cost", k.cost); r.put("pow", k.pow); r.put("hp", k.hp);
            r.put("fx", k.fx); r.put("fxid", k.fxid); r.put("fxn", k.fxn); r.put("fxn2", k.fxn2);
            r.put("word", k.word == null ? "" : k.word);
            if ("workshop".equals(k.artKind)) r.put("art_ref", "workshop:" + k.artRef.replace(".jpg", ""));
            else if ("cardart".equals(k.artKind)) r.put("art_ref", "cardart:" + k.artRef);
            else if ("buddy".equals(k.artKind)) r.put("art_ref", "buddy:" + k.artRef);
            return r;
        } catch (Exception e) { return null; }
    }

    /* ── reads / writes ── */

    public static void refresh(final Context c, final PbClient.Cb<JSONArray> cb) {
        // Outside a family room the card layer is emptied before the failure is reported, so no
        // earlier family's cards stay dealable.
        if (!PbClient.inRoom(c)) {
            Cards.setFamilyCards(new ArrayList<Cards.Card>());
            if (cb != null) cb.onFail(new PbClient.Fail(PbClient.FAIL_AUTH, "Join a family room first."));
            return;
        }
        Map<String, String> p = new HashMap<>();
        // Asks for this family's rows only, oldest first, with up to 500 in a single page.
        p.put("filter", "family = '" + PbClient.familyId(c) + "'");
        p.put("sort", "created");
        p.put("perPage", "500");
        PbClient.listRecords(c, "family_cards", p, new PbClient.Cb<JSONArray>() {
            @Override public void onOk(JSONArray items) {
                // The rows are cached first, then applyCache reads them back, so the cache and the
                // card layer agree before cb runs.
                cache(c, items); applyCache(c); if (cb != null) cb.onOk(items);
            }
            @Override public void onFail(PbClient.Fail f) { if (cb != null) cb.onFail(f); }
        });
    }

    /** Create a family card row from a Card. */
    public static void createCard(final Context c, final Cards.Card k, final PbClient.Cb<JSONObject> cb) {
        try {
            JSONObject body = new JSONObject();
            body.put("family", PbClient.familyId(c));
            // toRow is used only to derive art_ref, with id and author left blank; a card with an
            // unrecognised artKind sends "".
            JSONObject draft = toRow(k, "", "");
            body.put("art_ref", draft.optString("art_ref"));
            body.put("name", k.name); body.put("gloss", k.gloss); body.put("selune", k.selune);
            body.put("type", k.type); body.put("subtype", k.subtype);
            body.put("cost", k.cost); body.put("pow", k.pow); body.put("hp", k.hp);
            body.put("fx", k.fx); body.put("fxid", k.fxid); body.put("fxn", k.fxn); body.put("fxn2", k.fxn2);
            body.put("word", k.word == null ? "" : k.word);
            PbClient.createRecord(c, "family_cards", new HashMap<String, String>(), body,
                new PbClient.Cb<JSONObject>() {
                    @Override public void onOk(JSONObject rec) {
                        // Appending the returned record makes the new card dealable at once;
                        // refresh then replaces the cache with the server's list.
                        try {                       // mirror into the cache immediately
                            JSONArray rows = cachedRows(c);
                            rows.put(rec);
                            cache(c, rows); applyCache(c);
                        } catch (Exception e) {}
                        refresh(c, null);
                        if (cb != null) cb.onOk(rec);
                    }
                    @Override public void onFail(PbClient.Fail f) { if (cb != null) cb.onFail(f); }
                });
        } catch (Exception e) { if (cb != null) cb.onFail(new PbClient.Fail(PbClient.FAIL_SERVER, "Bad card.")); }
    }
}
