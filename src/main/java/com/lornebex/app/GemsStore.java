/*
 * Keeps each profile's rewards in a preferences file of its own: gem balance, streak freezes and
 * shields, owned and equipped outfits, buddies, timed boosts, one-time perk flags and the greeting
 * choice. Each method reads or writes that file directly, so callers share no in-memory state and
 * any call order works. A few methods reach into other stores: the streak freeze and heart refill
 * write the profile's own preferences file, and the name and color setters rewrite the JSON
 * profile list kept in the app-wide "lornebex" file. Outfit ownership is split across three string
 * sets, chosen by id in ownsOutfit and grantOutfit.
 */
package com.lornebex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-profile store for progression and rewards:
 * - gem balance
 * - streak freezes
 * - outfits and buddies
 * - 24-hour boosts
 * - profile names and colors
 * - one-time perks
 */
public final class GemsStore {
    /**
     * Only static methods follow, so there are no instances.
     */
    private GemsStore() {
    }

    /**
     * Every reward key in this class lives in this per-profile file, keyed by the profile id.
     * Streak and heart values live in the separate "lornebex_profile_" file, and names and colors
     * in the shared "lornebex" list.
     */
    private static SharedPreferences gemPrefs(Context context, String profileId) {
        return context.getSharedPreferences("lornebex_gems_" + profileId, Context.MODE_PRIVATE);
    }

    /**
     * A profile that has never earned anything reads as 0.
     */
    public static int getBalance(Context context, String profileId) {
        return gemPrefs(context, profileId).getInt("gems", 0);
    }

    /**
     * Zero and negative amounts are ignored, so this can never lower the balance; spendGems is the
     * only path down.
     */
    public static void addGems(Context context, String profileId, int amount) {
        if (amount <= 0) {
            return;
        }
        SharedPreferences prefs = gemPrefs(context, profileId);
        // Read-modify-write: apply() updates the in-memory value at once and saves to disk in the
        // background.
        prefs.edit().putInt("gems", prefs.getInt("gems", 0) + amount).apply();
    }

    /** True on Moonie Monday, when earned gems are doubled. */
    public static boolean isDoubleMoonieMonday() {
        // Uses the device's default time zone and calendar, so the doubled day follows the user's
        // local midnight.
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY;
    }

    /** what you are going to win, not necessarily what your current gem is */
    public static int earnAmount(int base) {
        // Worked example: base 5 gives 10 on a Monday and 5 on any other day; base 0 or -3 gives
        // 0.
        if (base <= 0) {
            return 0;
        }
        return isDoubleMoonieMonday() ? base * 2 : base;
    }

    /**
     * Returns the amount actually credited, after any Monday doubling, so the caller can show the
     * real figure; 0 means nothing was written.
     */
    public static int earnGems(Context context, String profileId, int base) {
        int amount = earnAmount(base);
        if (amount > 0) {
            addGems(context, profileId, amount);
        }
        return amount;
    }

    /**
     * Returns whether the spend went through. Example: with 10 gems, spending 15 returns false and
     * leaves 10, while spending 4 leaves 6. An amount of 0 or less returns true without touching
     * the balance.
     */
    public static boolean spendGems(Context context, String profileId, int amount) {
        if (amount <= 0) {
            return true;
        }
        SharedPreferences prefs = gemPrefs(context, profileId);
        // A balance that was never written counts as 0, so any positive spend fails for a new
        // profile.
        int gems = prefs.getInt("gems", 0);
        if (gems < amount) {
            return false;
        }
        prefs.edit().putInt("gems", gems - amount).apply();
        return true;
    }

    public static int freezeCount(Context context, String profileId) {
        return gemPrefs(context, profileId).getInt("freezes", 0);
    }

    /**
     * No upper limit; each call adds exactly one freeze.
     */
    public static void addFreeze(Context context, String profileId) {
        SharedPreferences prefs = gemPrefs(context, profileId);
        prefs.edit().putInt("freezes", prefs.getInt("freezes", 0) + 1).apply();
    }

    /**
     * Spends one freeze when the last active day is before yesterday, moving it to yesterday
     * so the streak does not break.
     */
    public static boolean applyStreakFreezeIfNeeded(Context context, String profileId) {
        // Needs at least one freeze and a streak above 0. A profile with no recorded last_day is
        // left alone.
        SharedPreferences gems = gemPrefs(context, profileId);
        int freezes = gems.getInt("freezes", 0);
        if (freezes <= 0) {
            return false;
        }
        SharedPreferences profile = context.getSharedPreferences(
                "lornebex_profile_" + profileId, Context.MODE_PRIVATE);
        int streak = profile.getInt("streak", 0);
        if (streak <= 0) {
            return false;
        }
        String today = day(0);
        String yesterday = day(-1);
        String last = profile.getString("last_day", null);
        // No gap when last_day is today or yesterday. Any older day costs exactly one freeze,
        // however many days were missed. Example: two freezes and last active three days ago leave
        // one freeze and last_day set to yesterday, and the method returns true.
        if (last != null && !last.equals(today) && !last.equals(yesterday)) {
            // we missed a day! so we run 1 freeze to keep the streak.
            gems.edit().putInt("freezes", freezes - 1).apply();
            // Setting last_day to yesterday makes the record look as if the user was active
            // yesterday.
            profile.edit().putString("last_day", yesterday).apply();
            return true;
        }
        return false;
    }

    /** 
     * Refills the hearts to the profile's heart cap and resets the heart timer.
     */
    public static void refillHearts(Context context, String profileId) {
        // Writes to the profile's own preferences file, not the gems file. The count comes from
        // Store.heartCap, and the timestamp is reset to now.
        SharedPreferences prefs = context.getSharedPreferences(
                "lornebex_profile_" + profileId, Context.MODE_PRIVATE);
        prefs.edit()
                .putInt("hearts", Store.heartCap(context, profileId))
                .putLong("hearts_ts", System.currentTimeMillis())
                .apply();
    }

    // color pack unlock
    public static boolean hasColorPack(Context context, String profileId) {
        return gemPrefs(context, profileId).getBoolean("color_pack", false);
    }

    public static void grantColorPack(Context context, String profileId) {
        gemPrefs(context, profileId).edit().putBoolean("color_pack", true).apply();
    }

    /**
     * Rewrites the whole profile list. Every entry whose "id" matches gets the new color,
     * duplicates included. The list is written back only after the loop, so a parse error or a
     * null profileId throws inside the try and leaves the stored list as it was.
     */
    public static void setProfileColor(Context context, String profileId, String accentHex) {
        try {
            SharedPreferences master = context.getSharedPreferences("lornebex", Context.MODE_PRIVATE);
            JSONArray array = new JSONArray(master.getString("profiles", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                if (profileId.equals(obj.optString("id"))) {
                    obj.put("color", accentHex);
                }
            }
            master.edit().putString("profiles", array.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    // --- outfits (cosmetic wardrobe) ------------------------------------

    public static final String HAT_CROWN = "crown";
    public static final String HAT_CAP = "cap";
    public static final String HAT_HOOD = "hood";
    public static final String HAT_BEANIE = "beanie";
    public static final String HAT_TOPHAT = "tophat";
    public static final String HAT_FLOWER = "flower";

    public static final String EXTRA_SCARF = "scarf";
    public static final String EXTRA_SHADES = "shades";
    public static final String EXTRA_BOWTIE = "bowtie";

    /**
     * Parallel to EXTRA_COLOR_NAMES: index 0 of each goes together, and so on.
     */
    public static final String[] EXTRA_COLORS = {"#5AD1A5", "#F2A65A", "#C97BD8", "#6BD5E8"};
    public static final String[] EXTRA_COLOR_NAMES = {"Mint", "Ember", "Orchid", "Sky"};

    // original 3 hats
    public static final String[] HAT_IDS = {HAT_CROWN, HAT_CAP, HAT_HOOD};
    /**
     * Display names for HAT_IDS, matched by index.
     */
    public static final String[] HAT_NAMES = {"Moon Crown", "Star Cap", "Night Hood"};

    // full hat catalog
    public static final String[] HAT_IDS_ALL = {HAT_CROWN, HAT_CAP, HAT_HOOD,
            HAT_BEANIE, HAT_TOPHAT, HAT_FLOWER};
    /**
     * Display names for HAT_IDS_ALL, matched by index.
     */
    public static final String[] HAT_NAMES_ALL = {"Moon Crown", "Star Cap", "Night Hood",
            "Comet Beanie", "Top Hat", "Flower Crown"};
    /**
     * Prices matched by index to HAT_IDS_ALL: the top hat at index 4 costs 25 and the flower at
     * index 5 costs 20. All three hat arrays must stay the same length and order.
     */
    public static final int[] HAT_PRICES_ALL = {15, 15, 15, 15, 25, 20};

    // Extras: shades go in the shades slot, the others in the neck slot.
    public static final String[] EXTRA_IDS = {EXTRA_SCARF, EXTRA_SHADES, EXTRA_BOWTIE};
    public static final String[] EXTRA_NAMES = {"Comet Scarf", "Star Shades", "Bow Tie"};
    /**
     * Prices matched by index to EXTRA_IDS: the scarf costs 20, the shades 25 and the bow tie 15.
     */
    public static final int[] EXTRA_PRICES = {20, 25, 15};

    public static boolean ownsHat(Context context, String profileId, String hatId) {
        // Owned hats are kept as a string set under "hats"; a missing set means no hats are owned.
        return gemPrefs(context, profileId).getStringSet("hats", new HashSet<String>()).contains(hatId);
    }

    public static void grantHat(Context context, String profileId, String hatId) {
        SharedPreferences prefs = gemPrefs(context, profileId);
        // Copies before adding, because the set returned by getStringSet must not be changed in
        // place, and putting back the same instance may not be saved. Adding a hat that is already
        // owned changes nothing.
        Set<String> hats = new HashSet<String>(prefs.getStringSet("hats", new HashSet<String>()));
        hats.add(hatId);
        prefs.edit().putStringSet("hats", hats).apply();
    }

    public static String equippedHat(Context context, String profileId) {
        // null means no hat is equipped.
        return gemPrefs(context, profileId).getString("hat_equipped", null);
    }

    /**
     * A null id removes the key, so equippedHat then returns null rather than a stored empty
     * value. Ownership is not checked here.
     */
    public static void setEquippedHat(Context context, String profileId, String hatId) {
        if (hatId == null) {
            gemPrefs(context, profileId).edit().remove("hat_equipped").apply();
        } else {
            gemPrefs(context, profileId).edit().putString("hat_equipped", hatId).apply();
        }
    }

    /**
     * Any id not listed here, including null, an unknown id and HAT_CROWN itself, falls through to
     * the crown drawable.
     */
    public static int hatDrawableId(String hatId) {
        if (HAT_CAP.equals(hatId)) {
            return R.drawable.hat_cap;
        }
        if (HAT_HOOD.equals(hatId)) {
            return R.drawable.hat_hood;
        }
        if (HAT_BEANIE.equals(hatId)) {
            return R.drawable.hat_beanie;
        }
        if (HAT_TOPHAT.equals(hatId)) {
            return R.drawable.hat_tophat;
        }
        if (HAT_FLOWER.equals(hatId)) {
            return R.drawable.hat_flower;
        }
        return R.drawable.hat_crown;
    }


    public static boolean ownsExtra(Context context, String profileId, String extraId) {
        return gemPrefs(context, profileId).getStringSet("extras", new HashSet<String>()).contains(extraId);
    }

    public static void grantExtra(Context context, String profileId, String extraId) {
        SharedPreferences prefs = gemPrefs(context, profileId);
        Set<String> extras = new HashSet<String>(prefs.getStringSet("extras", new HashSet<String>()));
        extras.add(extraId);
        prefs.edit().putStringSet("extras", extras).apply();
    }

    // old builds had a single shared extra slot; this reads it from whichever home it is actually in
    public static String equippedExtra(Context context, String profileId) {
        // Runs the migration first, so an old single-slot value is moved before the two slots are
        // read. When both slots are filled, the shades win.
        migrateExtra(context, profileId);
        SharedPreferences prefs = gemPrefs(context, profileId);
        String s = prefs.getString("shades_equipped", null);
        return s != null ? s : prefs.getString("neck_equipped", null);
    }

    /**
     * null clears both slots. Shades go to the shades slot and every other id to the neck slot, so
     * one extra of each kind can be worn at once, and equipping one kind does not clear the other.
     */
    public static void setEquippedExtra(Context context, String profileId, String extraId) {
        migrateExtra(context, profileId);
        if (extraId == null) {
            setEquippedInSlot(context, profileId, SLOT_SHADES, null);
            setEquippedInSlot(context, profileId, SLOT_NECK, null);
        } else if (EXTRA_SHADES.equals(extraId)) {
            setEquippedInSlot(context, profileId, SLOT_SHADES, extraId);
        } else {
            setEquippedInSlot(context, profileId, SLOT_NECK, extraId);
        }
    }

    /**
     * Any id other than shades or bow tie, null included, gets the scarf drawable.
     */
    public static int extraDrawableId(String extraId) {
        if (EXTRA_SHADES.equals(extraId)) {
            return R.drawable.extra_shades;
        }
        if (EXTRA_BOWTIE.equals(extraId)) {
            return R.drawable.extra_bowtie;
        }
        return R.drawable.extra_scarf;
    }

    // Moves the old single equipped extra into the shades or neck slot. Runs once per profile.
    private static void migrateExtra(Context context, String profileId) {
        // The flag is set in the same edit as the move, so the migration runs once per profile
        // even when there was no old value.
        SharedPreferences gems = gemPrefs(context, profileId);
        if (gems.getBoolean("extra_migrated", false)) {
            return;
        }
        String legacy = gems.getString("extra_equipped", null);
        SharedPreferences.Editor ed = gems.edit().putBoolean("extra_migrated", true);
        if (legacy != null) {
            if (EXTRA_SHADES.equals(legacy)) {
                ed.putString("shades_equipped", legacy);
            } else {
                ed.putString("neck_equipped", legacy);
            }
            // The old key is removed so a later read cannot find the extra in two places.
            ed.remove("extra_equipped");
        }
        ed.apply();
    }

    // --- per-slot outfit equipping ---------------------------------------
    // Hats read/write the hat slot directly; shades, neck and badge each have their own key.

    public static final String SLOT_HAT = "hat";
    public static final String SLOT_SHADES = "shades";
    public static final String SLOT_NECK = "neck";
    public static final String SLOT_BADGE = "badge";

    /**
     * Maps a slot to its preferences key. The hat slot and any unknown slot return null; callers
     * handle the hat slot before reaching this.
     */
    private static String slotKey(String slot) {
        if (SLOT_SHADES.equals(slot)) {
            return "shades_equipped";
        }
        if (SLOT_NECK.equals(slot)) {
            return "neck_equipped";
        }
        if (SLOT_BADGE.equals(slot)) {
            return "badge_equipped";
        }
        return null;
    }

    /**
     * The hat slot goes through the hat key; other slots get the migration first. An unknown slot
     * returns null.
     */
    public static String equippedInSlot(Context context, String profileId, String slot) {
        if (SLOT_HAT.equals(slot)) {
            return equippedHat(context, profileId);
        }
        migrateExtra(context, profileId);
        String key = slotKey(slot);
        return key != null ? gemPrefs(context, profileId).getString(key, null) : null;
    }

    /**
     * An unknown slot is silently ignored. A null id removes the slot's key. When called from
     * setEquippedExtra the migration runs again, but its flag makes the second run a no-op.
     */
    public static void setEquippedInSlot(Context context, String profileId, String slot, String id) {
        if (SLOT_HAT.equals(slot)) {
            setEquippedHat(context, profileId, id);
            return;
        }
        migrateExtra(context, profileId);
        String key = slotKey(slot);
        if (key == null) {
            return;
        }
        if (id == null) {
            gemPrefs(context, profileId).edit().remove(key).apply();
        } else {
            gemPrefs(context, profileId).edit().putString(key, id).apply();
        }
    }

    /**
     * Checks the full six-hat catalog, not only the first three. A null id matches nothing, since
     * the loop calls equals on each catalog id.
     */
    private static boolean isLegacyHat(String id) {
        for (String h : HAT_IDS_ALL) {
            if (h.equals(id)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isLegacyExtra(String id) {
        for (String e : EXTRA_IDS) {
            if (e.equals(id)) {
                return true;
            }
        }
        return false;
    }

    // --- gold outfits: ids that are not legacy hats or extras are kept in their own set.
    public static boolean ownsOutfit(Context context, String profileId, String id) {
        if (id == null) {
            return false;
        }
        if (isLegacyHat(id)) {
            return ownsHat(context, profileId, id);
        }
        if (isLegacyExtra(id)) {
            return ownsExtra(context, profileId, id);
        }
        return gemPrefs(context, profileId).getStringSet("gold_outfits",
                new HashSet<String>()).contains(id);
    }

    /**
     * Uses the same routing as ownsOutfit, so a grant is always found again by ownsOutfit. A null
     * id is ignored.
     */
    public static void grantOutfit(Context context, String profileId, String id) {
        if (id == null) {
            return;
        }
        if (isLegacyHat(id)) {
            grantHat(context, profileId, id);
            return;
        }
        if (isLegacyExtra(id)) {
            grantExtra(context, profileId, id);
            return;
        }
        SharedPreferences gems = gemPrefs(context, profileId);
        // Copied for the same reason as in grantHat.
        Set<String> gold = new HashSet<String>(gems.getStringSet("gold_outfits",
                new HashSet<String>()));
        gold.add(id);
        gems.edit().putStringSet("gold_outfits", gold).apply();
    }

    // --- buddies ---------------------------------------------------------
    // The star buddy is free and always owned;
    // the rest get added to the stored set on purchase.

    public static final String BUDDY_STAR = "star";

    /**
     * The star buddy counts as owned even though it is never stored.
     */
    public static boolean ownsBuddy(Context context, String profileId, String id) {
        if (id == null) {
            return false;
        }
        if (BUDDY_STAR.equals(id)) {
            return true;
        }
        return gemPrefs(context, profileId).getStringSet("buddies",
                new HashSet<String>()).contains(id);
    }

    public static void grantBuddy(Context context, String profileId, String id) {
        // The star is never written to the set, since ownsBuddy already treats it as owned.
        if (id == null || BUDDY_STAR.equals(id)) {
            return;
        }
        SharedPreferences gems = gemPrefs(context, profileId);
        Set<String> set = new HashSet<String>(gems.getStringSet("buddies",
                new HashSet<String>()));
        set.add(id);
        gems.edit().putStringSet("buddies", set).apply();
    }

    public static String activeBuddy(Context context, String profileId) {
        // Falls back to the star when nothing is stored, which includes after setActiveBuddy(null)
        // removes the key.
        String b = gemPrefs(context, profileId).getString("buddy_active", BUDDY_STAR);
        return b != null ? b : BUDDY_STAR;
    }

    /**
     * Ownership is not checked; any id can be stored as active.
     */
    public static void setActiveBuddy(Context context, String profileId, String id) {
        if (id == null) {
            gemPrefs(context, profileId).edit().remove("buddy_active").apply();
        } else {
            gemPrefs(context, profileId).edit().putString("buddy_active", id).apply();
        }
    }

    // --- boosters --------------------------------------------------------
    // Boosters activate for 24h.

    public static final long DAY_MS = 86400000L;

    /** true while the double-XP boost window is running */
    public static boolean doubleXpActive(Context context, String profileId) {
        // The comparison is strict, so the boost ends at exactly the stored millisecond. A stored
        // 0 means it never ran.
        return gemPrefs(context, profileId).getLong("xp_boost_until", 0L) > System.currentTimeMillis();
    }

    /** adds a full 24h on top of any unused remaining time */
    public static void grantDoubleXp(Context context, String profileId) {
        // Example: with 6 hours left the new end is now + 6h + 24h, 30 hours away. If the boost
        // has expired, max picks now, so the end is now + 24h.
        long now = System.currentTimeMillis();
        long until = Math.max(now, gemPrefs(context, profileId).getLong("xp_boost_until", 0L))
                + DAY_MS;
        gemPrefs(context, profileId).edit().putLong("xp_boost_until", until).apply();
    }

    // Gem booster (gem rush): the gem equivalent of double XP. Again for 24 hours.

    public static boolean gemRushActive(Context context, String profileId) {
        // Same check as doubleXpActive, on its own "gem_boost_until" key.
        return gemPrefs(context, profileId).getLong("gem_boost_until", 0L) > System.currentTimeMillis();
    }

    /**
     * Same stacking rule as grantDoubleXp: a full 24 hours is added to whatever time remains.
     */
    public static void grantGemRush(Context context, String profileId) {
        long now = System.currentTimeMillis();
        long until = Math.max(now, gemPrefs(context, profileId).getLong("gem_boost_until", 0L))
                + DAY_MS;
        gemPrefs(context, profileId).edit().putLong("gem_boost_until", until).apply();
    }

    // --- streak shields (consumable) -------------------------------------

    public static int shieldCount(Context context, String profileId) {
        // 0 for a profile that never bought a shield.
        return gemPrefs(context, profileId).getInt("shields", 0);
    }

    /**
     * No upper limit; each call adds one.
     */
    public static void addShield(Context context, String profileId) {
        SharedPreferences gems = gemPrefs(context, profileId);
        gems.edit().putInt("shields", gems.getInt("shields", 0) + 1).apply();
    }

    /** Uses one shield. False if none left. */
    public static boolean consumeShield(Context context, String profileId) {
        // Example: with 2 shields this leaves 1 and returns true; with 0 it returns false and
        // writes nothing.
        SharedPreferences gems = gemPrefs(context, profileId);
        int n = gems.getInt("shields", 0);
        if (n <= 0) {
            return false;
        }
        gems.edit().putInt("shields", n - 1).apply();
        return true;
    }

    // --- heart cap (one-time perk) ---------------------------------------

    public static boolean hasHeartCap(Context context, String profileId) {
        // A one-time flag that is set once and never cleared by this class.
        return gemPrefs(context, profileId).getBoolean("heart_cap", false);
    }

    public static void grantHeartCap(Context context, String profileId) {
        gemPrefs(context, profileId).edit().putBoolean("heart_cap", true).apply();
    }

    // --- cosmetic pack pieces (one-time) ---------------------------------

    public static boolean hasConfetti(Context context, String profileId) {
        // Confetti, gold frame, gold name and the greeting and color packs are separate boolean
        // flags that default to false.
        return gemPrefs(context, profileId).getBoolean("confetti", false);
    }

    public static void grantConfetti(Context context, String profileId) {
        gemPrefs(context, profileId).edit().putBoolean("confetti", true).apply();
    }

    public static boolean hasGoldFrame(Context context, String profileId) {
        return gemPrefs(context, profileId).getBoolean("gold_frame", false);
    }

    public static void grantGoldFrame(Context context, String profileId) {
        gemPrefs(context, profileId).edit().putBoolean("gold_frame", true).apply();
    }

    // equipping is opt in: owning the frame doesn't auto-show it
    public static boolean frameEquipped(Context context, String profileId) {
        // Showing the frame needs both ownership and the "frame_on" switch, so a stray "frame_on"
        // without ownership shows nothing.
        return hasGoldFrame(context, profileId)
                && gemPrefs(context, profileId).getBoolean("frame_on", false);
    }

    /**
     * Ownership is not checked here; frameEquipped enforces it when the value is read.
     */
    public static void setFrameEquipped(Context context, String profileId, boolean on) {
        gemPrefs(context, profileId).edit().putBoolean("frame_on", on).apply();
    }

    public static boolean hasGoldName(Context context, String profileId) {
        return gemPrefs(context, profileId).getBoolean("gold_name", false);
    }

    public static void grantGoldName(Context context, String profileId) {
        gemPrefs(context, profileId).edit().putBoolean("gold_name", true).apply();
    }

    /**
     * Same rule as frameEquipped: ownership plus the "gold_name_on" switch.
     */
    public static boolean goldNameEquipped(Context context, String profileId) {
        return hasGoldName(context, profileId)
                && gemPrefs(context, profileId).getBoolean("gold_name_on", false);
    }

    public static void setGoldNameEquipped(Context context, String profileId, boolean on) {
        gemPrefs(context, profileId).edit().putBoolean("gold_name_on", on).apply();
    }

    // home-screen greeting

    public static int greetingIdx(Context context, String profileId) {
        // -1 when never set. The value is not range-checked here.
        return gemPrefs(context, profileId).getInt("greeting_idx", -1);
    }

    public static void setGreetingIdx(Context context, String profileId, int idx) {
        gemPrefs(context, profileId).edit().putInt("greeting_idx", idx).apply();
    }

    /**
     * Six entries, indexed from 0 to 5.
     */
    public static final String[] GREETINGS = {
            "A little Selune goes a long way.",
            "The night is young. So is your streak.",
            "Small steps, bright mind.",
            "Your buddy missed you.",
            "Ready when you are.",
            "One lesson. That is all it takes."
    };

    // greeting pack unlock
    public static boolean hasGreetingPack(Context context, String profileId) {
        return gemPrefs(context, profileId).getBoolean("greeting_pack", false);
    }

    public static void grantGreetingPack(Context context, String profileId) {
        gemPrefs(context, profileId).edit().putBoolean("greeting_pack", true).apply();
    }

    /** Renames the profile in the shared profile list. */
    public static void setProfileName(Context context, String profileId, String name) {
        // Same read-update-write pattern as setProfileColor: every matching entry is renamed, and
        // a failure leaves the stored list unchanged.
        try {
            SharedPreferences master = context.getSharedPreferences("lornebex", Context.MODE_PRIVATE);
            JSONArray array = new JSONArray(master.getString("profiles", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                if (profileId.equals(obj.optString("id"))) {
                    obj.put("name", name);
                }
            }
            master.edit().putString("profiles", array.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Formats the local date shifted by offset days as yyyy-MM-dd. Locale.US keeps the digits
     * ASCII on every device, so stored strings compare equal. An offset of -1 gives yesterday.
     */
    private static String day(int offset) {
        Calendar cal = Calendar.getInstance();
        // Adding to DAY_OF_YEAR rolls over month and year boundaries, so -1 on the first of the
        // month gives the last day of the previous month.
        cal.add(Calendar.DAY_OF_YEAR, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());
    }
}
