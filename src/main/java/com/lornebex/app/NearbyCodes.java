package com.lornebex.app;

import java.security.SecureRandom;

/**
 * Room-code generator (a word plus two digits) and the default Android
 * hotspot gateway address.
 */
final class NearbyCodes {

    private NearbyCodes() {}

    /** Word list for room codes. */
    private static final String[] WORDS = {
        "munan", "tigra", "eslen", "pesh", "kana",
        "mavlen", "petalan", "siven", "tregan", "uselan"
    };

    private static final SecureRandom RNG = new SecureRandom();

    /** Mint a code like "munan 34". */
    static String mint() {
        // Ten words times 90 numbers gives 900 possible codes.
        String word = WORDS[RNG.nextInt(WORDS.length)];
        // nextInt(90) yields 0..89, so n is always 10..99 and the code always ends in exactly two
        // digits, e.g. 10 + 33 = 43.
        int n = 10 + RNG.nextInt(90);
        return word + " " + n;
    }

    /** The usual Android hotspot gateway address, hardcoded. */
    static String hotspotGateway() {
        return "192.168.43.1";
    }
}
