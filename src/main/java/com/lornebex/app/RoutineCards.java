/*
 * Shows a home-screen card suggesting one household activity from a fixed bank, records
 * per-profile completion, and posts one system line a day into the family room. mount asks
 * todaysMission for the card: it rotates through the bank by day of year and picks the first
 * mission whose trigger words appear among the profile's unlocked game words. Completion and
 * posting state are yyyy-MM-dd strings in one SharedPreferences file. Tapping the button stores
 * today's date, awards weekly XP and calls mount again, which then shows the done line in place of
 * the button.
 */
package com.lornebex.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Home screen card with one small suggested act for "today at home".
 *
 * The suggestion is chosen to match a word the family has already met
 * in the games. Tapping "we did it" marks the day done for the profile
 * and awards weekly XP.
 *
 * A morning message may go to the family room only when the device is
 * actually in a room.
 */
public final class RoutineCards {

    /**
     * One preferences file holds both the done_<profile> and posted_<family> keys, each storing
     * the local date of the last event.
     */
    private static final String PREFS = "lornebex_routine";
    /**
     * Weekly XP added to the profile when "We did it" is tapped.
     */
    private static final int QUEST_XP = 10;

    /** A daily suggestion: which word tokens trigger it, and the plain prompts. */
    private static final class Mission {
        final String id;
        final String title;   // what the family does today, in plain words
        final String detail;  // one gentle sentence, English
        final String category;
        final String[] keys;  // met word triggers, any one of them
        Mission(String id, String title, String detail, String category, String keys) {
            this.id = id;
            this.title = title;
            this.detail = detail;
            this.category = category;
            // Split on single spaces, so each key must be a lowercase a–z word to match metTokens
            // output. Example: "water soap" gives the keys water and soap.
            this.keys = keys.split(" ");
        }
    }

    /**
     * Order matters: the rotation starts at a day-derived index and walks forward, so the first
     * matching entry after the seed wins.
     */
    private static final List<Mission> BANK = new ArrayList<Mission>();

    static {
        // Fourteen missions, filled once at class load; each keys string must hold lowercase words
        // separated by single spaces.
        BANK.add(new Mission("breakfast_three_foods", "Three foods at breakfast",
                "At breakfast, name three foods in Selune before anyone eats.",
                "breakfast", "bread milk egg apple cheese fruit breakfast eat food"));
        BANK.add(new Mission("morning_hello", "A Selune good morning",
                "Say good morning in Selune to everyone in the house this morning.",
                "greetings", "morning hello day sun"));
        BANK.add(new Mission("table_thanks", "Thanks at the table",
                "Before a meal today, one person says thank you in Selune for the whole table.",
                "food", "dinner lunch meal thank eat food"));
        BANK.add(new Mission("snack_choice", "Choose a snack in Selune",
                "At snack time, ask for your snack using its Selune name.",
                "food", "apple banana fruit cake hungry snack orange"));
        BANK.add(new Mission("bath_words", "Bath time words",
                "At bath time, name the water, the soap, and one body part in Selune.",
                "bath", "water soap bath wash hand foot clean"));
        BANK.add(new Mission("wash_and_name", "Wash and name",
                "While washing hands, name the water and your hands in Selune, out loud.",
                "bath", "water hand wash clean soap hands"));
        BANK.add(new Mission("getting_dressed", "Getting dressed in Selune",
                "While getting dressed, name each piece of clothing in Selune as it goes on.",
                "dressed", "shirt pants dress shoe hat coat clothes wear shoes"));
        BANK.add(new Mission("shoes_by_the_door", "Shoes by the door",
                "When shoes come off today, name them in Selune at the door.",
                "dressed", "shoe shoes door home foot"));
        BANK.add(new Mission("bedtime_goodnight", "The goodnight round",
                "At bedtime, everyone says the goodnight phrase. The baby just has to hear it.",
                "bedtime", "night sleep bed dream moon"));
        BANK.add(new Mission("goodnight_moon", "Goodnight, moon",
                "Before sleep, say goodnight to the moon and the stars in Selune.",
                "bedtime", "moon star night sleep sky"));
        BANK.add(new Mission("name_the_game", "Name the game",
                "During play today, name three toys or actions in Selune while you play.",
                "play", "play game ball run jump sing dance toy"));
        BANK.add(new Mission("story_word", "One story word",
                "Pick one Selune word from a story and say it together three times.",
                "play", "story moon star book read word"));
        BANK.add(new Mission("family_roll_call", "Family roll call",
                "At any meal, say the Selune word for everyone at the table, one by one.",
                "family", "mother father sister brother baby family"));
        BANK.add(new Mission("hello_at_the_door", "Hello at the door",
                "Every time someone comes home today, greet them in Selune at the door.",
                "greetings", "hello home welcome door family"));
    }

    private RoutineCards() {
    }

    /**
     * Local date as yyyy-MM-dd with Locale.US digits; stored and compared as a string, so a new
     * day begins at local midnight.
     */
    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(Calendar.getInstance().getTime());
    }

    /** Lowercase word tokens from the profile's unlocked pool in GameWords. */
    private static Set<String> metTokens(Context ctx, String profileId) {
        Set<String> out = new HashSet<String>();
        try {
            for (String[] p : GameWords.unlockedPool(ctx, profileId)) {
                // Only entries with a non-null second element are read; shorter or null entries
                // are skipped.
                if (p == null || p.length < 2 || p[1] == null) continue;
                // The text is lowercased and split on runs of non-letters, so "Good-morning!"
                // yields good and morning; accented or non-Latin letters act as separators.
                for (String t : p[1].toLowerCase(Locale.US).split("[^a-z]+")) {
                    // A leading separator leaves an empty first token, which is dropped here.
                    if (!t.isEmpty()) out.add(t);
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    private static boolean met(Mission m, Set<String> met) {
        // An empty set returns false at once, so a profile with no unlocked words always gets the
        // rotation slot.
        if (met.isEmpty()) return false;
        for (String k : m.keys) if (met.contains(k)) return true;
        return false;
    }

    /**
     * Today's card: a day-of-year rotation that picks the first mission
     * matching a met word. When none matches, the day's rotation slot is
     * used, so the Home screen never goes blank.
     */
    static Mission todaysMission(Context ctx, String profileId) {
        // DAY_OF_YEAR is 1 to 366 and the seed is that value modulo the bank size. Example: day 45
        // with 14 missions gives seed 3 (snack_choice), and the walk checks indices 3 through 13,
        // then 0, 1 and 2.
        int doy = Math.abs(Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        int seed = doy % BANK.size();
        Set<String> met = metTokens(ctx, profileId);
        // Each mission is checked once, starting at the seed, and the first whose keys hit a met
        // token is returned.
        for (int i = 0; i < BANK.size(); i++) {
            Mission m = BANK.get((seed + i) % BANK.size());
            if (met(m, met)) return m;
        }
        return BANK.get(seed);
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static boolean doneToday(Context ctx, String profileId) {
        // True only when the stored date equals today; a missing key reads as empty and never
        // matches.
        return today().equals(prefs(ctx).getString("done_" + profileId, ""));
    }

    private static void markDoneToday(Context ctx, String profileId) {
        // apply writes to disk asynchronously, but the in-memory value is updated at once, so the
        // re-render right after sees the day as done.
        prefs(ctx).edit().putString("done_" + profileId, today()).apply();
    }

    /**
     * Build today's card into `into`. Nothing is shown without an
     * activity and a profile id.
     */
    public static void mount(final Activity activity, final LinearLayout into,
                             final String profileId) {
        // The container is cleared before the activity and profile checks, so an invalid call
        // leaves it empty instead of showing a stale card.
        if (into == null) return;
        into.removeAllViews();
        if (activity == null || profileId == null || profileId.isEmpty()) return;
        try {
            // The mission is recomputed on every mount, so a newly unlocked word can change the
            // card after a re-render.
            final Mission m = todaysMission(activity, profileId);

            LinearLayout card = Ui.card(activity);

            TextView kicker = Ui.tv(activity, "TODAY AT HOME", 12, 0xFF8A6A1F, true);
            kicker.setLetterSpacing(0.12f);
            card.addView(kicker);

            TextView title = Ui.heading(activity, m.title, 18, 0xFF232033);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            tp.topMargin = Ui.dp(activity, 6);
            card.addView(title, tp);

            TextView detail = Ui.tv(activity, m.detail, 14, 0xFF6B6580, false);
            detail.setLineSpacing(0, 1.35f);
            LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            dp.topMargin = Ui.dp(activity, 4);
            card.addView(detail, dp);

            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            bp.topMargin = Ui.dp(activity, 12);

            // Only the stored date decides between the button and the settled done line.
            if (doneToday(activity, profileId)) {
                card.addView(doneLine(activity), bp);
            } else {
                Button done = Ui.goldButton(activity, "We did it");
                done.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The day is marked before the XP award, so a failing award still leaves
                        // the day done.
                        markDoneToday(activity, profileId);
                        try {
                            LeaderboardStore.recordWeeklyXp(activity, profileId, QUEST_XP);
                        } catch (Exception ignored) {
                        }
                        // Re-render: the button becomes the settled line.
                        mount(activity, into, profileId);
                    }
                });
                card.addView(done, bp);
            }

            into.addView(card);

            // Tell the room once a day, only when in a room.
            postMorningLine(activity, m);
        } catch (Exception ignored) {
            // The card is a nicety; it must never break the Home screen.
        }
    }

    private static TextView doneLine(Activity a) {
        TextView v = Ui.tv(a, "Done. The family quest thanks you.", 14, 0xFF8A6A1F, true);
        v.setGravity(Gravity.CENTER_HORIZONTAL);
        v.setPadding(Ui.dp(a, 14), Ui.dp(a, 10),
                Ui.dp(a, 14), Ui.dp(a, 10));
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        // A radius far larger than the view's height gives fully rounded ends.
        d.setCornerRadius(Ui.dp(a, 999));
        d.setColor(0xFFFDF3DC);
        v.setBackground(d);
        return v;
    }

    /**
     * One morning line into the family room, at most once per day per
     * family, and only when the device is in a room.
     */
    private static void postMorningLine(final Activity a, final Mission m) {
        try {
            // Runs on every mount; the per-family date guard below limits it to one successful
            // post per day from this device.
            if (!PbClient.inRoom(a)) return;
            final String familyId = PbClient.familyId(a);
            if (familyId == null || familyId.isEmpty()) return;
            // The guard is keyed by family, so after switching to another room a line can be
            // posted there the same day.
            final String guard = "posted_" + familyId;
            if (today().equals(prefs(a).getString(guard, ""))) return;

            JSONObject body = new JSONObject();
            body.put("family", familyId);
            body.put("user", PbClient.userId(a));
            body.put("kind", "system");
            // The message carries this profile's mission title as a system-kind message.
            body.put("body", "Today at home: " + m.title);
            PbClient.createRecord(a, "messages", null, body,
                    new PbClient.Cb<JSONObject>() {
                        @Override public void onOk(JSONObject r) {
                            try {
                                // The date is stored only after the server accepts the message, so
                                // a failed post is tried again on a later mount.
                                prefs(a).edit().putString(guard, today()).apply();
                            } catch (Exception ignored) {
                            }
                        }
                        @Override public void onFail(PbClient.Fail f) {
                            // The day is not marked, so a later mount retries.
                        }
                    });
        } catch (Exception ignored) {
        }
    }
}
