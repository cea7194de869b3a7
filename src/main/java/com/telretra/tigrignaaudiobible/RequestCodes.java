package com.telretra.tigrignaaudiobible;

/**
 * Hands out request codes for PendingIntents, so that two pending intents of the app never
 * replace each other.
 */
public final class RequestCodes {

    private static int nextCode = 1;

    private RequestCodes() {
    }

    // Returns a request code not handed out before in this process.
    public static synchronized int next() {
        return nextCode++;
    }
}
