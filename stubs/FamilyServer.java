/*
 * STAND-IN, not part of the app: a small working replacement of the Lornebex family server, written
 * from the app's calls (PbClient, RoomSync, QuestSync, SessionSync, DuelSync, FamilyCards,
 * FamilyDigest, DrawingSync; the contract is in the project notes, server.md section G). It speaks
 * the PocketBase-style REST the app expects: users (register, password sign-in, refresh with opaque
 * tokens), records (list with filter / sort / perPage / expand, create, partial PATCH, delete), the
 * avatar and trade routes and the family drawing routes. Data lives in memory; it serves plain
 * HTTP on 127.0.0.1.
 *
 * Standalone: mvn -q test-compile exec:java@family-server [-Dlornebex.port=8090]
 * In tests:   FamilyServer s = new FamilyServer(); s.start(0); ... s.port() ... s.stop();
 */
package com.lornebex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FamilyServer {

    /** An answer other than 200, thrown from anywhere in a route. */
    private static final class Status extends RuntimeException {
        final int code;
        Status(int code) { super(null, null, false, false); this.code = code; }
    }

    /** One family's shared drawing: numbered pages of ops, the current page, album and presence. */
    private static final class Board {
        int current = 1;
        long nextOp = 1, nextAlbum = 1;
        final TreeMap<Integer, JSONArray> pages = new TreeMap<>();
        final JSONArray album = new JSONArray();
        final Map<String, JSONObject> present = new LinkedHashMap<>();
        Board() { pages.put(1, new JSONArray()); }
    }

    private static final long PRESENT_MS = 60_000;

    private HttpServer http;
    private final Map<String, List<JSONObject>> tables = new HashMap<>();   // rows in insertion order
    private final Map<String, String> passwords = new HashMap<>();          // user id -> password
    private final Map<String, String> tokens = new HashMap<>();             // token -> user id
    private final Map<String, Board> boards = new HashMap<>();              // family id -> drawing
    private final SecureRandom rng = new SecureRandom();
    private long lastStamp;

    public static void main(String[] args) throws Exception {
        FamilyServer s = new FamilyServer();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("lornebex.port", 8090));
        System.out.println("Family server stand-in on http://127.0.0.1:" + s.port());
    }

    /** Serve on 127.0.0.1 (port 0 picks a free one). After stop(), start(port()) serves the same data. */
    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        http.start();
    }

    public void stop() { http.stop(0); }

    public int port() { return http.getAddress().getPort(); }

    /** Copies of a collection's rows, oldest first (for checks from outside). */
    public synchronized List<JSONObject> rows(String collection) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : table(collection)) out.add(copy(r));
        return out;
    }

    // ---- HTTP ------------------------------------------------------------------------

    private void exchange(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] out;
        String type = "application/json";
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            in.transferTo(buf);
            String text = buf.toString(StandardCharsets.UTF_8).trim();
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            Object res;
            synchronized (this) {
                res = route(ex.getRequestMethod(), ex.getRequestURI().getRawPath().split("/"),
                        query(ex.getRequestURI().getRawQuery()), body, tokens.get(token));
            }
            if (res instanceof byte[]) { out = (byte[]) res; type = "image/jpeg"; }
            else out = res.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Status s) {
            code = s.code;
            // Error answers carry only the status code, while PocketBase error bodies also hold
            // message and data fields besides the code.
            out = ("{\"code\":" + code + "}").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {   // unreadable JSON and the like
            code = 400;
            out = "{\"code\":400}".getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** p is the path split on '/', so p[0] is "" and p[1] is "api". me is null for a guest. */
    private Object route(String method, String[] p, Map<String, String> q, JSONObject in, String me)
            throws Exception {
        if (p.length < 3 || !"api".equals(p[1])) throw new Status(404);
        String m = method + " " + p.length;
        if ("collections".equals(p[2]) && p.length >= 5 && "users".equals(p[3])) {
            if (m.equals("POST 5") && "auth-with-password".equals(p[4])) return login(in);
            if (m.equals("POST 5") && "auth-refresh".equals(p[4])) return session(signedIn(me));
            if (m.equals("POST 5") && "records".equals(p[4])) return register(in);
        }
        if ("collections".equals(p[2]) && p.length >= 5 && "records".equals(p[4])) {
            String c = p[3];
            if (m.equals("GET 5")) return list(c, q, signedIn(me));
            if (m.equals("POST 5")) return create(c, in, signedIn(me));
            if (m.equals("PATCH 6")) return update(c, p[5], in, signedIn(me));
            if (m.equals("DELETE 6")) { delete(c, p[5], signedIn(me)); return ""; }
        }
        if (m.equals("GET 4") && "avatar".equals(p[2])) return avatar(p[3]);
        if (m.equals("POST 5") && "trades".equals(p[2]) && "decide".equals(p[4]))
            return decide(p[3], in.optString("decision", ""), signedIn(me));
        if ("families".equals(p[2]) && p.length >= 5) {
            signedIn(me);
            if (!isMember(me, p[3])) throw new Status(403);
            return drawing(method, p, q, in, me, p[3]);
        }
        throw new Status(404);
    }

    private static String signedIn(String me) {
        if (me == null) throw new Status(401);
        return me;
    }

    // ---- users -----------------------------------------------------------------------

    private JSONObject register(JSONObject in) throws Exception {
        String email = in.optString("email", ""), username = in.optString("username", "");
        String pw = in.optString("password", "");
        boolean emailOk = email.matches("[^@\\s]+@[^@\\s]+"), nameOk = username.matches("[A-Za-z0-9._]{3,20}");
        if (emailOk == nameOk || pw.length() < 8 || !pw.equals(in.optString("passwordConfirm", "")))
            throw new Status(400);
        if (findUser(emailOk ? email : username) != null) throw new Status(400);
        JSONObject u = newRow("users");
        u.put(emailOk ? "email" : "username", emailOk ? email : username);
        u.put("display_name", in.optString("display_name", ""));
        u.put("avatar_key", in.optString("avatar_key", "star"));
        u.put("avatar_photo", "");
        passwords.put(u.getString("id"), pw);
        return copy(u);
    }

    private JSONObject login(JSONObject in) throws Exception {
        JSONObject u = findUser(in.optString("identity", ""));
        if (u == null || !passwords.get(u.optString("id")).equals(in.optString("password", "")))
            throw new Status(400);
        return session(u.optString("id"));
    }

    /** A fresh opaque token for the user; earlier tokens stay valid. */
    private JSONObject session(String userId) throws Exception {
        byte[] b = new byte[20];
        rng.nextBytes(b);
        String token = String.format("%040x", new java.math.BigInteger(1, b));
        tokens.put(token, userId);
        return new JSONObject().put("token", token).put("record", copy(byId("users", userId)));
    }

    private JSONObject findUser(String identity) {
        if (identity.isEmpty()) return null;
        for (JSONObject u : table("users"))
            if (identity.equalsIgnoreCase(u.optString("email")) || identity.equalsIgnoreCase(u.optString("username")))
                return u;
        return null;
    }

    private byte[] avatar(String userId) throws Exception {
        JSONObject u = byId("users", userId);
        String photo = u == null ? "" : u.optString("avatar_photo", "");
        if (photo.isEmpty()) throw new Status(404);
        return Base64.getDecoder().decode(photo);
    }

    // ---- records ---------------------------------------------------------------------

    private List<JSONObject> table(String c) {
        return tables.computeIfAbsent(c, k -> new ArrayList<>());
    }

    private JSONObject byId(String c, String id) {
        for (JSONObject r : table(c)) if (id.equals(r.optString("id"))) return r;
        return null;
    }

    private boolean isMember(String user, String familyId) {
        for (JSONObject r : table("family_members"))
            if (user.equals(r.optString("user")) && familyId.equals(r.optString("family"))) return true;
        return false;
    }

    /** Members see their families' rows; anyone signed in sees a family by its invite code. */
    private boolean visible(String c, JSONObject r, String me, List<String[]> terms) {
        if ("users".equals(c)) return me.equals(r.optString("id"));
        if ("families".equals(c)) {
            for (String[] t : terms)
                if ("invite_code".equals(t[0]) && t[1].equals(r.optString("invite_code"))) return true;
            return isMember(me, r.optString("id"));
        }
        return !r.has("family") || isMember(me, r.optString("family"));
    }

    private JSONObject newRow(String c) throws Exception {
        String id;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 15; i++) sb.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(rng.nextInt(36)));
            id = sb.toString();
        } while (byId(c, id) != null);
        String now = stamp();
        JSONObject r = new JSONObject().put("id", id).put("created", now).put("updated", now);
        table(c).add(r);
        return r;
    }

    private JSONObject list(String c, Map<String, String> q, String me) throws Exception {
        List<String[]> terms = parseFilter(q.getOrDefault("filter", ""));
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject r : table(c)) if (visible(c, r, me, terms) && matches(r, terms)) hits.add(r);
        String sort = q.getOrDefault("sort", "");
        if (!sort.isEmpty()) {
            // The whole sort value is taken as one field name, so a comma-separated list such as
            // -created,id sorts by a field literally named that, while PocketBase accepts several
            // comma-separated sort fields.
            final String field = sort.replaceFirst("^[-+]", "");
            Comparator<JSONObject> by = (a, b) -> compare(a.opt(field), b.opt(field));
            hits.sort(sort.startsWith("-") ? by.reversed() : by);   // stable: ties keep insertion order
        }
        // The page query parameter is ignored: the answer always reports page 1 and holds the
        // first perPage hits, while PocketBase returns the page that was asked for.
        int perPage = Integer.parseInt(q.getOrDefault("perPage", "30"));
        JSONArray items = new JSONArray();
        for (int i = 0; i < hits.size() && i < perPage; i++) items.put(expand(hits.get(i), q.get("expand")));
        return new JSONObject().put("page", 1).put("perPage", perPage).put("totalItems", hits.size())
                .put("totalPages", hits.isEmpty() ? 0 : (hits.size() + perPage - 1) / perPage).put("items", items);
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return String.valueOf(a == null ? "" : a).compareTo(String.valueOf(b == null ? "" : b));
    }

    /** The grammar the app sends: field = 'literal' terms joined by &&; \' and \\ escape in literals. */
    static List<String[]> parseFilter(String f) {
        List<String[]> terms = new ArrayList<>();
        int i = 0, n = f.length();
        while (true) {
            while (i < n && f.charAt(i) == ' ') i++;
            if (i == n && terms.isEmpty()) return terms;
            int start = i;
            while (i < n && (Character.isLetterOrDigit(f.charAt(i)) || f.charAt(i) == '_' || f.charAt(i) == '.')) i++;
            String field = f.substring(start, i);
            while (i < n && f.charAt(i) == ' ') i++;
            if (field.isEmpty() || i + 1 >= n || f.charAt(i) != '=') throw new Status(400);
            i++;
            while (i < n && f.charAt(i) == ' ') i++;
            if (i >= n || f.charAt(i) != '\'') throw new Status(400);
            StringBuilder lit = new StringBuilder();
            for (i++; ; i++) {
                if (i >= n) throw new Status(400);
                char ch = f.charAt(i);
                if (ch == '\\' && i + 1 < n) ch = f.charAt(++i);
                else if (ch == '\'') break;
                lit.append(ch);
            }
            terms.add(new String[]{field, lit.toString()});
            i++;
            while (i < n && f.charAt(i) == ' ') i++;
            if (i == n) return terms;
            if (!f.startsWith("&&", i)) throw new Status(400);
            i += 2;
        }
    }

    private static boolean matches(JSONObject r, List<String[]> terms) {
        for (String[] t : terms) if (!t[1].equals(r.has(t[0]) ? String.valueOf(r.opt(t[0])) : "")) return false;
        return true;
    }

    /** A copy with expand.<field> = the user record for each named relation that is set. */
    private JSONObject expand(JSONObject r, String fields) throws Exception {
        JSONObject out = copy(r);
        if (fields == null || fields.isEmpty()) return out;
        JSONObject exp = new JSONObject();
        for (String f : fields.split(",")) {
            // Each expanded field is looked up only among users, so a relation to any other
            // collection is left out of expand, while PocketBase expands a relation into whichever
            // collection it points to.
            JSONObject u = byId("users", r.optString(f.trim(), ""));
            if (u != null) exp.put(f.trim(), copy(u));
        }
        if (exp.length() > 0) out.put("expand", exp);
        return out;
    }

    private JSONObject create(String c, JSONObject in, String me) throws Exception {
        if ("users".equals(c) || "trades".equals(c) && !me.equals(in.optString("from"))) throw new Status(403);
        if ("family_members".equals(c)) {
            if (!me.equals(in.optString("user"))) throw new Status(403);
            if (byId("families", in.optString("family")) == null) throw new Status(400);
        } else if (in.has("family") && !isMember(me, in.optString("family"))) throw new Status(403);
        if ("member_stats".equals(c))
            for (JSONObject r : table(c))
                if (r.optString("family").equals(in.optString("family")) && r.optString("user").equals(in.optString("user")))
                    throw new Status(400);   // one row per (family, user)
        JSONObject r = newRow(c);
        for (Iterator<String> it = in.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("id") && !k.equals("created") && !k.equals("updated")) r.put(k, in.get(k));
        }
        // fields the server sets
        if ("families".equals(c)) r.put("created_by", me);
        if ("board_quests".equals(c)) {
            r.put("added_by", me);
            if (r.optString("status").isEmpty()) r.put("status", "active");
        }
        if ("family_cards".equals(c)) r.put("author_name", byId("users", me).optString("display_name"));
        return copy(r);
    }

    private JSONObject writable(String c, String id, String me) {
        JSONObject r = byId(c, id);
        if (r == null || !visible(c, r, me, new ArrayList<>())) throw new Status(404);
        return r;
    }

    private JSONObject update(String c, String id, JSONObject in, String me) throws Exception {
        JSONObject r = writable(c, id, me);
        for (Iterator<String> it = in.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("id") && !k.equals("created") && !k.equals("updated")) r.put(k, in.get(k));
        }
        if ("board_quests".equals(c) && "pending".equals(in.optString("status"))) r.put("tapped_by", me);
        if ("board_quests".equals(c) && "done".equals(in.optString("status"))) r.put("confirmed_by", me);
        r.put("updated", stamp());
        return copy(r);
    }

    private void delete(String c, String id, String me) throws Exception {
        JSONObject r = writable(c, id, me);
        if ("families".equals(c)) {
            if (!me.equals(r.optString("created_by"))) throw new Status(403);
            for (List<JSONObject> t : tables.values()) t.removeIf(x -> id.equals(x.optString("family")));
            boards.remove(id);
        }
        table(c).remove(r);
    }

    private JSONObject decide(String tradeId, String decision, String me) throws Exception {
        JSONObject t = writable("trades", tradeId, me);
        if (!me.equals(t.optString("to"))) throw new Status(403);
        String status = t.optString("status", "");
        if (!(status.isEmpty() || "offered".equals(status)) || !("accept".equals(decision) || "decline".equals(decision)))
            throw new Status(400);
        t.put("status", "accept".equals(decision) ? "accepted" : "declined").put("updated", stamp());
        return copy(t);
    }

    // ---- the family drawing ----------------------------------------------------------

    private Object drawing(String method, String[] p, Map<String, String> q, JSONObject in, String me,
                           String familyId) throws Exception {
        Board b = boards.computeIfAbsent(familyId, k -> new Board());
        String route = method + " " + String.join("/", java.util.Arrays.copyOfRange(p, 4, p.length));
        JSONArray cur = b.pages.get(b.current);
        JSONObject out = new JSONObject().put("drawing_no", b.current);
        switch (route) {
            case "GET drawing": {
                JSONObject last = cur.length() == 0 ? null : cur.getJSONObject(cur.length() - 1);
                return out.put("ops", cur).put("last_op_id", last == null ? 0 : last.getLong("id"))
                        .put("last_author_name", last == null ? "" : nameOf(last.optString("user_id")))
                        .put("last_at", last == null ? "" : last.optString("created_at"));
            }
            case "GET drawing/ops": {
                long after = Long.parseLong(q.getOrDefault("after", "0")), lastId = after;
                JSONArray ops = new JSONArray();
                for (int i = 0; i < cur.length(); i++)
                    if (cur.getJSONObject(i).getLong("id") > after) {
                        ops.put(cur.get(i));
                        lastId = cur.getJSONObject(i).getLong("id");
                    }
                return out.put("ops", ops).put("last_op_id", lastId);
            }
            case "POST drawing/ops": {
                String op = in.optString("op"), strokeId = in.optString("stroke_id");
                if (!("stroke".equals(op) || "undo".equals(op)) || strokeId.isEmpty()) throw new Status(400);
                long id = b.nextOp++;
                JSONObject data = in.optJSONObject("data");
                cur.put(new JSONObject().put("id", id).put("op", op).put("stroke_id", strokeId).put("user_id", me)
                        .put("data", data == null ? new JSONObject() : data).put("created_at", stamp()));
                return out.put("id", id);
            }
            case "POST drawing/presence": {
                JSONObject u = byId("users", me);
                b.present.put(me, new JSONObject().put("user_id", me).put("name", u.optString("display_name"))
                        .put("avatar", u.optString("avatar_key")).put("at", stamp()).put("ms", System.currentTimeMillis()));
                JSONArray present = new JSONArray();
                for (JSONObject x : b.present.values())
                    if (System.currentTimeMillis() - x.getLong("ms") < PRESENT_MS) present.put(copy(x).put("ms", (Object) null));
                return new JSONObject().put("present", present);
            }
            case "POST drawing/fresh":
                b.current = nextPage(b);
                b.pages.put(b.current, new JSONArray());
                return new JSONObject().put("drawing_no", b.current);
            case "POST drawing/save": {
                if (cur.length() == 0) return out.put("saved", false);
                JSONArray copyOps = new JSONArray();
                for (int i = 0; i < cur.length(); i++) copyOps.put(copy(cur.getJSONObject(i)).put("id", b.nextOp++));
                int no = nextPage(b);
                b.pages.put(no, copyOps);
                return new JSONObject().put("drawing_no", no).put("saved", true);
            }
            case "POST drawing/discard": {
                int no = nextPage(b);
                b.pages.remove(b.current);
                b.current = no;
                b.pages.put(no, new JSONArray());
                return new JSONObject().put("drawing_no", no);
            }
            case "GET drawings": {
                JSONArray list = new JSONArray();
                for (int no : b.pages.descendingKeySet()) {
                    if (no == b.current) continue;
                    JSONObject g = galleryItem(b.pages.get(no));
                    if (g != null) list.put(g.put("drawing_no", no));
                }
                return new JSONObject().put("drawings", list);
            }
            case "GET album": {
                JSONArray list = new JSONArray();
                for (int i = b.album.length() - 1; i >= 0; i--) list.put(b.album.get(i));
                return new JSONObject().put("album", list);
            }
            case "POST album": {
                JSONObject e = new JSONObject().put("id", b.nextAlbum++).put("name", in.optString("name"))
                        .put("ops", in.optJSONArray("ops") == null ? new JSONArray() : in.getJSONArray("ops"))
                        .put("artists", in.optJSONArray("artists") == null ? new JSONArray() : in.getJSONArray("artists"))
                        .put("page_at", in.optString("page_at")).put("kept_at", stamp());
                b.album.put(e);
                return e;
            }
        }
        if (p.length == 6 && "drawings".equals(p[4])) {
            int no = Integer.parseInt(p[5]);
            if ("GET".equals(method)) return new JSONObject().put("drawing_no", no)
                    .put("ops", b.pages.containsKey(no) ? b.pages.get(no) : new JSONArray());
            if ("DELETE".equals(method)) return new JSONObject().put("drawing_no", no)
                    .put("deleted", no != b.current && b.pages.remove(no) != null);
        }
        if (p.length == 6 && "album".equals(p[4])) {
            long id = Long.parseLong(p[5]);
            for (int i = 0; i < b.album.length(); i++) {
                JSONObject e = b.album.getJSONObject(i);
                if (e.getLong("id") != id) continue;
                if ("PATCH".equals(method)) {
                    e.put("name", in.optString("name"));
                    return new JSONObject().put("id", id).put("name", e.getString("name")).put("renamed", true);
                }
                if ("DELETE".equals(method)) {
                    b.album.remove(i);
                    return new JSONObject().put("id", id).put("deleted", true);
                }
            }
            if ("PATCH".equals(method)) return new JSONObject().put("id", id).put("name", in.optString("name")).put("renamed", false);
            if ("DELETE".equals(method)) return new JSONObject().put("id", id).put("deleted", false);
        }
        throw new Status(404);
    }

    private static int nextPage(Board b) { return Math.max(b.current, b.pages.lastKey()) + 1; }

    /** {strokes, authors, last_at} of a page with at least one stroke left after undos, else null. */
    private JSONObject galleryItem(JSONArray ops) throws Exception {
        Map<String, Boolean> strokes = new LinkedHashMap<>();
        List<String> authors = new ArrayList<>();
        String lastAt = "";
        for (int i = 0; i < ops.length(); i++) {
            JSONObject op = ops.getJSONObject(i);
            if ("stroke".equals(op.optString("op"))) strokes.putIfAbsent(op.optString("stroke_id"), true);
            else strokes.put(op.optJSONObject("data").optString("target"), false);
            String name = nameOf(op.optString("user_id"));
            if (!name.isEmpty() && !authors.contains(name)) authors.add(name);
            if (op.optString("created_at").compareTo(lastAt) > 0) lastAt = op.optString("created_at");
        }
        int live = 0;
        for (boolean alive : strokes.values()) if (alive) live++;
        return live < 1 ? null : new JSONObject().put("strokes", live).put("authors", new JSONArray(authors)).put("last_at", lastAt);
    }

    private String nameOf(String userId) {
        JSONObject u = byId("users", userId);
        return u == null ? "" : u.optString("display_name");
    }

    // ---- helpers ---------------------------------------------------------------------

    /** PocketBase's date form; strictly rising, so "created" order is insertion order. */
    private String stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(lastStamp));
    }

    private static JSONObject copy(JSONObject o) {
        try { return new JSONObject(o.toString()); } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
