package com.lornebex.app;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/** The host side of a nearby room. SKELETON: issue 7 fills it (gaps/nearby.md G). */
public final class NearbyHost {

    /** Frames are at most this many bytes of UTF-8 JSON. */
    static final int MAX_FRAME = 65536;

    /** The UTF-8 body of one frame (the caller writes the length); null when it is too long to send. */
    public static byte[] frame(JSONObject obj) {
        byte[] body = obj.toString().getBytes(StandardCharsets.UTF_8);
        return body.length > MAX_FRAME ? null : body;
    }

    public void stop() {}
}
