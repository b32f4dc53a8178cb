package com.mivorio.dev879000.app1042425;

/**
 * Request codes for pending intents, each one new, so that they do not replace each other.
 */
public final class RequestCodes {
    private static int lastCode = 0;

    private RequestCodes() {
    }

    /**
     * Synchronized so two threads never get the same code; the first is 1.
     */
    public static synchronized int next() {
        return ++lastCode;
    }
}
