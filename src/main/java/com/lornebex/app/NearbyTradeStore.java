package com.lornebex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONObject;

/** Card trade between two nearby profiles.
 *  One durable record per local profile, kept in munan_strilan_<pid>; counts are re-derived
 *  from card storage at process start. Each record is persisted before it is sent.
 *  Mutations are synchronized so concurrent read-modify-write cycles do not lose updates. */
public final class NearbyTradeStore {
  private static final String RECORD_KEY = "ntrade_record_v1";
  private static final String INDEX_PREFS = "lornebex_ntrade_index";

  public static final String OFFERED = "OFFERED";
  public static final String ACCEPTED = "ACCEPTED";
  public static final String REMOVING = "REMOVING";
  public static final String REMOVED_SEEN = "REMOVED_SEEN";
  public static final String REMOVED = "REMOVED";
  public static final String GRANTING = "GRANTING";
  public static final String GRANTED = "GRANTED";
  public static final String REGRANTING = "REGRANTING";
  public static final String DONE = "DONE";
  public static final String DONE_ROLLED_BACK = "DONE_ROLLED_BACK";
  public static final String VOIDED = "VOIDED";
  public static final String CANCELLED = "CANCELLED";
  public static final String DECLINED = "DECLINED";
  public static final String ABORTED = "ABORTED";

  private NearbyTradeStore() {}

  /** The acting identity: the binding's pid when one is bound, else the active profile. */
  public static String myPid(Context ctx) {
    String bound = PbClient.boundProfileId(ctx);
    if (bound != null && !bound.isEmpty()) return bound;
    String active = Store.activeId(ctx);
    return active != null ? active : "";
  }

  private static SharedPreferences cardsPrefs(Context ctx, String pid) {
    return ctx.getSharedPreferences("munan_strilan_" + ((pid == null || pid.isEmpty()) ? "solo" : pid), Context.MODE_PRIVATE);
  }

  public static boolean isTerminal(String phase) {
    return DONE.equals(phase) || DONE_ROLLED_BACK.equals(phase) || VOIDED.equals(phase)
        || CANCELLED.equals(phase) || DECLINED.equals(phase) || ABORTED.equals(phase);
  }

  /** Read the slot's one record; null when none/corrupt. */
  public static synchronized JSONObject load(Context ctx, String pid) {
    try {
      String raw = cardsPrefs(ctx, pid).getString(RECORD_KEY, "");
      return (raw == null || raw.isEmpty()) ? null : new JSONObject(raw);
    } catch (Exception e) { return null; }
  }

  /** Persist the record synchronously with commit(). Returns false when the write did not
   *  complete. */
  public static synchronized boolean save(Context ctx, String pid, JSONObject rec) {
    try {
      rec.put("updatedMs", System.currentTimeMillis());
      return cardsPrefs(ctx, pid).edit().putString(RECORD_KEY, rec.toString()).commit();
    } catch (Exception e) { return false; }
  }

  private static boolean setPhase(Context ctx, String pid, JSONObject rec, String phase) {
    try { rec.put("phase", phase); } catch (Exception ignored) {}
    return save(ctx, pid, rec);
  }

  /** Remember a profile whose store now holds a trade record, so the process-start repair
   *  can visit it without scanning storage. */
  private static void indexPid(Context ctx, String pid) {
    try {
      SharedPreferences ip = ctx.getSharedPreferences(INDEX_PREFS, Context.MODE_PRIVATE);
      org.json.JSONArray arr = new org.json.JSONArray(ip.getString("pids", "[]"));
      for (int i = 0; i < arr.length(); i++) if ((pid == null ? "" : pid).equals(arr.optString(i))) return;
      arr.put(pid == null ? "" : pid);
      ip.edit().putString("pids", arr.toString()).commit();
    } catch (Exception ignored) {}
  }

  /** Drop the record once it is terminal. */
  public static synchronized void clearTerminal(Context ctx, String pid) {
    JSONObject rec = load(ctx, pid);
    if (rec == null) return;
    if (!isTerminal(rec.optString("phase", ""))) return;
    cardsPrefs(ctx, pid).edit().remove(RECORD_KEY).commit();
  }

  /** True while any non-terminal record exists for this slot. */
  public static boolean hasOpen(Context ctx, String pid) {
    JSONObject rec = load(ctx, pid);
    return rec != null && !isTerminal(rec.optString("phase", ""));
  }

  /** Crash repair: re-derive any in-progress record from card storage at process start,
   *  without a peer. REMOVING → did the copy leave storage? GRANTING → did it arrive?
   *  REGRANTING → did the rollback happen? Other outcomes are left for the reconnect exchange. */
  public static synchronized void repairOnProcessStart(Context ctx) {
    java.util.Set<String> pids = new java.util.HashSet<>();
    try {
      org.json.JSONArray arr = new org.json.JSONArray(
          ctx.getSharedPreferences(INDEX_PREFS, Context.MODE_PRIVATE).getString("pids", "[]"));
      for (int i = 0; i < arr.length(); i++) pids.add(arr.optString(i));
    } catch (Exception ignored) {}
    try { for (JSONObject p : Store.profiles(ctx)) pids.add(p.optString("id", "")); } catch (Exception ignored) {}
    pids.add(myPid(ctx));
    pids.add("");
    for (String pid : pids) {
      try { repairOne(ctx, pid); } catch (Exception ignored) {}
    }
  }

  private static void repairOne(Context ctx, String pid) {
    JSONObject rec = load(ctx, pid);
    if (rec == null) return;
    String phase = rec.optString("phase", "");
    String cardId = rec.optString("cardId", "");
    if (cardId.isEmpty()) return;
    int cur = Cards.count(ctx, pid, cardId);
    if (REMOVING.equals(phase)) {
      int before = rec.optInt("countBeforeRemoval", -1);
      if (before < 0) return;
      if (cur == before - 1) setPhase(ctx, pid, rec, REMOVED);
      else if (cur == before) setPhase(ctx, pid, rec, ACCEPTED);
    } else if (GRANTING.equals(phase)) {
      int before = rec.optInt("countBeforeGrant", -1);
      if (before < 0) return;
      if (cur == before + 1) setPhase(ctx, pid, rec, GRANTED);
      else if (cur == before) setPhase(ctx, pid, rec, REMOVED_SEEN);
    } else if (REGRANTING.equals(phase)) {
      int before = rec.optInt("countBeforeRemoval", -1);
      if (before < 0) return;
      if (cur == before) setPhase(ctx, pid, rec, DONE_ROLLED_BACK);
      else if (cur == before - 1) setPhase(ctx, pid, rec, REMOVED);
    }
  }

  // ===== Transport (runs over the existing room wiring) =====

  public static String myTransportId() {
    if (!NearbyRoom.isActive()) return "";
    if (NearbyRoom.isHost()) { NearbyHost h = NearbyRoom.host(); return h != null ? h.getMyUserId() : ""; }
    NearbyClient c = NearbyRoom.client(); return c != null ? c.getMyUserId() : "";
  }

  public static org.json.JSONArray roster(Context ctx) {
    if (!NearbyRoom.isActive()) return null;
    if (NearbyRoom.isHost()) { NearbyHost h = NearbyRoom.host(); return h != null ? h.rosterSnapshot() : null; }
    NearbyClient c = NearbyRoom.client(); JSONObject s = c == null ? null : c.lastRoomState();
    return s != null ? s.optJSONArray("roster") : null;
  }

  /** The one other roster entry when the room holds exactly two. */
  public static JSONObject solePeer(Context ctx) {
    org.json.JSONArray ps = roster(ctx);
    if (ps == null || ps.length() != 2) return null;
    String my = myTransportId();
    for (int i = 0; i < ps.length(); i++) {
      JSONObject p = ps.optJSONObject(i);
      if (p != null && !p.optString("user", "").equals(my)) return p;
    }
    return null;
  }

  /** True when a roster entry other than me could be the record's counterpart: any other
   *  entry when the counterpart pid is unknown, else one whose pid matches or is unknown. */
  public static boolean peerPresent(Context ctx, JSONObject rec) {
    org.json.JSONArray ps = roster(ctx);
    if (ps == null) return false;
    String my = myTransportId();
    String want = "";
    if (rec != null) {
      want = "giver".equals(rec.optString("role", "")) ? rec.optString("receiverPid", "") : rec.optString("giverPid", "");
    }
    for (int i = 0; i < ps.length(); i++) {
      JSONObject p = ps.optJSONObject(i);
      if (p == null) continue;
      String u = p.optString("user", "");
      if (u.equals(my)) continue;
      if (want.isEmpty()) return true;
      String pid = pidFromTransportId(u);
      if (pid.isEmpty() || pid.equals(want)) return true;
    }
    return false;
  }

  /** The profile id behind a roster user id of the form "nb:<pid>" or "nb:host:<pid>".
   *  Anything else, a malformed guest id or "me" returns "". */
  public static String pidFromTransportId(String user) {
    if (user == null) return "";
    String pid;
    if (user.startsWith("nb:host:")) pid = user.substring("nb:host:".length());
    else if (user.startsWith("nb:")) pid = user.substring(3);
    else return "";
    if (pid.isEmpty()) return "";
    // a guest id is "g" followed by eight lowercase hex digits; other "g" ids are dropped
    if (pid.startsWith("g") && pid.length() > 1 && !isHex8(pid.substring(1))) return "";
    if ("me".equals(pid)) return "";
    return pid;
  }

  private static boolean isHex8(String s) {
    if (s.length() != 8) return false;
    for (int i = 0; i < 8; i++) {
      char c = s.charAt(i);
      if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) return false;
    }
    return true;
  }

  /** Send one trade message to the room; false when there is no active room endpoint. */
  private static boolean sendWire(JSONObject message) {
    if (!NearbyRoom.isActive()) return false;
    try { message.put("v", 1); message.put("t", "draw_trade"); } catch (Exception ignored) {}
    if (NearbyRoom.isHost()) {
      NearbyHost host = NearbyRoom.host();
      if (host == null) return false;
      host.broadcastCustom(message);
    } else {
      NearbyClient client = NearbyRoom.client();
      if (client == null) return false;
      client.post(message);
    }
    return true;
  }

  private static JSONObject wire(String kind, JSONObject rec, String pid) {
    JSONObject o = new JSONObject();
    try {
      o.put("kind", kind);
      o.put("fromPid", pid == null ? "" : pid);
      if (rec != null) {
        o.put("nonce", rec.optString("nonce", ""));
        o.put("cardId", rec.optString("cardId", ""));
        o.put("giverPid", rec.optString("giverPid", ""));
        o.put("receiverPid", rec.optString("receiverPid", ""));
        o.put("giverName", rec.optString("giverName", ""));
        o.put("receiverName", rec.optString("receiverName", ""));
        o.put("phase", rec.optString("phase", ""));
      }
    } catch (Exception ignored) {}
    return o;
  }

  /** Send my current record state so the peer can advance; phase "none" when there is no
   *  record. */
  public static void sendState(Context ctx, String pid) {
    JSONObject rec = load(ctx, pid);
    JSONObject wire = wire("state", rec, pid);
    if (rec == null) try { wire.put("phase", "none"); } catch (Exception ignored) {}
    sendWire(wire);
  }

  /** Ask the peers to answer with their own state. */
  public static void sendSync(Context ctx, String pid) {
    sendWire(wire("sync", load(ctx, pid), pid));
  }

  /** Start an offer. Precondition: the card is owned and no open record. */
  public static synchronized JSONObject createOffer(Context ctx, String pid, Cards.Card card,
      String receiverPid, String receiverName, String giverName) {
    if (card == null || hasOpen(ctx, pid)) return null;
    if (Cards.count(ctx, pid, card.id) <= 0) return null;
    indexPid(ctx, pid);
    JSONObject rec = new JSONObject();
    try {
      rec.put("nonce", UUID.randomUUID().toString());
      rec.put("cardId", card.id);
      rec.put("role", "giver");
      rec.put("giverPid", pid == null ? "" : pid);
      rec.put("receiverPid", receiverPid == null ? "" : receiverPid);
      rec.put("giverName", giverName == null ? "" : giverName);
      rec.put("receiverName", receiverName == null ? "" : receiverName);
      rec.put("phase", NearbyTradeStore.OFFERED);
      rec.put("peerPhase", "");
      rec.put("countBeforeRemoval", -1);
      rec.put("countBeforeGrant", -1);
    } catch (Exception e) { return null; }
    if (!save(ctx, pid, rec)) return null;          // durable before it is sent
    sendWire(wire("offer", rec, pid));
    return rec;
  }

  /** Receiver accepts: record it first, then tell the giver. */
  public static synchronized void acceptOffer(Context ctx, String pid) {
    JSONObject rec = load(ctx, pid);
    if (rec == null || !"receiver".equals(rec.optString("role", ""))) return;
    if (!OFFERED.equals(rec.optString("phase", ""))) return;
    if (!setPhase(ctx, pid, rec, ACCEPTED)) return;
    sendWire(wire("accept", rec, pid));
    advance(ctx, pid);
  }

  public static synchronized void declineOffer(Context ctx, String pid) {
    JSONObject rec = load(ctx, pid);
    if (rec == null || !"receiver".equals(rec.optString("role", ""))) return;
    if (!OFFERED.equals(rec.optString("phase", ""))) return;
    if (REMOVED.equals(rec.optString("peerPhase", ""))) {   // giver already removed its copy
      if (!setPhase(ctx, pid, rec, VOIDED)) return;
      sendWire(wire("void", rec, pid));
      return;
    }
    if (!setPhase(ctx, pid, rec, DECLINED)) return;
    sendWire(wire("decline", rec, pid));
  }

  public static synchronized void cancelOffer(Context ctx, String pid) {
    JSONObject rec = load(ctx, pid);
    if (rec == null || !"giver".equals(rec.optString("role", ""))) return;
    if (!OFFERED.equals(rec.optString("phase", ""))) return;
    if (!setPhase(ctx, pid, rec, CANCELLED)) return;
    sendWire(wire("cancel", rec, pid));
  }

  /** Receiver abandons the trade before the card has been granted. */
  public static synchronized void voidTrade(Context ctx, String pid) {
    JSONObject rec = load(ctx, pid);
    if (rec == null || !"receiver".equals(rec.optString("role", ""))) return;
    String ph = rec.optString("phase", "");
    if (!(OFFERED.equals(ph) || ACCEPTED.equals(ph) || REMOVED_SEEN.equals(ph))) return;
    if (!setPhase(ctx, pid, rec, VOIDED)) return;
    sendWire(wire("void", rec, pid));
  }

  /** Handle a room message on behalf of the current profile. */
  public static void onPassiveWire(Context ctx, JSONObject msg) {
    onWire(ctx, myPid(ctx), msg);
  }

  /** Process an inbound trade wire. Returns true when it was a trade message (handled or
   *  deliberately dropped); false for anything else. */
  public static synchronized boolean onWire(Context ctx, String pid, JSONObject msg) {
    if (msg == null || !"draw_trade".equals(msg.optString("t", ""))) return false;
    String from = msg.optString("from", "");
    String myTid = myTransportId();
    if (!from.isEmpty() && from.equals(myTid)) return true;   // my own echo
    String kind = msg.optString("kind", "");
    try {
      if ("sync".equals(kind)) { sendState(ctx, pid); return true; }
      if ("offer".equals(kind)) { onOffer(ctx, pid, msg); return true; }
      JSONObject rec = load(ctx, pid);
      if (rec == null) {
        if ("state".equals(kind)) return true;
        sendState(ctx, pid);                 // tell the peer we have no such record
        return true;
      }
      if (!rec.optString("nonce", "").equals(msg.optString("nonce", ""))) {
        // different trade: describe our own record, but never in answer to a state, or two
        // phones would answer each other without end
        if (!"state".equals(kind)) sendState(ctx, pid);
        return true;
      }
      String role = rec.optString("role", "");
      String phase = rec.optString("phase", "");
      if ("state".equals(kind)) {
        String ph = msg.optString("phase", "");
        if (!ph.equals(rec.optString("peerPhase", ""))) {
          rec.put("peerPhase", ph);
          save(ctx, pid, rec);
        }
        advance(ctx, pid);
        return true;
      }
      if ("accept".equals(kind) && "giver".equals(role) && OFFERED.equals(phase)) {
        rec.put("peerPhase", ACCEPTED);
        if (setPhase(ctx, pid, rec, ACCEPTED)) advance(ctx, pid);
        return true;
      }
      if ("removed".equals(kind) && "receiver".equals(role)) {     // giver confirmed; I may grant
        rec.put("peerPhase", REMOVED);
        save(ctx, pid, rec);
        if (ACCEPTED.equals(phase) && setPhase(ctx, pid, rec, REMOVED_SEEN)) advance(ctx, pid);
        return true;
      }
      if ("ack".equals(kind) && "giver".equals(role) && REMOVED.equals(phase)) {
        rec.put("peerPhase", GRANTED);
        if (setPhase(ctx, pid, rec, DONE)) sendState(ctx, pid);   // the receiver waits for my DONE
        return true;
      }
      if ("void".equals(kind) && "giver".equals(role)) {   // receiver abandoned the trade
        rec.put("peerPhase", VOIDED);
        save(ctx, pid, rec);
        if (OFFERED.equals(phase) || ACCEPTED.equals(phase)) setPhase(ctx, pid, rec, VOIDED);
        else if (REMOVED.equals(phase)) advance(ctx, pid); // advance restores the removed copy
        return true;
      }
      if ("cancel".equals(kind) && "receiver".equals(role)) {
        if (OFFERED.equals(phase)) setPhase(ctx, pid, rec, CANCELLED);
        else if (ACCEPTED.equals(phase)) {
          setPhase(ctx, pid, rec, VOIDED);
          sendWire(wire("void", rec, pid));   // record first, then tell the giver
        }
        return true;
      }
      if ("decline".equals(kind) && "giver".equals(role) && OFFERED.equals(phase)) {
        setPhase(ctx, pid, rec, DECLINED);
        return true;
      }
      if ("abort".equals(kind) && "receiver".equals(role)
          && (OFFERED.equals(phase) || ACCEPTED.equals(phase))) {
        setPhase(ctx, pid, rec, ABORTED);
        return true;
      }
    } catch (Exception ignored) {}
    return true;   // trade message with nothing to do
  }

  /** Store an incoming offer as a receiver record, unless it names another profile or this
   *  slot already has an open trade. */
  private static void onOffer(Context ctx, String pid, JSONObject msg) {
    String receiver = msg.optString("receiverPid", "");
    if (!receiver.isEmpty() && pid != null && !pid.isEmpty() && !receiver.equals(pid)) return;
    if (hasOpen(ctx, pid)) { sendState(ctx, pid); return; }   // one open trade per profile
    indexPid(ctx, pid);
    // nonce and card have to be non-empty before the record is kept
    JSONObject rec = new JSONObject();
    try {
      rec.put("nonce", msg.optString("nonce", ""));
      rec.put("cardId", msg.optString("cardId", ""));
      rec.put("role", "receiver");
      rec.put("giverPid", msg.optString("giverPid", ""));
      rec.put("receiverPid", pid == null ? "" : pid);
      rec.put("giverName", msg.optString("giverName", ""));
      rec.put("receiverName", msg.optString("receiverName", ""));
      rec.put("phase", OFFERED);
      rec.put("peerPhase", OFFERED);
      rec.put("countBeforeRemoval", -1);
      rec.put("countBeforeGrant", -1);
    } catch (Exception e) { return; }
    if (rec.optString("nonce", "").isEmpty() || rec.optString("cardId", "").isEmpty()) return;
    if (save(ctx, pid, rec)) sendState(ctx, pid);
  }

  /** Derive the next step from phase + peer phase + card storage. Called on our phase
   *  change and on peer state messages; safe to call any number of times. */
  public static synchronized void advance(Context ctx, String pid) {
    JSONObject rec = load(ctx, pid);
    if (rec == null) return;
    String phase = rec.optString("phase", "");
    String peer = rec.optString("peerPhase", "");
    boolean giver = "giver".equals(rec.optString("role", ""));
    try {
      if (giver) {
        if (OFFERED.equals(phase)) {
          if (ACCEPTED.equals(peer)) { if (setPhase(ctx, pid, rec, ACCEPTED)) doRemoval(ctx, pid, rec); }
          else if (DECLINED.equals(peer)) setPhase(ctx, pid, rec, DECLINED);
          else if (VOIDED.equals(peer)) setPhase(ctx, pid, rec, VOIDED);
          else if (CANCELLED.equals(peer)) setPhase(ctx, pid, rec, CANCELLED);
          else if (!OFFERED.equals(peer)) sendWire(wire("offer", rec, pid));   // resend the offer the peer lacks
        } else if (ACCEPTED.equals(phase)) {
          doRemoval(ctx, pid, rec);
        } else if (REMOVED.equals(phase)) {
          if (GRANTED.equals(peer) || DONE.equals(peer)) { if (setPhase(ctx, pid, rec, DONE)) sendState(ctx, pid); }
          else if (VOIDED.equals(peer)) doRegrant(ctx, pid, rec);
          else sendWire(wire("removed", rec, pid));       // waiting for the receiver's grant
        }
      } else {
        if (OFFERED.equals(phase)) {
          if (CANCELLED.equals(peer)) setPhase(ctx, pid, rec, CANCELLED);
        } else if (ACCEPTED.equals(phase)) {
          if (REMOVED.equals(peer)) { if (setPhase(ctx, pid, rec, REMOVED_SEEN)) doGrant(ctx, pid, rec); }
          else if (CANCELLED.equals(peer)) {
            if (setPhase(ctx, pid, rec, VOIDED)) sendWire(wire("void", rec, pid));
          }
          else sendWire(wire("accept", rec, pid));
        } else if (REMOVED_SEEN.equals(phase)) {
          doGrant(ctx, pid, rec);
        } else if (GRANTED.equals(phase)) {
          if (DONE.equals(peer)) setPhase(ctx, pid, rec, DONE);
          else sendWire(wire("ack", rec, pid));
        }
      }
    } catch (Exception ignored) {}
  }

  private static void doRemoval(Context ctx, String pid, JSONObject rec) {
    String cardId = rec.optString("cardId", "");
    int cur = Cards.count(ctx, pid, cardId);
    if (cur <= 0) {   // no copy left to give
      if (setPhase(ctx, pid, rec, ABORTED)) sendWire(wire("abort", rec, pid));
      return;
    }
    // Persist the count before mutating, so a crash leaves enough to re-derive after restart.
    try { rec.put("countBeforeRemoval", cur); } catch (Exception ignored) {}
    if (!setPhase(ctx, pid, rec, REMOVING)) return;
    if (!Cards.removeCopy(ctx, pid, cardId)) {
      setPhase(ctx, pid, rec, ABORTED);
      sendWire(wire("abort", rec, pid));
      return;
    }
    if (setPhase(ctx, pid, rec, REMOVED)) sendWire(wire("removed", rec, pid));
  }

  private static void doGrant(Context ctx, String pid, JSONObject rec) {
    String cardId = rec.optString("cardId", "");
    if (Cards.byId(ctx, cardId) == null) {     // unknown card: end the trade as voided
      if (setPhase(ctx, pid, rec, VOIDED)) sendWire(wire("void", rec, pid));
      return;
    }
    int cur = Cards.count(ctx, pid, cardId);
    try { rec.put("countBeforeGrant", cur); } catch (Exception ignored) {}
    if (!setPhase(ctx, pid, rec, GRANTING)) return;
    Cards.grantCopy(ctx, pid, cardId);
    if (Cards.count(ctx, pid, cardId) == cur + 1) {   // exactly one copy arrived
      if (setPhase(ctx, pid, rec, GRANTED)) sendWire(wire("ack", rec, pid));
    } else {
      setPhase(ctx, pid, rec, REMOVED_SEEN);          // grant failed: stay retryable
    }
  }

  private static void doRegrant(Context ctx, String pid, JSONObject rec) {
    String cardId = rec.optString("cardId", "");
    int before = rec.optInt("countBeforeRemoval", -1);
    if (before < 0) return;
    if (!setPhase(ctx, pid, rec, REGRANTING)) return;
    Cards.grantCopy(ctx, pid, cardId);
    if (Cards.count(ctx, pid, cardId) == before) {
      setPhase(ctx, pid, rec, DONE_ROLLED_BACK);
      sendState(ctx, pid);      // tell the peer the rollback finished
    } else {
      setPhase(ctx, pid, rec, REMOVED);               // rollback failed: stay in REMOVED
    }
  }

  /** The door status line, or "" when there is no open record. */
  public static String doorNote(Context ctx, String pid) {
    JSONObject rec = load(ctx, pid);
    if (rec == null) return "";
    String p = rec.optString("phase", "");
    if (NearbyTradeStore.isTerminal(p)) return "";
    if (!peerPresent(ctx, rec)) return "Trade interrupted. Reconnect to finish it safely.";
    if ("receiver".equals(rec.optString("role", "")) && NearbyTradeStore.OFFERED.equals(p))
      return "A card trade is waiting for your answer.";
    return "A card trade is in progress.";
  }
}
