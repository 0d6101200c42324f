/*
 * Counts decoder exceptions for the session and, when the count reaches a configured threshold,
 * sets a shared flag that isDisabledForSession reports so Phase 3 fast paths can be skipped. The
 * flag can also be set directly with a reason. A warning is logged only for the first disable, and
 * resetForSession clears the count, the flag and the log guard together.
 */
package com.valnera.superiortrees.worldgen;

import com.valnera.superiortrees.SuperiorTreesMod;
import com.valnera.superiortrees.config.SuperiorTreesConfig;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class Phase3SafetyLatch {
    private static final AtomicInteger decodeExceptions = new AtomicInteger(0);
    private static final AtomicBoolean disabledForSession = new AtomicBoolean(false);
    private static final AtomicBoolean loggedDisable = new AtomicBoolean(false);

    private Phase3SafetyLatch() {
    }

    public static boolean isDisabledForSession() {
        return disabledForSession.get();
    }

    public static void recordDecodeException(Throwable t) {
        int count = decodeExceptions.incrementAndGet();
        int threshold = SuperiorTreesConfig.decodedRegionCacheDecodeExceptionDisableThreshold.get();
        // With threshold 3 the third exception disables, as does every later one; a threshold of
        // zero or less disables on the first.
        if (count >= threshold) {
            disableForSession("decoder exceptions reached threshold=" + threshold, t);
        }
    }

    public static void disableForSession(String reason, Throwable t) {
        disabledForSession.set(true);
        if (loggedDisable.compareAndSet(false, true)) {
            if (t != null) {
                SuperiorTreesMod.LOGGER.warn("Phase 3 fast paths disabled for this session: {}.", reason, t);
            } else {
                SuperiorTreesMod.LOGGER.warn("Phase 3 fast paths disabled for this session: {}.", reason);
            }
        }
    }

    public static void resetForSession() {
        decodeExceptions.set(0);
        disabledForSession.set(false);
        loggedDisable.set(false);
    }

    public static void resetForTests() {
        resetForSession();
    }
}
