/*
 * The shared atomic counter starts at 1000 and increments before returning. The first call
 * therefore yields 1001, and concurrent calls never share a code within one process.
 */
package com.lanrelio.newappbebvoo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on each call, so that two pending
 * intents that differ only in their extras do not replace each other.
 */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
