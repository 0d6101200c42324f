package com.valnera.superiortrees.worldgen.locks;

import java.util.Objects;

/**
 * Shared lock striping utilities for the tree library's legacy code paths.
 *
 * <p>Provides a fixed pool of striped monitor objects keyed by dimension and region coordinates,
 * a second such pool for the detailed_detection file writes, plus a single global lock for
 * function-level caches.
 */
public final class TansLocks {

    private TansLocks() {}

    private static final int STRIPE_COUNT = 1024;

    private static final Object[] detailedDetectionStripes = new Object[STRIPE_COUNT];
    private static final Object[] detailedDetectionFileStripes = new Object[STRIPE_COUNT];
    private static final Object functionsLock = new Object();

    static {
        for (int i = 0; i < detailedDetectionStripes.length; i++) {
            detailedDetectionStripes[i] = new Object();
            detailedDetectionFileStripes[i] = new Object();
        }
    }

    /**
     * Returns a shard lock keyed by dimension + region coordinates.
     *
     * <p>Different (dimension, region) tuples may hash to the same stripe.
     */
    public static Object detailedDetectionLock(String dim, int rx, int rz) {
        int h = 1;
        // A null dimension hashes as 0, so it gets a stripe like any other name.
        h = 31 * h + (dim == null ? 0 : dim.hashCode());
        h = 31 * h + rx;
        h = 31 * h + rz;
        // Clearing the sign bit before the modulo keeps the index in 0..1023 even when the hash
        // overflows to a negative int.
        int idx = (h & 0x7fffffff) % STRIPE_COUNT;
        return detailedDetectionStripes[idx];
    }

    /**
     * Returns the lock for writes to one region's detailed_detection file, striped like
     * {@link #detailedDetectionLock} but from its own pool. No region lock is taken while one is
     * held, so a thread holding one region's lock can take any file's lock without deadlocking
     * against a thread that holds a neighbour region's lock.
     */
    public static Object detailedDetectionFileLock(String dim, int rx, int rz) {
        return detailedDetectionFileStripes[(Objects.hash(dim, rx, rz) & 0x7fffffff) % STRIPE_COUNT];
    }

    /**
     * Global lock for function-level caches.
     */
    public static Object functionsLock() {
        return functionsLock;
    }
}
