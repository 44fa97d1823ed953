/*
 * Keeps a shared drawing board on the device as one JSON document that is loaded lazily from the
 * app's files directory, cached in a static field, and rewritten whole after every change. The
 * document holds numbered pages of stroke and undo ops, a current page number, op and album id
 * counters, an author-name table and an album of kept art. Every public entry point is a
 * synchronized static method that first calls doc() to get the cached document, edits it in
 * memory, then calls persist() when something changed. Callers get back fresh JSON objects with
 * copied ops, never the cached structures. Identity helpers pick the active local profile first
 * and fall back to the paired client's identity.
 */
package com.lornebex.app;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * On-device drawing document: pages of ops, author names and a kept-art
 * album, stored as one JSON file under Context.getFilesDir().
 *
 * <p>Users are local profiles ({@link Store}): user_id "local:&lt;profile
 * id&gt;", falling back to PbClient.userId(). Returned JSON deep-copies
 * every op.
 */
public final class LocalDrawingStore {

    private static final String FILE_NAME = "local_drawing.json";

    /**
     * Set only by the first doc() call; persist() writes next to and over this file, so every path
     * must load the document before it persists.
     */
    private static File file;
    private static JSONObject doc; // lazily loaded; synchronized statics guard it

    private LocalDrawingStore() {}

    // ---------- caller identity ----------

    private static JSONObject activeProfile(Context ctx) {
        // Yields null when no profile is active, which sends the identity helpers to their
        // fallbacks.
        String id = Store.activeId(ctx);
        return id == null ? null : Store.profileById(ctx, id);
    }

    /** The active local profile's user id. Falls back to PbClient.userId()
     * if no local profile id is available, then a stable "local:me". */
    public static String userId(Context ctx) {
        JSONObject profile = activeProfile(ctx);
        if (profile != null) {
            String id = profile.optString("id", "");
            if (!id.isEmpty()) return "local:" + id;
        }
        String paired = PbClient.userId(ctx);
        // An empty paired id falls through to the fixed id, so the result is never empty.
        if (!paired.isEmpty()) return paired;
        return "local:me";
    }

    /** Display name of the active local profile (or PbClient's display
     * name, then "You"). */
    public static String userName(Context ctx) {
        JSONObject profile = activeProfile(ctx);
        if (profile != null) {
            String name = profile.optString("name", "");
            // Like userId, the chain ends in a fixed non-empty value, so callers always get a name
            // to show.
            if (!name.isEmpty()) return name;
        }
        String shared = PbClient.displayName(ctx);
        if (!shared.isEmpty()) return shared;
        return "You";
    }

    /** Avatar key: "star" for a local profile, else PbClient's avatar if
     * signed in, else "star". */
    public static String userAvatar(Context ctx) {
        JSONObject profile = activeProfile(ctx);
        // Any active profile gives "star", even one whose id or name is empty, so the paired
        // avatar is consulted only when no profile is active.
        if (profile != null) return "star";
        String shared = PbClient.userId(ctx);
        if (!shared.isEmpty()) return PbClient.avatarKey(ctx);
        return "star";
    }

    /** user_id → display name: this document's authors captured per op,
     * plus the active name for the device owner. */
    public static synchronized Map<String, String> nameMap(Context ctx) {
        Map<String, String> names = new HashMap<>();
        // A failure while reading the author table is swallowed, which leaves the map holding only
        // the owner's entry added below.
        try {
            JSONObject authors = doc(ctx).optJSONObject("authors");
            if (authors != null) {
                Iterator<String> it = authors.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    names.put(key, authors.optString(key, ""));
                }
            }
        } catch (Exception ignored) {
        }
        // Put last so the owner's current name replaces whatever name was recorded for that id in
        // earlier ops.
        names.put(userId(ctx), userName(ctx));
        return names;
    }

    /** user_id → avatar key (other authors all show the star). */
    public static synchronized Map<String, String> avatarMap(Context ctx) {
        Map<String, String> avatars = new HashMap<>();
        // Calling the synchronized nameMap from here is allowed because the class lock is
        // reentrant; every known author starts with the default star.
        for (String id : nameMap(ctx).keySet()) avatars.put(id, "star");
        // The owner's entry is overwritten with the avatar from userAvatar, so only the owner can
        // differ from the star.
        avatars.put(userId(ctx), userAvatar(ctx));
        return avatars;
    }

    // ---------- file store ----------

    private static JSONObject doc(Context ctx) {
        // The cached document is returned as is, so later calls see in-memory edits even when the
        // last persist failed.
        if (doc != null) return doc;
        file = new File(ctx.getApplicationContext().getFilesDir(), FILE_NAME);
        JSONObject loaded = null;
        try {
            if (file.exists()) {
                // The buffer is sized from the file length, and the loop stops early on a short
                // read; only the bytes actually read are decoded.
                int total = (int) file.length();
                byte[] buf = new byte[total];
                int off = 0;
                try (FileInputStream in = new FileInputStream(file)) {
                    while (off < total) {
                        int n = in.read(buf, off, total - off);
                        if (n <= 0) break;
                        off += n;
                    }
                }
                loaded = new JSONObject(new String(buf, 0, off, StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
        // A missing file, unparsable JSON or a document without "pages" all yield a fresh document
        // with page 1 current and both counters at 1. That default exists only in memory until the
        // first change is persisted.
        if (loaded == null || loaded.optJSONObject("pages") == null) {
            loaded = new JSONObject();
            try {
                loaded.put("v", 1);
                loaded.put("current_no", 1);
                loaded.put("next_op_id", 1L);
                JSONObject pages = new JSONObject();
                pages.put("1", pageShell());
                loaded.put("pages", pages);
                loaded.put("authors", new JSONObject());
                loaded.put("album", new JSONArray());
                loaded.put("next_album_id", 1L);
            } catch (Exception ignored) {
            }
        }
        doc = loaded;
        return doc;
    }

    /**
     * Each page is an object with one "ops" array; pages made here start empty.
     */
    private static JSONObject pageShell() {
        JSONObject page = new JSONObject();
        try {
            page.put("ops", new JSONArray());
        } catch (Exception ignored) {
        }
        return page;
    }

    /** Replace the file via temp file + rename; raises on write failure. */
    private static void persist() throws Exception {
        // Writing the whole document to a temp file first leaves the old file intact if the write
        // fails partway; a write error propagates to the caller.
        File tmp = new File(file.getParentFile(), FILE_NAME + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(doc.toString().getBytes(StandardCharsets.UTF_8));
        }
        // When the rename fails, the same text is written straight over the target file, and the
        // temp file is then deleted.
        if (!tmp.renameTo(file)) {
            // rename failed; overwrite directly.
            try (FileOutputStream direct = new FileOutputStream(file)) {
                direct.write(doc.toString().getBytes(StandardCharsets.UTF_8));
            }
            tmp.delete();
        }
    }

    private static JSONObject pages(JSONObject d) {
        return d.optJSONObject("pages");
    }

    /**
     * Creates and registers an empty page for a missing number. Read paths that go through here
     * can therefore add empty pages in memory without persisting them.
     */
    private static JSONObject page(JSONObject d, int no) throws Exception {
        JSONObject pages = pages(d);
        JSONObject page = pages.optJSONObject(String.valueOf(no));
        if (page == null) {
            page = pageShell();
            pages.put(String.valueOf(no), page);
        }
        return page;
    }

    private static JSONArray pageOps(JSONObject d, int no) throws Exception {
        // If a page lacks an "ops" array, the returned empty array is not attached to the page, so
        // anything put into it is not stored.
        JSONArray ops = page(d, no).optJSONArray("ops");
        return ops == null ? new JSONArray() : ops;
    }

    /** Newest drawing number in the document (never below current_no). */
    private static int highestNo(JSONObject d) {
        // Starts from current_no and keeps the largest numeric page key, skipping keys that do not
        // parse. For pages "1", "3" with current_no 2, it returns 3.
        int highest = d.optInt("current_no", 1);
        for (Iterator<String> it = pages(d).keys(); it.hasNext(); ) {
            try {
                highest = Math.max(highest, Integer.parseInt(it.next()));
            } catch (Exception ignored) {
            }
        }
        return highest;
    }

    /** One past the newest existing drawing number. */
    private static int nextNo(JSONObject d) {
        // For pages "1", "3" and current_no 2, highestNo gives 3, so the next number is 4. Deleted
        // numbers below the highest are not reused.
        return Math.max(d.optInt("current_no", 1), highestNo(d)) + 1;
    }

    private static JSONObject copy(JSONObject op) {
        try {
            // A round trip through text gives a deep copy that shares no nested objects with the
            // cached document; text that fails to parse back gives an empty object.
            return new JSONObject(op.toString());
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static JSONArray copyOps(JSONArray ops) {
        JSONArray out = new JSONArray();
        if (ops == null) return out;
        // Array entries that are not objects are dropped from the copy.
        for (int i = 0; i < ops.length(); i++) {
            JSONObject op = ops.optJSONObject(i);
            if (op != null) out.put(copy(op));
        }
        return out;
    }

    private static String authorName(JSONObject d, Context ctx, String uid) {
        JSONObject authors = d.optJSONObject("authors");
        String name = authors == null ? "" : authors.optString(uid, "");
        // The recorded name wins. The owner's live name fills in only when nothing was recorded
        // and the id is the current user's.
        if (name.isEmpty() && uid.equals(userId(ctx))) return userName(ctx);
        return name;
    }

    // ---------- board document ----------

    /** Current drawing and every op on it, plus the last op's id, author
     * name and time. */
    public static synchronized JSONObject fetchCurrent(Context ctx) throws Exception {
        JSONObject d = doc(ctx);
        int no = d.optInt("current_no", 1);
        JSONArray ops = pageOps(d, no);
        JSONObject out = new JSONObject();
        out.put("drawing_no", no);
        out.put("ops", copyOps(ops));
        // Only the final op in the array supplies the id, author and time; on an empty page, zero
        // and empty strings stand in.
        if (ops.length() > 0) {
            JSONObject last = ops.optJSONObject(ops.length() - 1);
            out.put("last_op_id", last.optLong("id", 0));
            out.put("last_author_name", authorName(d, ctx, last.optString("user_id", "")));
            out.put("last_at", last.optString("created_at", ""));
        } else {
            out.put("last_op_id", 0);
            out.put("last_author_name", "");
            out.put("last_at", "");
        }
        return out;
    }

    /** Ops on the current drawing after afterOpId (incremental merge). */
    public static synchronized JSONObject fetchOpsAfter(Context ctx, long afterOpId) throws Exception {
        JSONObject d = doc(ctx);
        int no = d.optInt("current_no", 1);
        JSONArray ops = pageOps(d, no);
        JSONArray out = new JSONArray();
        long lastId = afterOpId;
        // Filters by id, not by position. For ops 5, 6 and 7 with afterOpId 5, it returns 6 and 7
        // and last_op_id 7. When nothing is newer, last_op_id echoes afterOpId.
        for (int i = 0; i < ops.length(); i++) {
            JSONObject op = ops.optJSONObject(i);
            if (op == null) continue;
            long id = op.optLong("id", 0);
            if (id > afterOpId) {
                out.put(copy(op));
                lastId = id;
            }
        }
        JSONObject result = new JSONObject();
        result.put("drawing_no", no);
        result.put("ops", out);
        result.put("last_op_id", lastId);
        return result;
    }

    /** Append one op (stroke or undo) to the current page, claiming a fresh
     * op id. The author's name is recorded on every append. */
    public static synchronized JSONObject append(Context ctx, String op, String strokeId,
                                                 JSONObject data) throws Exception {
        // The op must be "stroke" or "undo" and the stroke id non-empty. The exception message
        // names the op when the op is bad, otherwise the stroke id.
        if (!("stroke".equals(op) || "undo".equals(op)) || strokeId == null || strokeId.isEmpty()) {
            throw new IllegalArgumentException(!("stroke".equals(op) || "undo".equals(op)) ? "op" : "stroke_id");
        }
        JSONObject d = doc(ctx);
        int no = d.optInt("current_no", 1);
        // Op ids come from one document-wide counter, so they keep rising across all pages, not
        // per page.
        long opId = d.optLong("next_op_id", 1);
        String uid = userId(ctx);

        JSONObject entry = new JSONObject();
        entry.put("id", opId);
        entry.put("op", op);
        entry.put("stroke_id", strokeId);
        entry.put("user_id", uid);
        // The caller's data is copied so later changes to it cannot alter the stored op.
        entry.put("data", data == null ? new JSONObject() : copy(data));
        entry.put("created_at", PbClient.utcNow());

        pageOps(d, no).put(entry);
        // The counter is advanced only after the op is in the page, so the stored op always holds
        // the value it claimed.
        d.put("next_op_id", opId + 1);
        JSONObject authors = d.optJSONObject("authors");
        if (authors == null) {
            authors = new JSONObject();
            d.put("authors", authors);
        }
        String name = userName(ctx);
        // The author table is refreshed on every append, so the latest name used by an id is the
        // one shown.
        if (!name.isEmpty()) authors.put(uid, name);
        // If persisting throws, the op and the advanced counter stay in the cached document
        // anyway.
        persist();

        JSONObject result = new JSONObject();
        result.put("id", opId);
        result.put("drawing_no", no);
        return result;
    }

    /** Open a new empty page under the next drawing number and make it
     * current. */
    public static synchronized JSONObject fresh(Context ctx) throws Exception {
        JSONObject d = doc(ctx);
        // page() below registers the new empty page before current_no points at it.
        int newNo = nextNo(d);
        page(d, newNo);
        d.put("current_no", newNo);
        persist();
        JSONObject out = new JSONObject();
        out.put("drawing_no", newNo);
        return out;
    }

    /** Copy the current page's ops, with freshly claimed op ids, into a new
     * page under the next drawing number; the current page stays current.
     * Nothing is saved when the current page is empty. */
    public static synchronized JSONObject save(Context ctx) throws Exception {
        JSONObject d = doc(ctx);
        int no = d.optInt("current_no", 1);
        JSONArray ops = pageOps(d, no);
        JSONObject out = new JSONObject();
        // An empty current page returns saved false with the current number and leaves the
        // document untouched.
        if (ops.length() == 0) {
            out.put("drawing_no", no);
            out.put("saved", false);
            return out;
        }
        // Copies are renumbered from the shared counter. With ops 7, 8, 9 and next_op_id 10, the
        // copies get ids 10, 11, 12 and the counter ends at 13.
        int newNo = nextNo(d);
        long opId = d.optLong("next_op_id", 1);
        JSONArray renumbered = new JSONArray();
        for (int i = 0; i < ops.length(); i++) {
            JSONObject op = ops.optJSONObject(i);
            if (op == null) continue;
            JSONObject entry = copy(op);
            entry.put("id", opId);
            renumbered.put(entry);
            opId += 1;
        }
        JSONObject closed = pageShell();
        closed.put("ops", renumbered);
        // The copy is stored directly under the new number, while the original page stays current
        // and keeps its ops.
        pages(d).put(String.valueOf(newNo), closed);
        d.put("next_op_id", opId);
        persist();
        out.put("drawing_no", newNo);
        out.put("saved", true);
        return out;
    }

    // ---------- gallery ----------

    /** Non-current drawings with at least one stroke left after undos,
     * newest first. */
    public static synchronized JSONArray gallery(Context ctx) throws Exception {
        JSONObject d = doc(ctx);
        int cur = d.optInt("current_no", 1);
        JSONObject pages = pages(d);
        List<Integer> nos = new ArrayList<>();
        // Page keys that are not numbers are skipped, and the rest are sorted descending so newer
        // drawings come first.
        for (Iterator<String> it = pages.keys(); it.hasNext(); ) {
            try {
                nos.add(Integer.parseInt(it.next()));
            } catch (Exception ignored) {
            }
        }
        Collections.sort(nos, Collections.reverseOrder());
        JSONArray out = new JSONArray();
        for (int no : nos) {
            if (no == cur) continue;
            JSONArray ops = pageOps(d, no);
            Set<String> live = new HashSet<>();
            Set<String> undone = new HashSet<>();
            List<String> userIds = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            String lastAt = "";
            for (int i = 0; i < ops.length(); i++) {
                JSONObject op = ops.optJSONObject(i);
                if (op == null) continue;
                // A stroke makes its stroke id live; an undo names the stroke it cancels in
                // data.target, and an undo without a target is ignored.
                if ("stroke".equals(op.optString("op", ""))) {
                    live.add(op.optString("stroke_id", ""));
                } else if ("undo".equals(op.optString("op", ""))) {
                    JSONObject data = op.optJSONObject("data");
                    String target = data == null ? "" : data.optString("target", "");
                    if (!target.isEmpty()) undone.add(target);
                }
                String uid = op.optString("user_id", "");
                // Author ids are kept in first-appearance order, each listed once.
                if (!uid.isEmpty() && seen.add(uid)) userIds.add(uid);
                String at = op.optString("created_at", "");
                // Timestamps are compared as strings, which orders them by time only while every
                // op uses the same fixed-width format.
                if (at.compareTo(lastAt) > 0) lastAt = at;
            }
            int strokes = 0;
            for (String id : live) {
                // Live ids minus undone ones. For strokes a and b with an undo targeting b, the
                // count is 1. Pages that reach 0 are left out.
                if (!undone.contains(id)) strokes += 1;
            }
            if (strokes < 1) continue;
            JSONArray authors = new JSONArray();
            for (String uid : userIds) {
                // Authors whose name resolves empty are omitted from the list.
                String name = authorName(d, ctx, uid);
                if (!name.isEmpty()) authors.put(name);
            }
            JSONObject item = new JSONObject();
            item.put("drawing_no", no);
            item.put("strokes", strokes);
            item.put("authors", authors);
            item.put("last_at", lastAt);
            out.put(item);
        }
        return out;
    }

    /** Every op of one drawing for read-only replay. */
    public static synchronized JSONObject drawing(Context ctx, int no) throws Exception {
        JSONObject d = doc(ctx);
        // Unlike page(), this lookup never creates a page, so an unknown number returns an empty
        // op list without changing the document.
        JSONObject page = pages(d).optJSONObject(String.valueOf(no));
        JSONObject out = new JSONObject();
        out.put("drawing_no", no);
        out.put("ops", page == null ? new JSONArray() : copyOps(page.optJSONArray("ops")));
        return out;
    }

    /** Delete one gallery page; the current page is never deletable here. */
    public static synchronized JSONObject deletePage(Context ctx, int no) throws Exception {
        JSONObject d = doc(ctx);
        JSONObject out = new JSONObject();
        out.put("drawing_no", no);
        // Refuses the current page or an unknown number, returning deleted false without
        // persisting.
        if (no == d.optInt("current_no", 1) || pages(d).optJSONObject(String.valueOf(no)) == null) {
            out.put("deleted", false);
            return out;
        }
        pages(d).remove(String.valueOf(no));
        persist();
        out.put("deleted", true);
        return out;
    }

    /** Delete the current page and make a new empty page under the next
     * drawing number current. */
    public static synchronized JSONObject discardCurrent(Context ctx) throws Exception {
        JSONObject d = doc(ctx);
        int no = d.optInt("current_no", 1);
        // The new number is taken before the current page is removed. When the current page is the
        // highest, the new number still moves past it; for example, current 4 gives 5.
        int newNo = nextNo(d);
        pages(d).remove(String.valueOf(no));
        page(d, newNo);
        d.put("current_no", newNo);
        persist();
        JSONObject out = new JSONObject();
        out.put("drawing_no", newNo);
        return out;
    }

    // ---------- album ----------

    private static JSONArray albumArr(JSONObject d) throws Exception {
        // Creates and attaches the album array when it is missing, so puts into the result are
        // stored.
        JSONArray album = d.optJSONArray("album");
        if (album == null) {
            album = new JSONArray();
            d.put("album", album);
        }
        return album;
    }

    private static JSONObject copyEntry(JSONObject entry) {
        JSONObject out = copy(entry);
        try {
            // The entry's ops are copied a second time through copyOps, which also drops any op
            // that is not an object.
            out.put("ops", copyOps(entry.optJSONArray("ops")));
        } catch (Exception ignored) {
        }
        return out;
    }

    /** Kept entries, newest kept first. */
    public static synchronized JSONArray albumList(Context ctx) throws Exception {
        JSONArray album = albumArr(doc(ctx));
        JSONArray out = new JSONArray();
        // Walks backward because albumKeep appends, so the last stored entry is the newest kept.
        for (int i = album.length() - 1; i >= 0; i--) {
            JSONObject entry = album.optJSONObject(i);
            if (entry != null) out.put(copyEntry(entry));
        }
        return out;
    }

    /** Keep a page's art as an album entry. */
    public static synchronized JSONObject albumKeep(Context ctx, String name, JSONArray ops,
                                                    JSONArray artists, String pageAt) throws Exception {
        JSONObject d = doc(ctx);
        // Album ids come from their own counter, independent of op ids, and they rise with each
        // keep.
        long id = d.optLong("next_album_id", 1);
        JSONObject entry = new JSONObject();
        entry.put("id", id);
        entry.put("name", name == null ? "" : name);
        entry.put("ops", copyOps(ops));
        // The artists array is copied through text so the stored entry does not share it with the
        // caller.
        entry.put("artists", artists == null ? new JSONArray() : new JSONArray(artists.toString()));
        entry.put("page_at", pageAt == null ? "" : pageAt);
        entry.put("kept_at", PbClient.utcNow());
        albumArr(d).put(entry);
        d.put("next_album_id", id + 1);
        persist();
        // Returns a copy, so callers cannot edit the stored entry through the result.
        return copyEntry(entry);
    }

    /** Rename an album entry by id. */
    public static synchronized JSONObject albumRename(Context ctx, long id, String name) throws Exception {
        JSONObject d = doc(ctx);
        JSONArray album = albumArr(d);
        JSONObject out = new JSONObject();
        out.put("id", id);
        out.put("name", name == null ? "" : name);
        out.put("renamed", false);
        // Only the first entry with a matching id is renamed, and the document is persisted only
        // then.
        for (int i = 0; i < album.length(); i++) {
            JSONObject entry = album.optJSONObject(i);
            if (entry == null || entry.optLong("id", 0) != id) continue;
            entry.put("name", name == null ? "" : name);
            persist();
            out.put("renamed", true);
            break;
        }
        return out;
    }

    /** Remove an album entry by id. */
    public static synchronized JSONObject albumRemove(Context ctx, long id) throws Exception {
        JSONObject d = doc(ctx);
        JSONArray album = albumArr(d);
        JSONObject out = new JSONObject();
        out.put("id", id);
        out.put("deleted", false);
        for (int i = 0; i < album.length(); i++) {
            JSONObject entry = album.optJSONObject(i);
            if (entry == null || entry.optLong("id", 0) != id) continue;
            // Removing an entry does not lower next_album_id, so ids are not reused.
            album.remove(i);
            persist();
            out.put("deleted", true);
            break;
        }
        return out;
    }

    // ---------- presence ----------

    /**
     * The local roster is exactly one present member: the device owner's
     * id, name and avatar, stamped with the current time.
     */
    public static synchronized JSONObject presence(Context ctx) throws Exception {
        // Builds the roster without touching the stored document, so nothing here persists or
        // needs the file.
        JSONObject out = new JSONObject();
        JSONArray present = new JSONArray();
        JSONObject self = new JSONObject();
        self.put("user_id", userId(ctx));
        self.put("name", userName(ctx));
        self.put("avatar", userAvatar(ctx));
        self.put("at", PbClient.utcNow());
        present.put(self);
        out.put("present", present);
        return out;
    }
}
