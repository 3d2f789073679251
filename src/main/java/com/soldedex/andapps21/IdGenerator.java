package com.soldedex.andapps21;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives out ids (request codes, notification ids) that are never repeated while the app runs.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    /** A fresh id on every call. */
    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
