package com.lornebex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Munan Strilan — the Cards catalog + collection.
 *
 * The base catalog loads from the "cards.json" asset; family cards are supplied
 * separately. Each player's collection, packs, deck and boss wins are kept in
 * that player's SharedPreferences.
 */
public class Cards {

    public static final class Card {
        public String id, name, selune, gloss, type, subtype, rarity, fx;
        public String fxid; public int fxn, fxn2;   // structured effect: id + up to two numbers
        public int cost, pow, hp;        // pow/hp -1 = not set
        public String artKind, artRef;
        public String word;   // non-null for word cards — matched against the player's known words
        public int boss;      // >0 = the boss tier this card belongs to
        public boolean family;
        /** Copy limit by rarity — rares are singletons, everything else a 3-of. */
        public int copyLimit() { return "rare".equals(rarity) ? 1 : 3; }
        public boolean isFriend() { return "Friend".equals(type); }
    }

    private static List<Card> ALL;
    private static Map<String, Card> BY_ID;
    private static final Map<String, List<Card>> BY_RARITY = new HashMap<>();
    /** Family cards. Not in cards.json: they load from cache. */
    private static List<Card> FAMILY = new ArrayList<>();
    private static final Map<String, Card> FAMILY_BY_ID = new HashMap<>();
    private static boolean familyLoaded = false;

    /** Replace the family card set. */
    public static synchronized void setFamilyCards(List<Card> cards) {
        // The caller's list is stored as is. Later changes to it show in FAMILY but not in
        // FAMILY_BY_ID.
        FAMILY = cards == null ? new ArrayList<Card>() : cards;
        FAMILY_BY_ID.clear();
        for (Card c : FAMILY) FAMILY_BY_ID.put(c.id, c);
        familyLoaded = true;
    }

    public static synchronized List<Card> familyCards(Context c) {
        // The flag is set before the cache load so that load runs at most once, even when it
        // fails.
        if (!familyLoaded) { familyLoaded = true; FamilyCards.applyCache(c); }
        return FAMILY;
    }

    /** Base + family cards. */
    public static List<Card> allPlayable(Context c) {
        List<Card> a = new ArrayList<>(all(c));
        a.addAll(familyCards(c));
        return a;
    }

    public static synchronized List<Card> all(Context c) {
        // The first result is cached, including a partial list after a read error, and is never
        // retried.
        if (ALL != null) return ALL;
        ALL = new ArrayList<>(); BY_ID = new HashMap<>();
        try {
            InputStream is = c.getAssets().open("cards.json");
            byte[] b = new byte[is.available()]; is.read(b); is.close();
            JSONArray arr = new JSONObject(new String(b, "UTF-8")).getJSONArray("cards");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Card k = new Card();
                k.id = o.getString("id");
                k.name = o.optString("name"); k.selune = o.optString("selune");
                k.gloss = o.optString("gloss"); k.type = o.optString("type");
                k.subtype = o.optString("subtype"); k.rarity = o.optString("rarity");
                k.cost = o.optInt("cost", 1);
                // isNull is true both when "pow" is missing and when it is JSON null; either case
                // means "not set" (-1).
                k.pow = o.isNull("pow") ? -1 : o.optInt("pow", 0);
                k.hp = o.isNull("hp") ? -1 : o.optInt("hp", 0);
                k.fx = o.optString("fx");
                k.fxid = o.optString("fxid", "none");
                k.fxn = o.optInt("fxn", 0); k.fxn2 = o.optInt("fxn2", 0);
                JSONObject art = o.optJSONObject("art");
                k.artKind = art == null ? "glyph" : art.optString("kind", "glyph");
                k.artRef = art == null ? "star" : art.optString("ref", "star");
                // word stays null unless the entry has a non-null "word".
                k.word = o.isNull("word") ? null : o.optString("word", null);
                k.boss = o.isNull("boss") ? 0 : o.optInt("boss", 0);
                k.family = o.optBoolean("family", false);
                ALL.add(k); BY_ID.put(k.id, k);
                List<Card> bucket = BY_RARITY.get(k.rarity);
                if (bucket == null) { bucket = new ArrayList<>(); BY_RARITY.put(k.rarity, bucket); }
                bucket.add(k);
            }
        } catch (Exception e) { /* unreadable catalog → keep what loaded */ }
        return ALL;
    }

    public static Card byId(Context c, String id) {
        all(c);
        Card k = BY_ID == null ? null : BY_ID.get(id);
        if (k != null) return k;
        // Base ids are checked first, so a base card wins when a family card shares its id.
        familyCards(c);                   // family cards resolve by id too
        synchronized (Cards.class) { return FAMILY_BY_ID.get(id); }
    }

    private static SharedPreferences prefs(Context c, String player) {
        // A null or empty player shares the "solo" preferences file.
        return c.getSharedPreferences("munan_strilan_" + (player == null || player.isEmpty() ? "solo" : player),
                                      Context.MODE_PRIVATE);
    }

    // ---- collection (id → owned count) ----
    private static JSONObject counts(Context c, String player) {
        String raw = prefs(c, player).getString("counts", "");
        // A corrupt stored value reads as an empty collection, and the next addCount overwrites
        // it.
        try { return raw.isEmpty() ? new JSONObject() : new JSONObject(raw); }
        catch (Exception e) { return new JSONObject(); }
    }
    public static int count(Context c, String player, String cardId) { return counts(c, player).optInt(cardId, 0); }
    public static int totalOwned(Context c, String player) {
        JSONObject m = counts(c, player); int t = 0; JSONArray k = m.names();
        if (k != null) for (int i = 0; i < k.length(); i++) t += m.optInt(k.optString(i), 0);
        return t;
    }
    public static int distinctOwned(Context c, String player) {
        JSONObject m = counts(c, player); int t = 0; JSONArray k = m.names();
        if (k != null) for (int i = 0; i < k.length(); i++) { if (m.optInt(k.optString(i), 0) > 0) t++; }
        return t;
    }
    private static void addCount(Context c, String player, String cardId, int delta) {
        JSONObject m = counts(c, player);
        // Counts never drop below 0, and zero entries are removed, so names() lists only owned
        // cards.
        int v = Math.max(0, m.optInt(cardId, 0) + delta);
        try { if (v == 0) m.remove(cardId); else m.put(cardId, v); } catch (Exception e) {}
        prefs(c, player).edit().putString("counts", m.toString()).apply();
    }

    // ---- packs ----
    public static int packs(Context c, String player) { return prefs(c, player).getInt("packs", 0); }
    public static int packsOpened(Context c, String player) { return prefs(c, player).getInt("packsOpened", 0); }
    public static void addPacks(Context c, String player, int n) {
        prefs(c, player).edit().putInt("packs", Math.max(0, packs(c, player) + n)).apply();
    }
    /** Hand a new collector three starter packs — once. Returns true if granted. */
    public static boolean grantStarterIfNeeded(Context c, String player) {
        SharedPreferences p = prefs(c, player);
        if (p.getBoolean("starter", false)) return false;
        // The flag is written before the packs are added, so a second call grants nothing.
        p.edit().putBoolean("starter", true).apply();
        addPacks(c, player, 3);
        return true;
    }

    /** A completed lesson earns a pack — at most 3 a day. Returns true if a pack was
     *  granted. */
    public static boolean grantLessonPack(Context c, String player) {
        SharedPreferences p = prefs(c, player);
        // Locale.US keeps the key in ASCII digits. The day boundary follows the device's local
        // time zone.
        String today = new SimpleDateFormat("yyyy-MM-dd",
                Locale.US).format(new Date());
        // A stored day that is not today restarts the count at 0.
        int n = today.equals(p.getString("lessonDay", "")) ? p.getInt("lessonPacks", 0) : 0;
        if (n >= 3) return false;
        p.edit().putString("lessonDay", today).putInt("lessonPacks", n + 1).apply();
        addPacks(c, player, 1);
        return true;
    }
    /** Lesson packs granted so far today. */
    public static int lessonPacksToday(Context c, String player) {
        SharedPreferences p = prefs(c, player);
        String today = new SimpleDateFormat("yyyy-MM-dd",
                Locale.US).format(new Date());
        return today.equals(p.getString("lessonDay", "")) ? p.getInt("lessonPacks", 0) : 0;
    }

    /** Open one pack of 7 cards, each slot rolled by rarity — plus a pity rule: after
     *  9 packs in a row without a rare, the last slot is guaranteed a rare.
     *  Returns the pulled cards, or null + no-op if no packs. */
    public static List<Card> openPack(Context c, String player, Random rng) {
        if (packs(c, player) <= 0) return null;
        all(c);
        // The pack is spent before any card is rolled.
        addPacks(c, player, -1);
        SharedPreferences sp = prefs(c, player);
        int pity = sp.getInt("pity", 0);
        List<Card> pulled = new ArrayList<>();
        boolean gotRare = false;
        for (int slot = 0; slot < 7; slot++) {
            // chances: 70/25/5
            double x = rng.nextDouble();
            // x below 0.05 gives rare (5%), below 0.30 gives uncommon (25%), otherwise common
            // (70%).
            String tier = x < 0.05 ? "rare" : (x < 0.30 ? "uncommon" : "common");
            // pity counts packs in a row without a rare, so the 10th such pack gets a rare in its
            // last slot.
            if (slot == 6 && pity >= 9) tier = "rare";          // the pity guarantee
            List<Card> pool = BY_RARITY.get(tier);
            // A quarter of uncommon slots draw from the family cards, when there are any.
            if ("uncommon".equals(tier)) {
                List<Card> fam = familyCards(c);
                // The family swap needs an uncommon bucket, so a catalog with no uncommons never
                // yields family cards.
                if (!fam.isEmpty() && pool != null && rng.nextInt(4) == 0) pool = fam;
            }
            if (pool == null || pool.isEmpty()) pool = BY_RARITY.get("common");
            Card k = pool.get(rng.nextInt(pool.size()));
            pulled.add(k); addCount(c, player, k.id, 1);
            // This tests the pulled card's own rarity, so a rare family card also resets pity.
            if ("rare".equals(k.rarity)) gotRare = true;
        }
        sp.edit().putInt("pity", gotRare ? 0 : pity + 1).apply();
        sp.edit().putInt("packsOpened", sp.getInt("packsOpened", 0) + 1).apply();
        // The sort is stable and ascending, so rares come last and equal rarities keep their pull
        // order.
        sortByRarity(pulled);
        return pulled;
    }

    /** Melt an EXTRA copy (copies above the rarity's limit) back to gems. No-op if the
     *  collector owns no extras. Returns the gems earned, or 0 when there was nothing
     *  to melt. */
    public static int meltExtra(Context c, String player, String cardId) {
        Card k = byId(c, cardId);
        if (k == null) return 0;
        // Only copies above the limit melt. A rare held twice melts to 1, and a single rare cannot
        // be melted.
        if (count(c, player, cardId) <= k.copyLimit()) return 0;
        addCount(c, player, cardId, -1);
        return GemsStore.earnGems(c, player, 5);
    }

    /** Add one copy of a known card, regardless of the copy limit. */
    public static void grantCopy(Context c, String player, String cardId) {
        if (byId(c, cardId) == null) return;
        addCount(c, player, cardId, 1);
    }

    /** Remove one copy from the collection if one is owned. */
    public static boolean removeCopy(Context c, String player, String cardId) {
        if (count(c, player, cardId) <= 0) return false;
        addCount(c, player, cardId, -1);
        return true;
    }

    /** The saved deck's card ids, in save order. */
    public static List<String> deck(Context c, String player) {
        List<String> ids = new ArrayList<>();
        String raw = prefs(c, player).getString("deck", "");
        // Empty segments, for example from ",," or a trailing comma, are skipped.
        if (!raw.isEmpty()) for (String s : raw.split(",")) if (!s.isEmpty()) ids.add(s);
        return ids;
    }
    public static void saveDeck(Context c, String player, List<String> ids) {
        StringBuilder sb = new StringBuilder();
        for (String s : ids) { if (sb.length() > 0) sb.append(','); sb.append(s); }
        prefs(c, player).edit().putString("deck", sb.toString()).apply();
    }

    /** The effective duel deck: the saved 40 if it's complete AND currently legal,
     *  otherwise the app builds a legal deck from the collection. */
    public static List<Card> duelDeck(Context c, String player) {
        List<String> ids = deck(c, player);
        List<Card> saved = new ArrayList<>();
        Map<String, Integer> used = new HashMap<>();
        // Only an exact 40 is kept; any other size is rebuilt.
        boolean legal = ids.size() == 40;
        if (legal) for (String id : ids) {
            Card k = byId(c, id);
            if (k == null) { legal = false; break; }
            int u = used.containsKey(id) ? used.get(id) : 0;
            // A saved copy counts only while it is both within the copy limit and still owned.
            // Three saved copies of a rare, or of a card now owned twice, make the deck fall back
            // to autoBuild.
            if (u + 1 > Math.min(k.copyLimit(), count(c, player, id))) { legal = false; break; }
            used.put(id, u + 1); saved.add(k);
        }
        return legal ? saved : autoBuild(c, player);
    }

    /** Build up to 40 cards from the owned collection: friends first, then cheaper,
     then rarer; filled per cost tier up to a cap, copy limits respected. */
    public static List<Card> autoBuild(Context c, String player) {
        List<Card> avail = new ArrayList<>();
        for (Card k : allPlayable(c)) {
            int n = Math.min(k.copyLimit(), count(c, player, k.id));
            for (int i = 0; i < n; i++) avail.add(k);
        }
        // Rank every available card: friends over foes, then cheaper, then rarer.
        Collections.sort(avail, new Comparator<Card>() {
            public int compare(Card a, Card b) {
                int fa = a.isFriend() ? 0 : 1, fb = b.isFriend() ? 0 : 1;
                if (fa != fb) return fa - fb;
                if (a.cost != b.cost) return a.cost - b.cost;
                // Reversed operands put rarer cards before commoner ones at equal cost.
                return rank(b) - rank(a);
            }
            int rank(Card k) { return "rare".equals(k.rarity) ? 2
                : ("uncommon".equals(k.rarity) ? 1 : 0); }
        });
        List<Card> deck = new ArrayList<>();
        boolean[] used = new boolean[avail.size()];
        // Curve caps for cost 1, 2, 3, 4 and 5+.
        int[] cap = {8, 10, 10, 7, 5};
        for (int tier = 0; tier < 5 && deck.size() < 40; tier++)
            for (int i = 0; i < avail.size() && deck.size() < 40; i++) {
                if (used[i]) continue;
                Card k = avail.get(i);
                // Cost 0 gives -1 and never matches a tier, so such cards enter only through the
                // shortfall fill below.
                int t = Math.min(k.cost, 5) - 1;
                if (t != tier) continue;
                int inTier = 0;
                for (Card d : deck) if (Math.min(d.cost, 5) - 1 == tier) inTier++;
                // Once a tier is full, no later card of that tier can be added, so the scan moves
                // on to the next tier.
                if (inTier >= cap[tier]) break;
                used[i] = true; deck.add(k);
            }
        // Fill any shortfall with whatever legal cards remain (small collections).
        for (int i = 0; i < avail.size() && deck.size() < 40; i++) if (!used[i]) {
            used[i] = true; deck.add(avail.get(i));
        }
        return deck;
    }

    /** An OPPONENT's deck: up to 40 cards drawn from the whole base catalog. Bosses
     include their own cards. Card scores are seeded per tier. */
    public static List<Card> bossDeck(Context c, int bossTier, Random rng) {
        List<Card> pool = new ArrayList<>(all(c));
        // Score every card: rarer cards and the tier's own boss cards rank higher.
        Map<Card, Integer> score = new HashMap<>();
        for (Card k : pool) {
            // Deterministic per card id and tier, so the same tier always ranks the catalog the
            // same way and rng only changes the final order. The product wraps in int arithmetic
            // and may go negative, which the mask below clears.
            int s = ((k.id.hashCode() & 0xffff) + bossTier * 131) * 1103515245 + 12345;
            // Clearing the sign bit keeps the modulo non-negative, giving a base score of 0..99.
            s = (s & 0x7fffffff) % 100;
            if ("rare".equals(k.rarity)) s += 10 + bossTier;
            if ("uncommon".equals(k.rarity)) s += 8;
            // This replaces the rarity bonus, but the friend bonus below still applies (100012),
            // so the tier's own cards always sort first.
            if (k.boss == bossTier) s = 100000;
            if (k.isFriend()) s += 12;          // friends rank higher
            score.put(k, s);
        }
        Collections.sort(pool, new Comparator<Card>() {
            // Subtraction cannot overflow because scores stay near 100012 at most. Highest score
            // sorts first.
            public int compare(Card a, Card b) { return score.get(b) - score.get(a); }
        });
        // Curve-respecting pick: best-scored first, capped per cost tier. If the curve
        // can't fill 40 (tiny pools), top up best-first.
        List<Card> deck = new ArrayList<>();
        Map<String, Integer> used = new HashMap<>();
        int[] inTier = new int[6];
        for (Card k : pool) {
            if (deck.size() >= 40) break;
            int u = used.containsKey(k.id) ? used.get(k.id) : 0;
            if (u >= k.copyLimit()) continue;
            int t = Math.min(k.cost, 5);
            // Index t is the cost clamped at 5; cost 0 uses slot 0. The caps for costs 1–5 add up
            // to 11+11+12+9+8 = 51, so the 40-card stop usually ends the pick first.
            int cap = t <= 2 ? 11 : (t == 3 ? 12 : (t == 4 ? 9 : 8));
            // Exempt boss cards still count toward inTier, so they can push a tier past its cap
            // and block later cards of that tier.
            if (inTier[t] >= cap && k.boss != bossTier) continue;   // the boss's own cards are exempt
            inTier[t]++;
            used.put(k.id, u + 1); deck.add(k);
        }
        for (Card k : pool) {                       // top-up: legal cards, best score first
            if (deck.size() >= 40) break;
            int u = used.containsKey(k.id) ? used.get(k.id) : 0;
            if (u >= k.copyLimit()) continue;
            used.put(k.id, u + 1); deck.add(k);
        }
        // Picking is score-ordered; shuffling last is the only place rng affects the result.
        Collections.shuffle(deck, rng);
        return deck;
    }

    private static void sortByRarity(List<Card> cards) {
        Collections.sort(cards, new Comparator<Card>() {
            public int compare(Card a, Card b) { return rank(a) - rank(b); }
            int rank(Card k) {
                return "rare".equals(k.rarity) ? 2 : ("uncommon".equals(k.rarity) ? 1 : 0);
            }
        });
    }

    // ---- boss victories ----
    /** Per-player cache of known word keys; MemoryStore drops a player's set when it saves. */
    static final Map<String, Set<String>> KNOWN_CACHE =
            new HashMap<>();
    /** Is this card KNOWN? Boss cards need a win over their boss; word cards need a
     non-phrase memory entry for their word with at least one success. */
    public static boolean isKnown(Context c, String player, Card k) {
        if (k == null) return false;
        // Boss cards are judged only by wins; their word field is ignored.
        if (k.boss > 0) return bossWins(c, player, k.boss) > 0;
        if (k.word == null) return false;
        // This cache is dropped by recordBossWin and by every memory save, so words learned
        // later are seen at the next check.
        Set<String> s = KNOWN_CACHE.get(player);
        if (s == null) {
            s = new HashSet<>();
            for (MemoryStore.Entry e : MemoryStore.known(c, player, 100000))
                if (!e.phrase && e.successes > 0) s.add(e.key);
            KNOWN_CACHE.put(player, s);
        }
        return s.contains(k.word);
    }
    /** Count one more win over the boss of the given tier. */
    public static void recordBossWin(Context c, String player, int tier) {
        SharedPreferences p = prefs(c, player);
        p.edit().putInt("bossWin" + tier, p.getInt("bossWin" + tier, 0) + 1).apply();
        // Clears the cached set so isKnown rebuilds it on its next call.
        KNOWN_CACHE.remove(player);
    }
    public static int bossWins(Context c, String player, int tier) {
        return prefs(c, player).getInt("bossWin" + tier, 0);
    }
}
