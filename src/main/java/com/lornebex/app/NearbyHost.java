package com.lornebex.app;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/** The host side of a nearby room. SKELETON: issue 7 fills it (gaps/nearby.md G). */
public final class NearbyHost {

    public interface Listener {
        void onStarted(JSONObject info);
        void onGuestJoined(JSONObject member);
        void onGuestLeft(String userId);
        void onAnswers(String userId, JSONObject answers, int score);
        void onChat(JSONObject message);
        void onHostError(String message);
        void onCustom(JSONObject message);
    }

    /** Frames are at most this many bytes of UTF-8 JSON. */
    static final int MAX_FRAME = 65536;

    /** The UTF-8 body of one frame (the caller writes the length); null when it is too long to send. */
    public static byte[] frame(JSONObject obj) {
        byte[] body = obj.toString().getBytes(StandardCharsets.UTF_8);
        return body.length > MAX_FRAME ? null : body;
    }

    public String getMyUserId() { return ""; }

    public JSONArray rosterSnapshot() { return new JSONArray(); }

    public int broadcastCustom(JSONObject envelope) { return 0; }

    public void setListener(Listener l) {}

    public void stop() {}
}
