package com.lornebex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * The retention engine ("memory") for vocabulary — a Leitner-box scheduler.
 *
 * <p>Each word or phrase is tracked per bank, and the next test is spaced
 * further out after each successful recall (1, 3, 7, 21 days). Keys are the
 * lower-cased, trimmed selune text.
 *
 * <p>State per word survives in {@link SharedPreferences} as one JSON blob per
 * bank.
 */
public final class MemoryStore {

    private static final String PREFS = "lornebex_memory";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /** Leitner boxes, in days until the next test after each success. */
    private static final int[] STEPS = {0, 1, 3, 7, 21};

    /** Result of one recall attempt. */
    public static final int OUT_LAPSE = 0;   // wrong — retest tomorrow
    public static final int OUT_SUCCESS = 1; // correct — push the next test out
    public static final int OUT_HALF = 2;    // partly right — small advance
    public static final int OUT_SEEN = 3;    // met again passively

    /** A word due for testing, as handed to callers. */
    public static final class Entry {
        public String key;          // normalized selune key
        public boolean phrase;
        public long dueMs;
        public int intervalDays;    // current box
        public int successes;
        public int lapses;
    }

    /** Internal mutable card. */
    private static final class Raw {
        String key;
        boolean phrase;
        long last;     // ms of last interaction
        int ivl;       // current interval, days
        int ok;        // successful recalls
        int half;      // partial recalls
        int lap;       // forgets
        long due;      // ms when it next comes up
    }

    private MemoryStore() {
    }

    /** Records one recall attempt for {@code word} and reschedules it. */
    public static void record(Context ctx, String bank, String word, boolean phrase, int outcome) {
        if (ctx == null || bank == null || bank.isEmpty()) return;
        String key = normalize(word);
        if (key.isEmpty()) return;
        try {
            List<Raw> cards = loadRaw(ctx, bank);
            Raw card = find(cards, key);
            long now = System.currentTimeMillis();
            if (card == null) {
                card = new Raw();
                card.key = key;
                card.phrase = phrase;
                card.ivl = 0;
                // A new card starts due now. Every branch below reschedules it, apart from an
                // unrecognised outcome, which leaves it due at once.
                card.due = now;
                card.last = now;
                cards.add(card);
                // A fresh card met passively starts at day one.
                if (outcome == OUT_SEEN) {
                    card.ivl = 1;
                    card.due = now + DAY_MS;
                    saveRaw(ctx, bank, cards);
                    return;
                }
            }
            switch (outcome) {
                case OUT_SUCCESS:
                    card.ok++;
                    card.ivl = nextStep(card.ivl);
                    // The interval times the long DAY_MS stays in long arithmetic. The top box
                    // gives 21 × 86,400,000 ms.
                    card.due = now + card.ivl * DAY_MS;
                    card.last = now;
                    break;
                case OUT_HALF:
                    card.half++;
                    // A partial recall climbs at most to the 3-day box and never lowers a card
                    // already there or higher. 0 becomes 1 and 1 becomes 3, while 3, 7 or 21 stay
                    // put and are simply rescheduled that many days out.
                    if (card.ivl < STEPS[2]) card.ivl = Math.min(nextStep(card.ivl), STEPS[2]);
                    card.due = now + card.ivl * DAY_MS;
                    card.last = now;
                    break;
                case OUT_LAPSE:
                    card.lap++;
                    // A lapse drops a card to the 1-day box from any box, so a 21-day card
                    // restarts near the bottom of the ladder.
                    card.ivl = STEPS[1];
                    card.due = now + DAY_MS;
                    card.last = now;
                    break;
                default:
                    // a passive meeting of a known card only touches its timestamp
                    card.last = now;
                    break;
            }
            // Every call rewrites the bank's entire blob from the freshly loaded list.
            saveRaw(ctx, bank, cards);
        } catch (Exception ignored) {
            // memory is best-effort — a failed write must never break a game
        }
    }

    /** How many words are due for testing right now. */
    public static int dueCount(Context ctx, String bank) {
        if (ctx == null || bank == null || bank.isEmpty()) return 0;
        try {
            long now = System.currentTimeMillis();
            int n = 0;
            for (Raw c : loadRaw(ctx, bank)) if (c.due <= now) n++;
            return n;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /** Words due right now, most-overdue first, up to {@code max}. */
    public static List<Entry> dueList(Context ctx, String bank, int max) {
        List<Entry> out = new ArrayList<>();
        if (ctx == null || bank == null || bank.isEmpty() || max <= 0) return out;
        try {
            long now = System.currentTimeMillis();
            List<Raw> due = new ArrayList<>();
            for (Raw c : loadRaw(ctx, bank)) if (c.due <= now) due.add(c);
            Collections.sort(due, new Comparator<Raw>() {
                @Override
                public int compare(Raw a, Raw b) {
                    // The earliest due time is the most overdue, so ascending order puts it first.
                    return Long.compare(a.due, b.due);
                }
            });
            for (Raw c : due) {
                if (out.size() >= max) break;
                out.add(toEntry(c));
            }
        } catch (Exception ignored) {
            // best-effort
        }
        return out;
    }

    /** Count of words the player has retained (confirmed at least once, or in a later box). */
    public static int knownCount(Context ctx, String bank) {
        if (ctx == null || bank == null || bank.isEmpty()) return 0;
        try {
            int n = 0;
            // Seeded cards count as known because they start with ok = 2 and sit in the 7-day box.
            for (Raw c : loadRaw(ctx, bank)) if (c.ok > 0 || c.ivl >= STEPS[2]) n++;
            return n;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Seeds memory from the levels the player has actually finished. Every
     * target word of every completed lesson in the {@link Curriculum} is
     * recorded as known; words already in memory are left untouched.
     *
     * <p>New cards are staggered over two weeks so a freshly seeded bank
     * doesn't arrive as one review wall. Runs once per bank, guarded by a
     * prefs flag.
     */
    public static void seedIfNeeded(Context ctx, String bank) {
        if (ctx == null || bank == null || bank.isEmpty()) return;
        try {
            SharedPreferences p = prefs(ctx);
            String seededKey = "seeded_" + bank;
            if (p.getBoolean(seededKey, false)) return;

            // The curriculum's word bank, identified by its target strings.
            Set<String> wordKeys = new HashSet<>();
            for (String[] w : GameWords.allWords(ctx)) {
                String k = normalize(w[0]);
                if (!k.isEmpty()) wordKeys.add(k);
            }
            Set<String> phraseKeys = new HashSet<>();
            for (String[] ph : GameWords.allPhrases(ctx)) {
                String k = normalize(ph[0]);
                if (!k.isEmpty()) phraseKeys.add(k);
            }

            List<Raw> cards = loadRaw(ctx, bank); // preserve already-learned history
            long now = System.currentTimeMillis();
            // This is a one-element array so that every helper down the harvest chain shares and
            // advances the same stagger counter.
            int[] stagger = {0};

            for (Curriculum.Unit unit : Curriculum.loadUnits(ctx)) {
                if (unit == null) continue;
                for (String lid : unit.lessons) {
                    if (!Store.isDone(ctx, bank, lid)) continue; // only finished lessons
                    Curriculum.Lesson lesson = Curriculum.loadLesson(ctx, lid);
                    if (lesson == null) continue;
                    for (Curriculum.Exercise ex : lesson.exercises) {
                        if (ex == null || ex.type == null) continue;
                        harvestExercise(ex, cards, wordKeys, phraseKeys, now, stagger);
                    }
                }
            }

            saveRaw(ctx, bank, cards);
            // The flag is written only after the whole walk. An exception thrown before this point
            // leaves it unset, so seeding runs again on the next call.
            p.edit().putBoolean(seededKey, true).apply();
        } catch (Exception ignored) {
            // best-effort — a failed seed must never disturb the player
        }
    }

    /** Pulls teachable words out of one exercise's expected answers. */
    private static void harvestExercise(Curriculum.Exercise ex, List<Raw> cards, Set<String> words,
                                        Set<String> phrases, long now, int[] stagger) {
        switch (ex.type) {
            case "en_to_selune":
                // the answer is the selune side
                harvestText(ex.answer, cards, words, phrases, now, stagger);
                break;
            case "selune_to_en":
                // the prompt is the selune side
                harvestText(ex.prompt, cards, words, phrases, now, stagger);
                break;
            case "cloze":
                // answer = the selune word/phrase filling the blank
                addHarvested(ex.answer, cards, words, phrases, now, stagger);
                break;
            case "matching":
                for (String[] pair : ex.pairs) {
                    // the first element of each pair is the selune side
                    if (pair != null && pair.length >= 1) addHarvested(pair[0], cards, words, phrases, now, stagger);
                }
                break;
            case "speak":
                // prompt = the selune phrase the player repeats
                if (ex.prompt != null && phrases.contains(normalize(ex.prompt))) {
                    addKey(cards, ex.prompt, true, now, stagger);
                }
                break;
            default:
                // other exercise types are not harvested
                break;
        }
    }

    /** Adds a card for {@code text} if it IS a vocabulary item (word or phrase set). */
    private static void harvestText(String text, List<Raw> cards, Set<String> words,
                                    Set<String> phrases, long now, int[] stagger) {
        if (text == null) return;
        String key = normalize(text);
        if (key.isEmpty()) return;
        if (phrases.contains(key)) { addKey(cards, text, true, now, stagger); return; }
        if (words.contains(key)) { addKey(cards, text, false, now, stagger); return; }
        // Free text may carry whole words embedded: record the valid subset.
        String[] toks = text.split("\\s+");
        for (String t : toks) {
            String clean = stripPunct(t);
            if (clean.isEmpty()) continue;
            if (words.contains(normalize(clean))) addKey(cards, clean, false, now, stagger);
        }
    }

    /** Adds a card if the whole text is a known word or phrase. */
    private static void addHarvested(String text, List<Raw> cards, Set<String> words,
                                     Set<String> phrases, long now, int[] stagger) {
        if (text == null) return;
        String key = normalize(text);
        if (key.isEmpty()) return;
        if (phrases.contains(key)) addKey(cards, text, true, now, stagger);
        else if (words.contains(key)) addKey(cards, text, false, now, stagger);
    }

    /** Seeds one known card (idempotent); new cards get a staggered comeback date. */
    private static void addKey(List<Raw> cards, String text, boolean phrase, long now, int[] stagger) {
        String key = normalize(text);
        // Existing history is never overwritten. Because new cards join the same list, a word
        // harvested twice in one seed is also added only once.
        if (key.isEmpty() || find(cards, key) != null) return; // already known — leave it be
        Raw c = new Raw();
        c.key = key;
        c.phrase = phrase;
        c.last = now;
        // Two successes plus the 7-day box put a seeded card in the same state it would reach by
        // having been answered correctly twice.
        c.ok = 2;                 // level-finished ⇒ confidently known
        c.half = 0;
        c.lap = 0;
        c.ivl = STEPS[3];         // comfortable first test; ladder grows from here
        // The counter wraps every 14 cards, so seeded cards come due 0 to 13 days from now. The
        // 1st card is due at once, the 14th in 13 days, and the 15th is due at once again.
        c.due = now + (stagger[0] % 14) * DAY_MS; // spread arrivals over ~two weeks
        stagger[0]++;
        cards.add(c);
    }

    private static String stripPunct(String s) {
        if (s == null) return "";
        // Only leading and trailing punctuation is removed, so characters inside the token are
        // kept.
        int a = 0, b = s.length();
        while (a < b && ".,!?;:\"".indexOf(s.charAt(a)) >= 0) a++;
        while (b > a && ".,!?;:\"".indexOf(s.charAt(b - 1)) >= 0) b--;
        return s.substring(a, b).trim();
    }

    /** Tested words ordered by lowest successes-minus-lapses first, then most lapses. */
    public static List<Entry> weakest(Context ctx, String bank, int max) {
        List<Entry> out = new ArrayList<>();
        if (ctx == null || bank == null || bank.isEmpty() || max <= 0) return out;
        try {
            List<Raw> worst = new ArrayList<>();
            // Seeded cards have ok = 2, so they qualify here without ever being tested.
            for (Raw c : loadRaw(ctx, bank)) if (c.ok + c.half + c.lap > 0) worst.add(c);
            Collections.sort(worst, new Comparator<Raw>() {
                @Override
                public int compare(Raw a, Raw b) {
                    int da = a.ok - a.lap;
                    int db = b.ok - b.lap;
                    // The lowest score comes first, where score is successes minus lapses, and
                    // ties go to more lapses. ok 1, lap 3 (score -2) sorts before ok 2, lap 0
                    // (score 2). Partial recalls don't count toward the score.
                    if (da != db) return Integer.compare(da, db);
                    return Integer.compare(b.lap, a.lap);
                }
            });
            for (Raw c : worst) {
                if (out.size() >= max) break;
                out.add(toEntry(c));
            }
        } catch (Exception ignored) {
            // best-effort
        }
        return out;
    }

    /** Known words, least recently met first, up to {@code max}. */
    public static List<Entry> known(Context ctx, String bank, int max) {
        List<Entry> out = new ArrayList<>();
        if (ctx == null || bank == null || bank.isEmpty() || max <= 0) return out;
        try {
            List<Raw> kept = new ArrayList<>();
            for (Raw c : loadRaw(ctx, bank)) if (c.ok > 0) kept.add(c);
            Collections.sort(kept, new Comparator<Raw>() {
                @Override
                public int compare(Raw a, Raw b) {
                    // The oldest last-interaction time comes first, which surfaces the words
                    // untouched the longest.
                    return Long.compare(a.last, b.last);
                }
            });
            for (Raw c : kept) {
                if (out.size() >= max) break;
                out.add(toEntry(c));
            }
        } catch (Exception ignored) {
            // best-effort
        }
        return out;
    }

    /* ---------------- internals ---------------- */

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static List<Raw> loadRaw(Context ctx, String bank) {
        List<Raw> out = new ArrayList<>();
        try {
            SharedPreferences p = prefs(ctx);
            // Each bank is its own key in the shared prefs file, which also holds the "seeded_"
            // flags.
            String data = p.getString(bank, null);
            if (data == null || data.isEmpty()) return out;
            JSONObject root = new JSONObject(data);
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject c = root.optJSONObject(key);
                if (c == null) continue;
                Raw r = new Raw();
                r.key = key;
                r.phrase = c.optInt("p", 0) == 1;
                r.last = c.optLong("last", 0L);
                r.ivl = c.optInt("ivl", 0);
                r.ok = c.optInt("ok", 0);
                r.half = c.optInt("half", 0);
                r.lap = c.optInt("lap", 0);
                // A card stored without a due time reads as 0 and is therefore due immediately.
                r.due = c.optLong("due", 0L);
                out.add(r);
            }
        } catch (Exception ignored) {
            // a corrupt blob just reads as empty memory, never a crash
        }
        return out;
    }

    private static void saveRaw(Context ctx, String bank, List<Raw> cards) {
        try {
            JSONObject root = new JSONObject();
            for (Raw r : cards) {
                JSONObject c = new JSONObject();
                c.put("p", r.phrase ? 1 : 0);
                c.put("last", r.last);
                c.put("ivl", r.ivl);
                c.put("ok", r.ok);
                c.put("half", r.half);
                c.put("lap", r.lap);
                c.put("due", r.due);
                // JSON keys are unique, so a later card with the same key replaces an earlier one.
                root.put(r.key, c);
            }
            prefs(ctx).edit().putString(bank, root.toString()).apply();
            Cards.KNOWN_CACHE.remove(bank);   // the word cards' known set is read from this bank
        } catch (Exception ignored) {
            // best-effort
        }
    }

    static String normalize(String s) {
        if (s == null) return "";
        // A fixed locale keeps keys identical whatever the device language is set to.
        return s.toLowerCase(Locale.US).trim();
    }

    private static Raw find(List<Raw> cards, String key) {
        for (Raw r : cards) if (r.key.equals(key)) return r;
        return null;
    }

    private static int nextStep(int cur) {
        // This returns the first box strictly above the current interval. An off-ladder stored
        // value such as 5 goes to 7, and 21 or more stays at 21. It relies on STEPS being
        // ascending.
        for (int step : STEPS) if (step > cur) return step;
        return STEPS[STEPS.length - 1];
    }

    private static Entry toEntry(Raw r) {
        Entry e = new Entry();
        e.key = r.key;
        e.phrase = r.phrase;
        e.dueMs = r.due;
        e.intervalDays = r.ivl;
        e.successes = r.ok;
        e.lapses = r.lap;
        return e;
    }
}
