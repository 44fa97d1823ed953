package com.lornebex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Tracks absence so the comeback ramp can be offered to a returning learner.
 *
 * <p>Remembers the last time a learner had activity, whether a ramp is pending,
 * and what day they last finished a ramp. All state is keyed per profile and
 * persisted in {@link SharedPreferences}.
 */
public final class RampStore {

  /** Away this long before the ramp is offered. */
  public static final long GAP_MS = 4L * 24L * 60L * 60L * 1000L; // 4 days

  private static final String PREFS = "lornebex_ramp";

  private RampStore() {}

  private static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private static String today() {
    // Formats the device's local calendar day. Locale.US keeps the digits ASCII, so stored and
    // compared strings match.
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
  }

  /** Record that the learner had activity right now. */
  public static void updateLastSeen(Context ctx, String profileId) {
    if (profileId == null) return;
    try {
      prefs(ctx).edit().putLong("last_seen_" + profileId, System.currentTimeMillis()).apply();
    } catch (Exception ignored) {}
  }

  /**
   * Should this learner be offered a ramp right now?
   * True when a ramp is pending or they were away {@link #GAP_MS}+, unless a
   * ramp has already been completed today.
   */
  public static boolean shouldOffer(Context ctx, String profileId) {
    if (profileId == null) return false;
    try {
      // Order matters: a ramp done today suppresses the offer even when one is pending, and a
      // pending flag wins over the absence check.
      SharedPreferences sp = prefs(ctx);
      // not offered again on a day the ramp was already done
      if (today().equals(sp.getString("done_day_" + profileId, ""))) return false;
      // offer if pending OR away long enough
      if (sp.getBoolean("pending_" + profileId, false)) return true;
      long last = sp.getLong("last_seen_" + profileId, 0L);
      if (last <= 0L) return false; // never seen: nothing to come back from
      // GAP_MS is 345,600,000 ms, so a learner last seen at noon counts as away from noon four
      // days later.
      boolean away = System.currentTimeMillis() - last >= GAP_MS;
      // Setting pending here keeps the offer alive through later activity until markDoneToday
      // clears it.
      if (away) {
        // mark as pending so the offer stays until the ramp is done
        sp.edit().putBoolean("pending_" + profileId, true).apply();
        return true;
      }
      return false;
    } catch (Exception e) {
      return false;
    }
  }

  /** Call when the comeback ramp is finished: clears the offer for the rest of today. */
  public static void markDoneToday(Context ctx, String profileId) {
    if (profileId == null) return;
    try {
      // The done day and the cleared flag go in one edit, so they are applied together.
      prefs(ctx).edit()
          .putString("done_day_" + profileId, today())
          .putBoolean("pending_" + profileId, false)
          .apply();
    } catch (Exception ignored) {}
  }
}
