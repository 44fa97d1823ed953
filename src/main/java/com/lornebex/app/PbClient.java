package com.lornebex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for the family server, which speaks PocketBase's REST API as plain HTTP+JSON.
 *
 * Every method here is asynchronous: the callback fires once, on the main thread, with either a
 * {@link Fail} that says what went wrong in plain words, or the JSON the server returned.
 * "Unreachable" is always an explicit outcome, and the caller always gets a message it can show
 * as it stands.
 *
 * This class keeps its own small record of session and room state (SharedPreferences). Each call
 * constructs its own short-lived HttpURLConnection, and nothing is held across threads.
 */
public final class PbClient {

    private static final String PREFS = "lornebex_online";

    /** The one family server this build talks to. */
    public static final String DEFAULT_SERVER = "https://api.family-server.example";

    /** Run on the main thread after every successful online call. */
    private static volatile Runnable successHook;

    public static void setSuccessHook(Runnable hook) { successHook = hook; }

    /** Why a call failed, in words that can be shown to a family as-is. */
    public static final int FAIL_NETWORK = 1;
    public static final int FAIL_AUTH = 2;
    public static final int FAIL_BAD_INPUT = 3;
    public static final int FAIL_DENIED = 4;
    public static final int FAIL_SERVER = 5;

    public static final class Fail {
        public final int kind;
        public final String message;
        Fail(int kind, String message) { this.kind = kind; this.message = message; }

        /** True when the server could not be reached at all, as opposed to it answering but
         *  refusing something. */
        public boolean isUnreachable() {
            return kind == FAIL_NETWORK;
        }
        /** Whether the same call may work again later: the server did not answer, or it had a
         *  problem of its own. */
        public boolean isRetryable() {
            // 429 and every 5xx map to FAIL_SERVER and count as retryable. A 404 maps to
            // FAIL_BAD_INPUT and does not.
            return kind == FAIL_NETWORK || kind == FAIL_SERVER;
        }
    }

    public interface Cb<T> {
        void onOk(T result);
        void onFail(Fail fail);
    }

    /**
     * Bound to the main looper when the class loads, so posts from any worker thread land on the
     * UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private PbClient() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void storeChatLastReadMs(Context c, long ms) {
        prefs(c).edit().putLong("chat_last_read_ms", ms).apply();
    }

    public static long chatLastReadMs(Context c) {
        return prefs(c).getLong("chat_last_read_ms", 0);
    }

    /** The setting lornebex.server (e.g. http://127.0.0.1:8090) points runs and tests elsewhere. */
    public static String baseUrl(Context context) {
        return System.getProperty("lornebex.server", DEFAULT_SERVER);
    }

    /** The address is not user configurable: whatever is passed, this stores the built-in
     *  server under "base_url". */
    public static void setBaseUrl(Context context, String url) {
        prefs(context).edit().putString("base_url", DEFAULT_SERVER).apply();
    }

    public static boolean isConfigured(Context c) { return !baseUrl(c).isEmpty(); }
    public static String token(Context c) { return prefs(c).getString("token", ""); }
    public static boolean isSignedIn(Context c) {
        // Both a token and a user id must be present. A stored token with no user id does not
        // count as signed in.
        return !token(c).isEmpty() && !userId(c).isEmpty();
    }

    public static String userId(Context c) { return prefs(c).getString("user_id", ""); }
    public static String displayName(Context c) { return prefs(c).getString("display_name", ""); }
    public static String avatarKey(Context c) { return prefs(c).getString("avatar_key", "star"); }

    public static String familyId(Context c) { return prefs(c).getString("family_id", ""); }
    public static String familyName(Context c) { return prefs(c).getString("family_name", ""); }
    public static String inviteCode(Context c) { return prefs(c).getString("invite_code", ""); }
    public static String membershipId(Context c) { return prefs(c).getString("membership_id", ""); }

    /** The local profile this membership was bound to, falling back to the active profile
     *  ({@link Store#activeId}) when none was stored. */
    public static String boundProfileId(Context c) {
        String stored = prefs(c).getString("profile_pid", "");
        if (!stored.isEmpty()) return stored;
        String active = Store.activeId(c);
        return active == null ? "" : active;
    }

    public static boolean inRoom(Context c) {
        // Being in a room needs a signed-in session plus both a family id and a membership id. A
        // family id alone does not count.
        return isSignedIn(c) && !familyId(c).isEmpty() && !membershipId(c).isEmpty();
    }

    /** The id of this account's stats record on the server. Empty until one is stored. */
    public static String statsId(Context c) { return prefs(c).getString("stats_id", ""); }

    public static void storeStatsId(Context c, String statsId) {
        prefs(c).edit().putString("stats_id", n(statsId)).apply();
    }

    public static void storeRoom(Context c, String familyId, String familyName,
                                 String inviteCode, String membershipId) {
        SharedPreferences.Editor ed = prefs(c).edit()
                .putString("family_id", n(familyId))
                .putString("family_name", n(familyName))
                .putString("invite_code", n(inviteCode))
                .putString("membership_id", n(membershipId));
        // profile_pid is written only when there is a non-empty active profile. Otherwise the
        // profile bound earlier is kept.
        String activeId = Store.activeId(c);
        if (activeId != null && !activeId.isEmpty()) {
            ed.putString("profile_pid", activeId);
        }
        ed.apply();
    }

    public static void storeMembershipId(Context c, String membershipId) {
        prefs(c).edit().putString("membership_id", n(membershipId)).apply();
    }

    /** Forget the room locally. The token and identity survive a leave; only a sign-out clears
     *  those. */
    public static void leaveRoomLocal(Context c) {
        // Removes the room keys plus stats_id and profile_pid. The token, identity and
        // chat_last_read_ms are kept.
        prefs(c).edit()
                .remove("family_id").remove("family_name")
                .remove("invite_code").remove("membership_id")
                .remove("stats_id")
                .remove("profile_pid")
                .apply();
    }

    public static void signOut(Context c) {
        prefs(c).edit()
                .remove("token").remove("user_id").remove("user_email").remove("user_name")
                .remove("display_name").remove("avatar_key")
                .remove("family_id").remove("family_name")
                .remove("invite_code").remove("membership_id")
                .remove("stats_id")
                .remove("profile_pid")
                .remove("refresh_ts")
                .apply();
    }

    /**
     * Nulls are stored as "", matching the "" defaults the getters use, so isEmpty checks cover
     * both absent and null values.
     */
    private static String n(String s) { return s == null ? "" : s; }

    // ---- auth -----------------------------------------------------------------------

    /** Saves the token and user record from a PocketBase auth response, as returned by both
     *  login and refresh. */
    private static void storeSession(Context c, JSONObject response) {
        JSONObject record = response.optJSONObject("record");
        SharedPreferences.Editor ed = prefs(c).edit();
        // The token is written even when the response has none (as ""), which makes isSignedIn
        // false. Without a record, the earlier user fields stay as they were. refresh_ts is reset
        // on every save, so a login also restarts the refresh window.
        ed.putString("token", response.optString("token", ""));
        if (record != null) {
            ed.putString("user_id", record.optString("id", ""));
            ed.putString("user_email", record.optString("email", ""));
            ed.putString("user_name", record.optString("username", ""));
            ed.putString("display_name", record.optString("display_name", ""));
            ed.putString("avatar_key", record.optString("avatar_key", "star"));
        }
        ed.putLong("refresh_ts", System.currentTimeMillis());
        ed.apply();
    }

        public static void register(Context c, String email, String password, String name,
                                String avatarKey, final Cb<JSONObject> cb) {
        // Only building the body can throw here. In that case onFail runs at once on the calling
        // thread, not through the main-thread post that request uses.
        try {
            JSONObject body = new JSONObject();
            body.put("email", email);
            body.put("password", password);
            body.put("passwordConfirm", password);
            body.put("display_name", name);
            body.put("avatar_key", avatarKey);
                        request(c, "POST", "/api/collections/users/records", null, body,
                                new Cb<JSONObject>() {
                                        @Override public void onOk(JSONObject created) { cb.onOk(created); }
                                        // failFor maps both 400 and 404 to FAIL_BAD_INPUT, so
                                        // either one gets this message.
                                        @Override public void onFail(Fail f) {
                                                // Replace the generic bad-input message with one that says what to fix.
                                                if (f.kind == FAIL_BAD_INPUT) f = new Fail(FAIL_BAD_INPUT,
                                                                "That account could not be created. The email may already be in use, "
                                                                                + "or the password is too short (8 or more characters).");
                                                cb.onFail(f);
                                    }
                            });
        } catch (Exception e) { cb.onFail(new Fail(FAIL_SERVER, "Something went wrong. Try again.")); }
    }

        /** Like register(), but with a username instead of an email. */
        public static void registerWithUsername(Context c, String username, String password, String name,
                                                String avatarKey, final Cb<JSONObject> cb) {
                try {
                        JSONObject body = new JSONObject();
                        body.put("username", username);
                        body.put("password", password);
                        body.put("passwordConfirm", password);
                        body.put("display_name", name);
                        body.put("avatar_key", avatarKey);
                        request(c, "POST", "/api/collections/users/records", null, body,
                                        new Cb<JSONObject>() {
                                                @Override public void onOk(JSONObject created) { cb.onOk(created); }
                                                @Override public void onFail(Fail f) {
                                                        if (f.kind == FAIL_BAD_INPUT) f = new Fail(FAIL_BAD_INPUT,
                                                                        "That username could not be used. It may already be taken, or it is not allowed. "
                                                                                        + "Usernames are 3 to 20 characters: letters, numbers, dots and underscores.");
                                                        cb.onFail(f);
                                                }
                                        });
                } catch (Exception e) { cb.onFail(new Fail(FAIL_SERVER, "Something went wrong. Try again.")); }
        }

    public static void login(Context c, String emailOrUsername, String password,
                             final Cb<JSONObject> cb) {
        try {
            JSONObject body = new JSONObject();
            body.put("identity", emailOrUsername);
            body.put("password", password);
            request(c, "POST", "/api/collections/users/auth-with-password", null, body,
                    new Cb<JSONObject>() {
                        // The session is saved before the caller's onOk, so the callback already
                        // sees isSignedIn as true.
                        @Override public void onOk(JSONObject res) {
                            storeSession(c, res);
                            cb.onOk(res);
                        }
                        @Override public void onFail(Fail f) {
                            // failFor turns 400 and 404 into FAIL_BAD_INPUT and 401 into
                            // FAIL_AUTH, so the sign-in screen gets this one message whichever of
                            // them the server sent.
                            if (f.kind == FAIL_BAD_INPUT || f.kind == FAIL_AUTH) {
                                // Bad input and a rejected sign-in both mean the credentials did not match.
                                cb.onFail(new Fail(FAIL_AUTH,
                                        "That email, username, or password did not match. Try again."));
                            } else cb.onFail(f);
                        }
                    });
        } catch (Exception e) { cb.onFail(new Fail(FAIL_SERVER, "Something went wrong. Try again.")); }
    }

    /** Extend the current token. A refresh that fails with 401 means the stored token is no
     *  longer accepted, so the session is signed out. */
    public static void refresh(Context c, final Cb<JSONObject> cb) {
        request(c, "POST", "/api/collections/users/auth-refresh", null, new JSONObject(),
                new Cb<JSONObject>() {
                    @Override public void onOk(JSONObject res) {
                        storeSession(c, res);
                        cb.onOk(res);
                    }
                    // signOut runs before the callback, so by the time the caller sees FAIL_AUTH,
                    // isSignedIn is already false. Any other failure, such as being offline, keeps
                    // the session.
                    @Override public void onFail(Fail f) {
                        if (f.kind == FAIL_AUTH) signOut(c);
                        cb.onFail(f);
                    }
                });
    }

    /** Refresh at most every 6 hours. */
    private static final long REFRESH_WINDOW_MS = 6L * 60L * 60L * 1000L;

    public static void refreshIfStale(Context c) {
        if (!isSignedIn(c)) return;
        long last = prefs(c).getLong("refresh_ts", 0);
        // REFRESH_WINDOW_MS is 6 x 60 x 60 x 1000 = 21,600,000 ms. A missing refresh_ts reads as
        // 0, so the difference is the whole epoch time and a refresh runs at once. If the clock is
        // set back, the difference goes negative and no refresh runs until now passes last plus
        // the window.
        if (System.currentTimeMillis() - last < REFRESH_WINDOW_MS) return;
        // The callbacks stay empty because refresh itself stores the new session or signs out on a
        // 401.
        refresh(c, new Cb<JSONObject>() {
            @Override public void onOk(JSONObject res) {}
            @Override public void onFail(Fail f) {}
        });
    }

    // ---- records: the PocketBase REST grammar, verbatim ----------------------------

    /** Hands back the {@code items} of a PocketBase list response, or an empty array. */
    public static void listRecords(Context c, String collection, Map<String, String> query,
                                   final Cb<JSONArray> cb) {
        StringBuilder qs = new StringBuilder();
        if (query != null) {
            for (Map.Entry<String, String> e : query.entrySet()) {
                if (qs.length() > 0) qs.append('&');
                // Keys and values are form-encoded, with spaces becoming '+'. For example, a value
                // of a = 'b' is sent as a+%3D+%27b%27. Pairs follow the map's own iteration order,
                // and a null or empty map sends no query at all.
                qs.append(urlEncode(e.getKey())).append('=').append(urlEncode(e.getValue()));
            }
        }
        request(c, "GET", "/api/collections/" + collection + "/records",
                qs.length() > 0 ? qs.toString() : null, null,
                new Cb<JSONObject>() {
                    @Override public void onOk(JSONObject res) {
                        JSONArray items = res.optJSONArray("items");
                        cb.onOk(items == null ? new JSONArray() : items);
                    }
                    @Override public void onFail(Fail f) { cb.onFail(f); }
                });
    }

    public static void createRecord(Context c, String collection, Map<String, String> query,
                                    JSONObject body, Cb<JSONObject> cb) {
        StringBuilder qs = new StringBuilder();
        if (query != null) {
            for (Map.Entry<String, String> e : query.entrySet()) {
                if (qs.length() > 0) qs.append('&');
                qs.append(urlEncode(e.getKey())).append('=').append(urlEncode(e.getValue()));
            }
        }
        request(c, "POST", "/api/collections/" + collection + "/records",
                qs.length() > 0 ? qs.toString() : null, body, cb);
    }

    public static void updateRecord(Context c, String collection, String id, JSONObject body,
                                    Cb<JSONObject> cb) {
        request(c, "PATCH", "/api/collections/" + collection + "/records/" + id, null, body, cb);
    }

    public static void deleteRecord(Context c, String collection, String id, final Cb<Boolean> cb) {
        request(c, "DELETE", "/api/collections/" + collection + "/records/" + id, null, null,
                new Cb<JSONObject>() {
                    // A successful delete may have no body. request turns an empty 2xx body into
                    // an empty object, so this still reaches onOk with true.
                    @Override public void onOk(JSONObject res) { cb.onOk(true); }
                    @Override public void onFail(Fail f) { cb.onFail(f); }
                });
    }

    /** Removes the families record itself on the server. This never touches the local profiles;
     *  those stay as they are. */
    public static void deleteFamily(Context c, String familyId, Cb<Boolean> cb) {
        deleteRecord(c, "families", familyId, cb);
    }

    /** Accept or decline a coin trade. */
    public static void decideTrade(Context c, String tradeId, String decision,
                                   Cb<JSONObject> cb) {
        try {
            JSONObject body = new JSONObject();
            body.put("decision", decision);
            request(c, "POST", "/api/trades/" + tradeId + "/decide", null, body, cb);
        } catch (Exception e) {
            cb.onFail(new Fail(FAIL_SERVER, "Something went wrong. Try again."));
        }
    }

    // ---- avatars ----------------------------------------------------------------

    private static void storeAvatarBits(Context c, JSONObject user) {
        if (user == null) return;
        String key = user.optString("avatar_key", "");
        // The stored key is overwritten only when the server returns a non-empty one, so a
        // response without avatar_key keeps the local key.
        if (!key.isEmpty()) prefs(c).edit().putString("avatar_key", key).apply();
    }

    /** Upload a photo as the current user's avatar (base64 field). */
    public static void uploadMyAvatar(Context context, byte[] imageBytes,
                                      final Cb<JSONObject> cb) {
        // The local check fails with the same message a 401 would give, without a network call. An
        // empty userId would otherwise produce a path ending in "/records/".
        if (!isSignedIn(context)) {
            cb.onFail(new Fail(FAIL_AUTH, "Your sign in has expired. Sign in again."));
            return;
        }
        try {
            JSONObject body = new JSONObject();
            // NO_WRAP keeps line breaks out of the base64. Base64 grows the data by a third, so
            // 300,000 image bytes become 400,000 characters in the request body.
            body.put("avatar_photo", Base64.encodeToString(
                    imageBytes, Base64.NO_WRAP));
            updateRecord(context, "users", userId(context), body, new Cb<JSONObject>() {
                @Override public void onOk(JSONObject user) {
                    storeAvatarBits(context, user);
                    cb.onOk(user);
                }
                @Override public void onFail(Fail f) { cb.onFail(f); }
            });
        } catch (Exception e) {
            cb.onFail(new Fail(FAIL_SERVER, "Something went wrong. Try again."));
        }
    }

    /** Switch back to a glyph avatar, sending an empty "avatar_photo" to clear the photo. */
    public static void setMyAvatarDefault(Context context, String avatarKey,
                                          final Cb<JSONObject> cb) {
        if (!isSignedIn(context)) {
            cb.onFail(new Fail(FAIL_AUTH, "Your sign in has expired. Sign in again."));
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("avatar_key", avatarKey);
            body.put("avatar_photo", "");
            updateRecord(context, "users", userId(context), body, new Cb<JSONObject>() {
                @Override public void onOk(JSONObject user) {
                    storeAvatarBits(context, user);
                    cb.onOk(user);
                }
                @Override public void onFail(Fail f) { cb.onFail(f); }
            });
        } catch (Exception e) {
            cb.onFail(new Fail(FAIL_SERVER, "Something went wrong. Try again."));
        }
    }

    /** Remove the uploaded photo without changing the glyph avatar key. */
    public static void clearMyAvatarPhoto(Context context, final Cb<JSONObject> cb) {
        if (!isSignedIn(context)) {
            cb.onFail(new Fail(FAIL_AUTH, "Your sign in has expired. Sign in again."));
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("avatar_photo", "");
            updateRecord(context, "users", userId(context), body, cb);
        } catch (Exception e) {
            cb.onFail(new Fail(FAIL_SERVER, "Something went wrong. Try again."));
        }
    }

    /** Fetch one avatar's raw bytes. Kept apart from {@link #request}, which parses the body as
     *  JSON. The bearer token is sent when there is one; an empty body counts as not found. */
    public static void fetchAvatar(Context context, String avatarKey, Cb<byte[]> cb) {
        final String base = baseUrl(context);
        final String tok = token(context);
        // Results are delivered on the main thread as in request, but the success hook is not run
        // for avatar fetches.
        new Thread(() -> {
            HttpURLConnection conn = null;
            byte[] bytes = null;
            Fail fail = null;
            try {
                conn = (HttpURLConnection) new URL(base + "/api/avatar/" + avatarKey).openConnection();
                conn.setConnectTimeout(10_000);
                conn.setReadTimeout(15_000);
                if (!tok.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + tok);
                int code = conn.getResponseCode();
                if (code >= 200 && code < 300) {
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    byte[] tmp = new byte[8192];
                    int r;
                    while ((r = in.read(tmp)) > 0) bout.write(tmp, 0, r);
                    in.close();
                    bytes = bout.toByteArray();
                    // An empty body becomes FAIL_BAD_INPUT with the not-found message, which is
                    // not retryable.
                    if (bytes.length == 0) fail = failFor(404);
                } else {
                    fail = failFor(code);
                }
            } catch (Exception e) {
                fail = new Fail(FAIL_NETWORK, "Could not reach the family server.");
            } finally {
                if (conn != null) conn.disconnect();
            }
            final Fail failFinal = fail;
            final byte[] bytesFinal = bytes;
            MAIN.post(() -> {
                if (failFinal == null) cb.onOk(bytesFinal);
                else cb.onFail(failFinal);
            });
        }).start();
    }

    // ---- transport ---------------------------------------------------------------

    /**
     * One HTTP call, off the UI thread. {@code query} is appended verbatim (the caller encodes it),
     * {@code body} is serialised with its own toString, and the response is parsed as a JSON object
     * (an empty body becomes an empty object). Any 2xx is success; anything else becomes a
     * {@link Fail} carrying a message a family can read. A call that never reached the server, or
     * whose answer could not be read, is reported as the server being unreachable.
     */
    private static void request(final Context c, final String method, final String path,
                                final String query, final JSONObject body,
                                final Cb<JSONObject> cb) {
        // The address and token are read on the calling thread before the worker starts, so a
        // sign-out after this call is made does not change the token this request sends.
        final String base = baseUrl(c);
        final String tok = token(c);
        // Each call gets its own thread with no pool or queue, so calls started together may
        // finish in any order.
        new Thread(() -> {
            JSONObject result = null;
            Fail fail = null;
            HttpURLConnection conn = null;
            try {
                if (base.isEmpty()) {
                    fail = new Fail(FAIL_NETWORK, "No family server is set up yet.");
                } else {
                    URL url = new URL(base + path + (query == null ? "" : "?" + query));
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod(method);
                    conn.setConnectTimeout(10_000);
                    conn.setReadTimeout(15_000);
                    conn.setRequestProperty("Content-Type", "application/json");
                    if (!tok.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + tok);
                    if (body != null) {
                        conn.setDoOutput(true);
                        byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
                        OutputStream os = conn.getOutputStream();
                        os.write(out);
                        os.close();
                    }
                    int code = conn.getResponseCode();
                    // getErrorStream can return null when an error has no body; readAll turns that
                    // into "". On failure the text is not used, and the message comes from the
                    // status code alone.
                    InputStream is = (code >= 200 && code < 300)
                            ? conn.getInputStream() : conn.getErrorStream();
                    String text = readAll(is);
                    if (code >= 200 && code < 300) {
                        if (text != null && !text.trim().isEmpty()) {
                            // new JSONObject throws on a 2xx body that is not an object, and the
                            // catch below turns that into FAIL_NETWORK, which isRetryable treats
                            // as worth another try.
                            result = new JSONObject(text);
                        } else {
                            result = new JSONObject();
                        }
                    } else {
                        fail = failFor(code);
                    }
                }
            } catch (Exception e) {
                // Offline, DNS, refused, timeout, or an answer that is not a JSON object.
                fail = new Fail(FAIL_NETWORK,
                        "Could not reach the family server. Check the address and your connection, then try again.");
            } finally {
                if (conn != null) conn.disconnect();
            }

            final Fail failFinal = fail;
            final JSONObject parsed = result;

            // Callbacks go through the main-thread Handler, so onOk and onFail run on the UI
            // thread even though the call ran on a worker. The caller's onOk runs before the
            // success hook, so anything it saves is already in place when the hook runs.
            MAIN.post(() -> {
                if (failFinal == null) {
                    cb.onOk(parsed);
                    // A failing hook must not disturb the caller.
                    Runnable hook = successHook;
                    if (hook != null) try { hook.run(); } catch (Exception ignore) {}
                } else cb.onFail(failFinal);
            });
        }).start();
    }

    /** Map an HTTP status to the message a family should see. */
    private static Fail failFor(int code) {
        // Only 400, 401, 403 and 404 get their own message. Everything else, including 3xx and
        // 429, falls through to FAIL_SERVER.
        if (code == 401) return new Fail(FAIL_AUTH, "Your sign in has expired. Sign in again.");
        if (code == 403) return new Fail(FAIL_DENIED, "The family server did not allow that.");
        if (code == 400) return new Fail(FAIL_BAD_INPUT,
                "The family server could not accept that. Check what you typed and try again.");
        if (code == 404) return new Fail(FAIL_BAD_INPUT,
                "That could not be found on the family server.");
        return new Fail(FAIL_SERVER, "The family server had a problem. Try again in a bit.");
    }

    private static String readAll(InputStream is) throws Exception {
        if (is == null) return "";
        BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) sb.append(line);
        r.close();
        return sb.toString();
    }

    private static String urlEncode(String s) {
        // A null becomes "", so a key with a null value is sent as "key=". UTF-8 is always
        // supported, so the catch is there only because encode declares a checked exception.
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); }
        catch (Exception e) { return ""; }
    }

    /** PocketBase date format, in UTC - the same shape its date fields round-trip through. */
    public static String utcNow() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII whatever the device language. The output has a
        // four-digit year, a space before the time, three-digit milliseconds, then a literal Z.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /** Parse any of the date shapes a PocketBase record carries back into epoch milliseconds.
     *  Returns 0 on anything it does not recognise, so a caller can treat 0 as "unknown" without a
     *  special case. */
    public static long parseDateMs(String dateStr) {
        if (dateStr == null || dateStr.isEmpty()) return 0L;
        // The forms with milliseconds come first. The seconds-only pattern expects the literal Z
        // right after the seconds, so it fails on ".123Z" and the loop moves on. parse only needs
        // a match from the start, so any text after the Z is ignored.
        String[] formats = {
            "yyyy-MM-dd HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'"
        };
        for (String fmt : formats) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(fmt, Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date d = f.parse(dateStr);
                if (d != null) return d.getTime();
            } catch (Exception ignore) {}
        }
        return 0L;
    }
}
