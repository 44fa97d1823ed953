/*
 * Builds a weekly family leaderboard screen in code, with a header counting down to next Monday, a
 * mood card, this week's board, last week's board and a Family Room standings list. onCreate reads
 * the local rankings once from LeaderboardStore and lays out every section except the room
 * standings, which start as an empty container. onResume pushes this device's stats through
 * RoomSync, then refetches the room's member_stats rows and redraws that container when the
 * response arrives. This week's rows use each entry's stored rank and movement. Last week's rows
 * are re-sorted and ranked locally through IndexedEntry, so the entries' own ranks stay untouched.
 */
package com.lornebex.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaderboardActivity extends Activity {
  /**
   * buildLunemaCard uses LEADER_LINES when the active profile holds rank 1, LAST_LINES when it
   * ties the lowest weekly XP, and MID_LINES otherwise, after its empty, all-zero and single-racer
   * cases.
   */
  private static final String[] LEADER_LINES = {
      "Top of the board. Nice.",
      "Leading the family this week. Good.",
      "First place. Keep going."
  };
  private static final String[] MID_LINES = {
      "On the board. Good.",
      "Nice XP. Keep going.",
      "Every lesson counts."
  };
  private static final String[] LAST_LINES = {
      "Last is only a starting spot. Keep going.",
      "One lesson and you move up.",
      "Ready when you are. One lesson."
  };

  /* Scrolling content and the Family Room standings container. */
  private LinearLayout body;
  /**
   * Stays null until onCreate builds it, which refreshRoomSection checks before touching it.
   */
  private LinearLayout roomSection;

  @Override
  protected void onCreate(Bundle s) {
    super.onCreate(s);
    // The week key only seeds pick in the mood card, so the chosen line holds steady for the week.
    String week = LeaderboardStore.currentWeekKey(this);
    // One snapshot feeds the mood card and both local boards. These are not redrawn on resume;
    // only the room section is.
    List<LeaderboardStore.Entry> ranks = LeaderboardStore.rankings(this);
    // May be null, in which case isMe and findActive match nothing and no local row gets the
    // highlighted style.
    String myId = Store.activeId(this);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.WHITE);
    int pad = Ui.dp(this, 22);

    LinearLayout top = new LinearLayout(this);
    top.setOrientation(LinearLayout.VERTICAL);
    top.setGravity(Gravity.CENTER_HORIZONTAL);
    top.setPadding(pad, pad, pad, Ui.dp(this, 8));
    top.addView(Ui.heading(this, "Family Leaderboard", 25, 0xff4c1d95));

    LinearLayout timer = new LinearLayout(this);
    timer.setOrientation(LinearLayout.HORIZONTAL);
    timer.setGravity(Gravity.CENTER_VERTICAL);
    GradientDrawable timerBg = new GradientDrawable();
    timerBg.setShape(GradientDrawable.RECTANGLE);
    // A 999dp radius exceeds half the pill's height, so both ends render fully rounded.
    timerBg.setCornerRadius(Ui.dp(this, 999));
    timerBg.setColor(0xfff5f3ff);
    timer.setBackground(timerBg);
    timer.setPadding(Ui.dp(this, 18), Ui.dp(this, 9), Ui.dp(this, 18), Ui.dp(this, 9));
    timer.addView(new ClockGlyph(this), new LinearLayout.LayoutParams(Ui.dp(this, 16), Ui.dp(this, 16)));
    // The countdown is computed once here and does not tick while the screen stays open.
    TextView timerText = Ui.tv(this, weekEndsIn(), 13, 0xff4c1d95, true);
    timerText.setPadding(Ui.dp(this, 8), 0, 0, 0);
    timer.addView(timerText);
    LinearLayout.LayoutParams timerLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    timerLp.topMargin = Ui.dp(this, 12);
    top.addView(timer, timerLp);
    root.addView(top);

    ScrollView scroll = new ScrollView(this);
    body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(pad, 0, pad, pad);
    scroll.addView(body);
    // Height 0 with weight 1 gives the scroll view all the height left under the header, so the
    // header stays fixed while the boards scroll.
    root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    body.addView(buildLunemaCard(ranks, week));

    body.addView(sectionHeader("This week"));
    /* This week board. */
    if (ranks.isEmpty()) {
      body.addView(emptyNote("No family members yet. Add profiles to start a race!"));
    } else {
      for (LeaderboardStore.Entry e : ranks) {
        // This week passes the store's own rank and weekly XP and turns on the movement column.
        body.addView(buildRow(e, e.rank, e.weekXp, myId, true));
      }
    }
    body.addView(dashedDivider());
    TextView promo = Ui.tv(this, "TOP 3 KEEP THEIR MOONIES", 11, 0xff7c3aed, true);
    promo.setTypeface(Ui.fredokaSemi(this));
    promo.setLetterSpacing(0.10f);
    promo.setGravity(Gravity.CENTER_HORIZONTAL);
    body.addView(promo);

    /* Last week, sorted by last-week XP. */
    body.addView(sectionHeader("Last week"));
    // sortByLastWeek sorts a new list of wrappers, so ranks keeps its order for the loop above and
    // the card.
    List<IndexedEntry> lastWeekRanks = sortByLastWeek(ranks);
    // A board where nobody earned last-week XP shows a note rather than a list of zeros; XP of 0,
    // 0, 0 gives a max of 0 and the note.
    if (lastWeekRanks.isEmpty() || maxLastWeekXp(lastWeekRanks) <= 0) {
      body.addView(emptyNote("No races yet. Finish a lesson and last week's tale begins!"));
    } else {
      assignTiedRanks(lastWeekRanks);
      for (IndexedEntry ie : lastWeekRanks) {
        LeaderboardStore.Entry e = ie.entry;
        // Movement is left off because it describes this week's change.
        body.addView(buildRow(e, ie.localRank, e.lastWeekXp, myId, false));
      }
    }

    /* Family Room standings, filled in later if we're in a room. */
    roomSection = new LinearLayout(this);
    roomSection.setOrientation(LinearLayout.VERTICAL);
    // Added last, so the room standings appear below both local boards.
    body.addView(roomSection);

    setContentView(root);
    Tabs.attach(this, root, 4);
  }

  @Override
  protected void onResume() {
    super.onResume();
    /* Push this device's stats, then redraw the Family Room standings. */
    RoomSync.pushFromResume(this);
    refreshRoomSection();
  }

  /**
   * Targets Monday 00:00 local time of the next week. For example, 4 days, 14 hours and 30 minutes
   * left is 397,800,000 ms, giving 4 days and a remainder of 52,200,000 ms, which truncates to 14
   * hours, so "4d 14h"; minutes are dropped.
   */
  private String weekEndsIn() {
    Calendar now = Calendar.getInstance();
    Calendar end = Calendar.getInstance();
    end.setFirstDayOfWeek(Calendar.MONDAY);
    end.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
    end.set(Calendar.HOUR_OF_DAY, 0);
    end.set(Calendar.MINUTE, 0);
    end.set(Calendar.SECOND, 0);
    end.set(Calendar.MILLISECOND, 0);
    // The fields above set this week's Monday midnight, with Monday as the week's first day; one
    // more week moves it to the coming Monday.
    end.add(Calendar.WEEK_OF_YEAR, 1);
    // Clamped so a negative gap can never show negative days or hours.
    long rem = Math.max(0L, end.getTimeInMillis() - now.getTimeInMillis());
    long days = rem / 86400000L;
    long hours = (rem % 86400000L) / 3600000L;
    return "This week ends in " + days + "d " + hours + "h";
  }

  private TextView sectionHeader(String text) {
    TextView tv = new TextView(this);
    // Locale.US keeps the uppercasing the same whatever the device language, for example for a
    // Turkish dotted i.
    tv.setText(text.toUpperCase(Locale.US));
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    tv.setTypeface(Ui.fredokaSemi(this));
    tv.setTextColor(0xff6b6580);
    tv.setLetterSpacing(0.09f);
    tv.setPadding(0, Ui.dp(this, 16), 0, Ui.dp(this, 8));
    return tv;
  }

  /**
   * The first matching branch wins, so the order matters. A lone racer with 0 XP gets the sleepy
   * case, not the single-racer one, and a rank-1 active profile gets leader lines before the
   * last-place test runs.
   */
  private LinearLayout buildLunemaCard(List<LeaderboardStore.Entry> ranks, String week) {
    LinearLayout card = Ui.card(this);
    LinearLayout row = Ui.row(this);
    card.addView(row);
    boolean weekAllZero = maxWeekXp(ranks) <= 0;
    LeaderboardStore.Entry me = findActive(ranks, Store.activeId(this));
    int moodIcon;
    String text;
    if (ranks.isEmpty()) {
      moodIcon = R.drawable.star_hello;
      text = "No racers yet. Add family members in Profiles to start a race!";
    } else if (weekAllZero) {
      moodIcon = R.drawable.star_sleepy;
      text = "No XP yet this week. Ready when you are.";
    } else if (ranks.size() == 1) {
      moodIcon = R.drawable.star_proud;
      text = "Rank 1, no competition yet. Add family members in Profiles to start a race!";
    } else if (me != null && me.rank == 1) {
      moodIcon = R.drawable.star_proud;
      text = pick(week, ranks.size(), LEADER_LINES);
    } else if (me != null && isLastPlace(ranks, me)) {
      moodIcon = R.drawable.star_hello;
      text = pick(week, ranks.size(), LAST_LINES);
    } else {
      moodIcon = R.drawable.star_hello;
      text = pick(week, ranks.size(), MID_LINES);
    }
    ImageView iv = new ImageView(this);
    iv.setImageResource(moodIcon);
    iv.setAdjustViewBounds(true);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 96), Ui.dp(this, 96));
    lp.rightMargin = Ui.dp(this, 14);
    row.addView(iv, lp);
    row.addView(Ui.tv(this, text, 16, 0xff232033, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    return card;
  }

  /**
   * Hashes the string week + "#" + size, drops the sign, and takes it modulo the pool length. With
   * three lines, an h of 7 picks index 1. The same week and board size always give the same line.
   */
  private String pick(String week, int boardSize, String[] lines) {
    int h = Math.abs((week + "#" + boardSize).hashCode());
    return lines[h % lines.length];
  }

  /**
   * A null myId or a null profile gives false rather than a match.
   */
  private boolean isMe(LeaderboardStore.Entry e, String myId) {
    return myId != null && e.profile != null && myId.equals(e.profile.optString("id", ""));
  }

  /**
   * Shared by both local boards, so the caller passes the rank and XP to show: the store's values
   * this week, or the local tied rank and last-week XP.
   */
  private LinearLayout buildRow(LeaderboardStore.Entry entry, int displayRank, int xp, String myId, boolean showMovement) {
    // A missing profile becomes an empty object, so the name and color fall back to their
    // defaults.
    JSONObject p = entry.profile != null ? entry.profile : new JSONObject();
    String name = p.optString("name", "Witch");
    // A color string that Color.parseColor rejects falls back to the darker gold.
    int color = parseColor(p.optString("color", "#F5C96B"), 0xff8a6a1f);
    boolean mine = isMe(entry, myId);
    LinearLayout row = Ui.row(this);
    row.setPadding(Ui.dp(this, 16), Ui.dp(this, 13), Ui.dp(this, 16), Ui.dp(this, 13));
    if (mine) {
      GradientDrawable bg = new GradientDrawable();
      bg.setShape(GradientDrawable.RECTANGLE);
      bg.setCornerRadius(Ui.dp(this, 16));
      bg.setColor(0xfff5f3ff);
      bg.setStroke(Ui.dp(this, 2), 0xffddd6fe);
      row.setBackground(bg);
    }
    // On last week's board several entries can share rank 1, so each of them gets the gold number
    // and the LEADER tag.
    TextView rankTv = Ui.tv(this, String.valueOf(displayRank), 17, displayRank == 1 ? 0xff8a6a1f : 0xffa79fc0, true);
    rankTv.setGravity(Gravity.CENTER);
    row.addView(rankTv, new LinearLayout.LayoutParams(Ui.dp(this, 26), ViewGroup.LayoutParams.WRAP_CONTENT));
    TextView dot = new TextView(this);
    // An empty name shows "?" so substring never runs on an empty string.
    dot.setText(name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(Locale.US));
    dot.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
    dot.setTypeface(Ui.fredokaBold(this));
    dot.setTextColor(mine ? 0xffffffff : 0xff4c1d95);
    dot.setGravity(Gravity.CENTER);
    GradientDrawable dd = new GradientDrawable();
    dd.setShape(GradientDrawable.OVAL);
    dd.setColor(mine ? 0xff7c3aed : 0xffede9fe);
    dot.setBackground(dd);
    LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44));
    dlp.leftMargin = Ui.dp(this, 8);
    dlp.rightMargin = Ui.dp(this, 12);
    row.addView(dot, dlp);
    LinearLayout name_col = new LinearLayout(this);
    name_col.setOrientation(LinearLayout.VERTICAL);
    name_col.addView(Ui.tv(this, name, 15, color, true));
    if (displayRank == 1) {
      TextView leader = Ui.tv(this, "LEADER", 11, 0xff8a6a1f, true);
      leader.setLetterSpacing(0.08f);
      name_col.addView(leader);
    }
    if (entry.streak > 0) {
      TextView subline = Ui.tv(this, entry.streak + " day streak", 13, 0xff6b6580, false);
      subline.setPadding(0, Ui.dp(this, 2), 0, 0);
      name_col.addView(subline);
    }
    row.addView(name_col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // Only this week's board adds the movement slot; other rows have no column between the name
    // and the XP.
    if (showMovement) row.addView(movementView(entry.movement));
    TextView xpTv = Ui.tv(this, xp + " XP", 15, mine ? 0xff232033 : 0xff6b6580, true);
    xpTv.setGravity(Gravity.END);
    row.addView(xpTv, new LinearLayout.LayoutParams(Ui.dp(this, 86), ViewGroup.LayoutParams.WRAP_CONTENT));
    return row;
  }

  /**
   * A positive value shows an up arrow with the count and a negative one a down arrow with its
   * magnitude, so -2 becomes "▼2". Zero shows a dash.
   */
  private TextView movementView(int movement) {
    String text;
    int color;
    if (movement > 0) {
      text = "▲" + movement;
      color = 0xff8a6a1f;
    } else if (movement < 0) {
      text = "▼" + Math.abs(movement);
      color = 0xffa79fc0;
    } else {
      text = "–";
      color = 0xff6b6580;
    }
    /* fixed-width, centered slot so the XP column stays aligned */
    TextView tv = Ui.tv(this, text, 15, color, true);
    tv.setGravity(Gravity.CENTER);
    tv.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 44), ViewGroup.LayoutParams.WRAP_CONTENT));
    return tv;
  }

  private View dashedDivider() {
    View line = new View(this);
    GradientDrawable gd = new GradientDrawable();
    // A LINE shape stroked with 6dp dashes and 6dp gaps. The 2dp view height matches the stroke
    // width.
    gd.setShape(GradientDrawable.LINE);
    gd.setStroke(Ui.dp(this, 2), 0xffddd6fe, Ui.dp(this, 6), Ui.dp(this, 6));
    line.setBackground(gd);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 2));
    lp.setMargins(Ui.dp(this, 4), Ui.dp(this, 14), Ui.dp(this, 4), Ui.dp(this, 6));
    line.setLayoutParams(lp);
    return line;
  }

  private LinearLayout emptyNote(String text) {
    LinearLayout card = Ui.card(this);
    card.addView(Ui.tv(this, text, 15, 0xff6b6580, false));
    return card;
  }

  /**
   * Orders wrappers by last-week XP, highest first. Collections.sort is stable, so tied entries
   * keep their order from the store's list.
   */
  private List<IndexedEntry> sortByLastWeek(List<LeaderboardStore.Entry> entries) {
    List<IndexedEntry> out = new ArrayList<>();
    for (LeaderboardStore.Entry e : entries) out.add(new IndexedEntry(e));
    Collections.sort(out, new Comparator<IndexedEntry>() {
      @Override
      public int compare(IndexedEntry a, IndexedEntry b) {
        return Integer.compare(b.entry.lastWeekXp, a.entry.lastWeekXp);
      }
    });
    return out;
  }

  /**
   * Expects a list sorted by last-week XP, highest first, and gives tied XP a shared rank, with
   * the next rank skipping ahead. XP of 50, 50, 20 gives ranks 1, 1, 3.
   */
  private void assignTiedRanks(List<IndexedEntry> sorted) {
    int rank = 0;
    // Starting at -1 makes the first entry open rank 1 for any non-negative XP.
    int lastXp = -1;
    for (int i = 0; i < sorted.size(); i++) {
      IndexedEntry e = sorted.get(i);
      if (e.entry.lastWeekXp != lastXp) {
        rank = i + 1;
        lastXp = e.entry.lastWeekXp;
      }
      e.localRank = rank;
    }
  }

  /**
   * A small clock icon drawn on a canvas. It scales to the smaller side of the 16dp box it is
   * given.
   */
  private static class ClockGlyph extends View {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    ClockGlyph(Context c) {
      super(c);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      float size = Math.min(getWidth(), getHeight());
      // Width and height are 0 before layout, and nothing is drawn then.
      if (size <= 0) return;
      p.setColor(0xff7c3aed);
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeWidth(size * 0.14f);
      p.setStrokeCap(Paint.Cap.ROUND);
      float cx = size / 2f;
      float cy = size / 2f;
      // A radius of 0.40 plus half the 0.14 stroke reaches 0.47 of the size, which keeps the ring
      // inside the box.
      canvas.drawCircle(cx, cy, size * 0.40f, p);
      // One hand runs from the centre straight up to 0.28 of the size, and the other runs down and
      // to the right.
      canvas.drawLine(cx, cy, cx, size * 0.28f, p);
      canvas.drawLine(cx, cy, size * 0.68f, size * 0.58f, p);
    }
  }

  /**
   * Returns the first entry whose profile id equals myId, or null when myId is null or nothing
   * matches.
   */
  private LeaderboardStore.Entry findActive(List<LeaderboardStore.Entry> ranks, String myId) {
    if (myId == null) return null;
    for (LeaderboardStore.Entry e : ranks) {
      if (e.profile != null && myId.equals(e.profile.optString("id", ""))) return e;
    }
    return null;
  }

  /**
   * Ties for the lowest weekly XP all count as last, so with 30, 10, 10 both 10s are last. A board
   * of one never has a last place.
   */
  private boolean isLastPlace(List<LeaderboardStore.Entry> ranks, LeaderboardStore.Entry me) {
    int min = Integer.MAX_VALUE;
    for (LeaderboardStore.Entry e : ranks) min = Math.min(min, e.weekXp);
    return me.weekXp == min && ranks.size() > 1;
  }

  /**
   * Starts from 0, so an empty list gives 0, which the card treats as a week with no XP.
   */
  private int maxWeekXp(List<LeaderboardStore.Entry> ranks) {
    int m = 0;
    for (LeaderboardStore.Entry e : ranks) m = Math.max(m, e.weekXp);
    return m;
  }

  private int maxLastWeekXp(List<IndexedEntry> ranks) {
    int m = 0;
    for (IndexedEntry e : ranks) m = Math.max(m, e.entry.lastWeekXp);
    return m;
  }

  /**
   * Carries the last-week rank beside the entry so entry.rank, which this week's board and the
   * card use, is never overwritten.
   */
  private static class IndexedEntry {
    final LeaderboardStore.Entry entry;
    int localRank;

    IndexedEntry(LeaderboardStore.Entry e) {
      entry = e;
    }
  }

  /**
   * A malformed color string makes Color.parseColor throw, and the fallback is returned instead.
   */
  private int parseColor(String hex, int fallback) {
    try {
      return Color.parseColor(hex);
    } catch (Exception e) {
      return fallback;
    }
  }

  /* ── Family Room ranks ────────────────────────── */

  /** Fills the Family Room standings section: every member_stats row of
      our room, highest weekly XP first. Silent no-op outside a room. */
  private void refreshRoomSection() {
    if (roomSection == null) return;
    // Clears the section at once, so old standings vanish even when the device is no longer in a
    // room.
    roomSection.removeAllViews();
    if (!PbClient.inRoom(this)) return;
    Map<String, String> q = new HashMap<>();
    // Limits the rows to this device's family id.
    q.put("filter", "family = '" + PbClient.familyId(this) + "'");
    // Asks for descending xp_week. onOk still re-sorts by this week's XP.
    q.put("sort", "-xp_week");
    q.put("expand", "user");
    // Asks for up to 100 rows on a single page.
    q.put("perPage", "100");
    PbClient.listRecords(this, "member_stats", q, new PbClient.Cb<JSONArray>() {
      @Override public void onOk(JSONArray rows) {
        // Skips drawing once the activity is finishing.
        if (isFinishing() || roomSection == null) return;
        // Clears again so each response replaces the section's rows instead of appending to them.
        roomSection.removeAllViews();
        // An empty result leaves the section blank, with no header.
        if (rows.length() == 0) return;
        roomSection.addView(sectionHeader("Family Room standings"));
        List<JSONObject> list = new ArrayList<>();
        // Entries that are not JSON objects are skipped.
        for (int i = 0; i < rows.length(); i++) if (rows.optJSONObject(i) != null) list.add(rows.optJSONObject(i));
        // Sorted again here by this week's XP, since a row not pushed this week still carries an old xp_week.
        Collections.sort(list, (a, b) -> weekXp(b) - weekXp(a));
        // Rank is the position in that order, so equal XP still gets different ranks, unlike
        // last week's board.
        for (int i = 0; i < list.size(); i++) roomSection.addView(buildRoomRow(list.get(i), i + 1));
      }
      @Override public void onFail(PbClient.Fail f) { /* keep board as-is */ }
    });
  }

  /** A member's XP of this ISO week: a row last pushed in an earlier week counts 0. */
  private static int weekXp(JSONObject row) {
    // A row keyed to the current week with xp_week 40 gives 40, and a row keyed to an older week
    // gives 0.
    return RoomSync.isoWeekKey().equals(row.optString("week_key")) ? row.optInt("xp_week", 0) : 0;
  }

  private LinearLayout buildRoomRow(JSONObject row, int rank) {
    // The user record arrives through expand=user. If it is missing, the name and avatar use their
    // defaults.
    JSONObject exp = row.optJSONObject("expand");
    JSONObject user = exp == null ? null : exp.optJSONObject("user");
    String name = user == null ? "Family member" : user.optString("display_name", "Family member");
    // An empty display name is replaced too, so the substring on the initial always has a
    // character.
    if (name.isEmpty()) name = "Family member";
    String avatarKey = user == null ? "star" : user.optString("avatar_key", "star");
    // Compares this device's user id with the row's user field rather than a profile id as the
    // local boards do.
    boolean mine = PbClient.userId(this).equals(row.optString("user", ""));
    int xp = weekXp(row);
    int streak = row.optInt("streak", 0);

    LinearLayout line = Ui.row(this);
    line.setPadding(Ui.dp(this, 16), Ui.dp(this, 13), Ui.dp(this, 16), Ui.dp(this, 13));
    if (mine) {
      GradientDrawable bg = new GradientDrawable();
      bg.setShape(GradientDrawable.RECTANGLE);
      bg.setCornerRadius(Ui.dp(this, 16));
      bg.setColor(0xfff5f3ff);
      bg.setStroke(Ui.dp(this, 2), 0xffddd6fe);
      line.setBackground(bg);
    }
    TextView rankTv = Ui.tv(this, String.valueOf(rank), 17, rank == 1 ? 0xff8a6a1f : 0xffa79fc0, true);
    rankTv.setGravity(Gravity.CENTER);
    line.addView(rankTv, new LinearLayout.LayoutParams(Ui.dp(this, 26), ViewGroup.LayoutParams.WRAP_CONTENT));

    /* initial on the member's avatar color */
    TextView dot = new TextView(this);
    dot.setText(name.substring(0, 1).toUpperCase(Locale.US));
    dot.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
    dot.setTypeface(Ui.fredokaBold(this));
    int avatarColor = FamilyRoomActivity.avatarColor(avatarKey);
    // The light gold avatar color gets dark text and every other color gets white, so the initial
    // stays readable.
    dot.setTextColor(avatarColor == 0xffF5C96B ? 0xff232033 : 0xffffffff);
    dot.setGravity(Gravity.CENTER);
    GradientDrawable dd = new GradientDrawable();
    dd.setShape(GradientDrawable.OVAL);
    dd.setColor(avatarColor);
    dot.setBackground(dd);
    LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44));
    dlp.leftMargin = Ui.dp(this, 8);
    dlp.rightMargin = Ui.dp(this, 12);
    line.addView(dot, dlp);

    LinearLayout names = new LinearLayout(this);
    names.setOrientation(LinearLayout.VERTICAL);
    // Name text here is always dark, so " (you)" and the highlighted background mark this device's
    // own row.
    names.addView(Ui.tv(this, name + (mine ? " (you)" : ""), 15, 0xff232033, true));
    if (rank == 1) {
      TextView leader = Ui.tv(this, "LEADER", 11, 0xff8a6a1f, true);
      leader.setLetterSpacing(0.08f);
      names.addView(leader);
    }
    if (streak > 0) {
      TextView subline = Ui.tv(this, streak + " day streak", 13, 0xff6b6580, false);
      subline.setPadding(0, Ui.dp(this, 2), 0, 0);
      names.addView(subline);
    }
    line.addView(names, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    TextView xpTv = Ui.tv(this, xp + " XP", 15, mine ? 0xff232033 : 0xff6b6580, true);
    xpTv.setGravity(Gravity.END);
    line.addView(xpTv, new LinearLayout.LayoutParams(Ui.dp(this, 86), ViewGroup.LayoutParams.WRAP_CONTENT));
    return line;
  }
}
