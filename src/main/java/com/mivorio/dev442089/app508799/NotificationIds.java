package com.mivorio.dev442089.app508799;

/**
 * Hands out request codes for PendingIntents, counting up from 1 so no two codes are equal.
 */
public final class NotificationIds {

    private static int lastId = 0;

    /**
     * Synchronized so concurrent callers never get the same code. The field is static, so
     * numbering restarts at 1 in each new process.
     */
    public static synchronized int nextId() {
        return ++lastId;
    }
}
