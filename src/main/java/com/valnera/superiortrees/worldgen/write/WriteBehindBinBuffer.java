package com.valnera.superiortrees.worldgen.write;

import com.valnera.superiortrees.SuperiorTreesMod;
import com.valnera.superiortrees.cache.WorldGenCacheHub;
import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.perf.TansTimings;
import com.valnera.superiortrees.worldgen.detect.DetailedDetectionRecord;
import com.valnera.superiortrees.worldgen.locks.TansLocks;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.FileOutputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import tannyjung.tanshugetrees_core.FileManager;

/**
 * Write-behind buffer for binary BIN outputs.
 *
 * Current scope:
 * - detailed detection BIN appends only.
 *
 * Read correctness:
 * - {@link #snapshotPendingAppendBytes(String)} lets callers concatenate pending bytes with
 *   disk bytes before decoding.
 */
public final class WriteBehindBinBuffer {
    private WriteBehindBinBuffer() {
    }

    public enum Kind {
        DETAILED_DETECTION
    }

    /**
     * Only DETAILED_DETECTION keys are created. Lookups must rebuild the same dimensionId, rx, rz
     * and kind to hit the map.
     */
    public record Key(String dimensionId, int rx, int rz, Kind kind) {
    }

    /** Byte length of a single detailed-detection BIN record. */
    private static final int DD_RECORD_SIZE_BYTES = 15;

    /** Canonical path marker to extract `dimensionId/rx/rz` from BIN paths. */
    private static final String DD_MARKER = "/world_gen/detailed_detection/";

    /**
     * One RegionBuffer per region. totalBufferedBytes is the sum of all pending sizes and is
     * adjusted under each buffer's lock when draining or re-queuing.
     */
    private static final ConcurrentHashMap<Key, RegionBuffer> buffers = new ConcurrentHashMap<>();
    private static final AtomicLong totalBufferedBytes = new AtomicLong(0);

    public static boolean isEligibleDetailedDetectionAppend(String normalizedPath, boolean append) {
        if (!append) {
            return false;
        }
        if (normalizedPath == null || normalizedPath.isBlank()) {
            return false;
        }
        // Eligibility needs only the marker and suffix. tryParseRegionRef also needs a
        // "dimension/…/rx,rz.bin" shape, so an eligible path can still be refused.
        return normalizedPath.contains(DD_MARKER) && normalizedPath.endsWith(".bin");
    }

    public static boolean hasPendingForNormalizedPath(String normalizedPath) {
        RegionRef ref = tryParseRegionRef(normalizedPath);
        if (ref == null) {
            return false;
        }
        RegionBuffer buffer = buffers.get(new Key(ref.dimensionId(), ref.rx(), ref.rz(), Kind.DETAILED_DETECTION));
        return buffer != null && buffer.hasPending();
    }

    /**
     * Returns a snapshot of pending appended bytes for this region, if any.
     *
     * Returned bytes are a copy to avoid returning mutable internal buffers.
     */
    public static byte[] snapshotPendingAppendBytes(String normalizedPath) {
        // A null result means no buffer exists for the region. An empty array means the buffer
        // exists but holds nothing pending.
        RegionRef ref = tryParseRegionRef(normalizedPath);
        if (ref == null) {
            return null;
        }
        RegionBuffer buffer = buffers.get(new Key(ref.dimensionId(), ref.rx(), ref.rz(), Kind.DETAILED_DETECTION));
        if (buffer == null) {
            return null;
        }
        return buffer.snapshotBytes();
    }

    public static DetailedDetectionRecord getPendingDetailedDetectionRecord(String dimensionId, int rx, int rz, int centerPosX, int centerPosZ) {
        if (dimensionId == null || dimensionId.isBlank()) {
            return null;
        }
        RegionBuffer buffer = buffers.get(new Key(dimensionId, rx, rz, Kind.DETAILED_DETECTION));
        // Only records appended as a single 15-byte chunk are found, and only the first one for
        // each (x, z).
        return buffer == null ? null : buffer.getPendingRecord(centerPosX, centerPosZ);
    }

    /**
     * Attempts to buffer a detailed-detection append.
     *
     * @return true when accepted (or nothing to append); false when the bytes were not buffered.
     */
    public static boolean tryBufferDetailedDetectionAppend(String originalPath, String normalizedPath, byte[] appendBytes) {
        // Returning false means the caller must write the bytes itself. Returning true on empty
        // input means there is nothing to write.
        if (!SuperiorTreesConfig.isPhase4Active() || !SuperiorTreesConfig.writeBehindDetailedDetectionEnabled.get()) {
            return false;
        }
        if (appendBytes == null || appendBytes.length == 0) {
            return true;
        }

        RegionRef ref = tryParseRegionRef(normalizedPath);
        if (ref == null) {
            return false;
        }

        long maxRegions = SuperiorTreesConfig.writeBehindMaxBufferedRegions.get();
        long maxBytes = SuperiorTreesConfig.writeBehindMaxBufferedBytes.get();

        Key key = new Key(ref.dimensionId(), ref.rx(), ref.rz(), Kind.DETAILED_DETECTION);
        boolean isNewRegion = !buffers.containsKey(key);
        // Flushing empties buffers but leaves them in the map, so buffers.size() is unchanged by
        // it.
        if (isNewRegion && maxRegions > 0 && buffers.size() >= maxRegions) {
            flushAllBlocking();
        }
        if (isNewRegion && maxRegions > 0 && buffers.size() >= maxRegions) {
            return false;
        }

        // For example, with a cap of 1000 and 990 buffered, a 15-byte append projects 1005 and
        // forces a flush, and it is refused if still over. A cap of 0 or less disables that check.
        long projectedBytes = totalBufferedBytes.get() + appendBytes.length;
        if (maxBytes > 0 && projectedBytes > maxBytes) {
            flushAllBlocking();
        }
        projectedBytes = totalBufferedBytes.get() + appendBytes.length;
        if (maxBytes > 0 && projectedBytes > maxBytes) {
            return false;
        }

        // The path is captured only when the buffer is created. Later appends for the same region
        // are flushed to that first originalPath.
        RegionBuffer buffer = buffers.computeIfAbsent(key, k -> new RegionBuffer(originalPath, ref.dimensionId(), ref.rx(), ref.rz()));
        buffer.append(appendBytes);
        totalBufferedBytes.addAndGet(appendBytes.length);
        return true;
    }

    /**
     * Flush all buffered writes to disk (blocking).
     *
     * @return bytes flushed to disk
     */
    public static long flushAllBlocking() {
        long bytesWrittenTotal = 0;
        for (RegionBuffer buffer : buffers.values()) {
            bytesWrittenTotal += flushOneBlocking(buffer);
        }
        return bytesWrittenTotal;
    }

    private static long flushOneBlocking(RegionBuffer buffer) {
        if (buffer == null) {
            return 0;
        }
        // Drain, counter update, disk write and cache invalidation share the buffer lock, so a
        // reader or a record lookup finds the bytes pending or on disk, never in between, and a
        // concurrent append waits for the write and lands wholly in the next batch.
        synchronized (buffer) {
            final Long2ObjectOpenHashMap<DetailedDetectionRecord> records = new Long2ObjectOpenHashMap<>(buffer.pendingRecords);
            final byte[] bytes = buffer.drainBytes();
            if (bytes.length == 0) {
                return 0;
            }
            totalBufferedBytes.addAndGet(-bytes.length);

            long startNanos = System.nanoTime();
            try {
                // The region's file lock from TansLocks. The file is created if absent, then opened
                // in append mode.
                Object diskLock = TansLocks.detailedDetectionFileLock(buffer.dimensionId, buffer.rx, buffer.rz);
                synchronized (diskLock) {
                    FileManager.createEmptyFile(buffer.path, false);
                    try (FileOutputStream out = new FileOutputStream(buffer.path, true)) {
                        out.write(bytes);
                    }
                }

                // Avoid serving stale cache entries after persisting to disk.
                WorldGenCacheHub.invalidatePath(buffer.path);

                TansTimings.recordWriteBehindFlush(System.nanoTime() - startNanos, bytes.length);
                return bytes.length;
            } catch (Exception e) {
                SuperiorTreesMod.LOGGER.warn("Write-behind flush failed for path={}", buffer.path, e);
                // Preserve data by re-queueing bytes at the front, with their record lookups.
                // Nothing was appended during the failed write, since appends wait on the buffer
                // lock, so the buffer is as it was before the drain.
                buffer.prependBytes(bytes);
                buffer.pendingRecords.putAll(records);
                totalBufferedBytes.addAndGet(bytes.length);
                return 0;
            }
        }
    }

    public static void clearAll() {
        // Discards pending bytes without writing them to disk.
        buffers.clear();
        totalBufferedBytes.set(0);
    }

    public static long getTotalBufferedBytes() {
        return totalBufferedBytes.get();
    }

    /**
     * Every accessor is synchronized on the instance. flushOneBlocking holds the same monitor from
     * the drain until the bytes are on disk.
     */
    private static final class RegionBuffer {
        private final String path;
        private final String dimensionId;
        private final int rx;
        private final int rz;

        /**
         * Capacity may exceed size. Only bytes[0, size) holds data.
         */
        private byte[] bytes = new byte[0];
        private int size = 0;

        /**
         * Pending detailed-detection records indexed by (centerPosX, centerPosZ).
         *
         * The first pending record for a position is kept; the map is cleared when bytes are drained.
         */
        private final Long2ObjectOpenHashMap<DetailedDetectionRecord> pendingRecords = new Long2ObjectOpenHashMap<>();

        private RegionBuffer(String path, String dimensionId, int rx, int rz) {
            this.path = path;
            this.dimensionId = dimensionId;
            this.rx = rx;
            this.rz = rz;
        }

        synchronized boolean hasPending() {
            return size > 0;
        }

        synchronized void append(byte[] appendBytes) {
            if (appendBytes == null || appendBytes.length == 0) {
                return;
            }
            ensureCapacity(size + appendBytes.length);
            System.arraycopy(appendBytes, 0, bytes, size, appendBytes.length);
            size += appendBytes.length;

            // Record fast lookup (best-effort; only for canonical 15-byte records).
            if (appendBytes.length == DD_RECORD_SIZE_BYTES) {
                DetailedDetectionRecord record = decodeRecord(appendBytes);
                if (record != null) {
                    pendingRecords.putIfAbsent(packKey(record.centerPosX(), record.centerPosZ()), record);
                }
            }
        }

        synchronized byte[] snapshotBytes() {
            if (size <= 0) {
                return new byte[0];
            }
            byte[] out = new byte[size];
            System.arraycopy(bytes, 0, out, 0, size);
            return out;
        }

        synchronized byte[] drainBytes() {
            if (size <= 0) {
                pendingRecords.clear();
                return new byte[0];
            }
            byte[] out = new byte[size];
            System.arraycopy(bytes, 0, out, 0, size);
            size = 0;
            pendingRecords.clear();
            return out;
        }

        synchronized void prependBytes(byte[] prefix) {
            if (prefix == null || prefix.length == 0) {
                return;
            }
            if (size == 0) {
                ensureCapacity(prefix.length);
                System.arraycopy(prefix, 0, bytes, 0, prefix.length);
                size = prefix.length;
                return;
            }

            // The existing data is copied out first, because writing the prefix from index 0 would
            // overwrite it.
            byte[] current = new byte[size];
            System.arraycopy(bytes, 0, current, 0, size);
            ensureCapacity(prefix.length + current.length);
            System.arraycopy(prefix, 0, bytes, 0, prefix.length);
            System.arraycopy(current, 0, bytes, prefix.length, current.length);
            size = prefix.length + current.length;
        }

        synchronized DetailedDetectionRecord getPendingRecord(int centerPosX, int centerPosZ) {
            return pendingRecords.get(packKey(centerPosX, centerPosZ));
        }

        private void ensureCapacity(int target) {
            if (bytes.length >= target) {
                return;
            }
            // For example, capacity 0 needing 15 grows to 256, and capacity 256 needing 300 grows
            // to 768.
            int newCap = Math.max(target, bytes.length * 2 + 256);
            byte[] next = new byte[newCap];
            if (size > 0) {
                System.arraycopy(bytes, 0, next, 0, size);
            }
            bytes = next;
        }

        private static long packKey(int centerPosX, int centerPosZ) {
            // X goes in the high 32 bits and Z in the low 32. The mask stops a negative Z from
            // sign-extending over X, so (1, -1) packs to 0x00000001_FFFFFFFF.
            return (((long) centerPosX) << 32) ^ (centerPosZ & 0xFFFFFFFFL);
        }

        private static DetailedDetectionRecord decodeRecord(byte[] recordBytes) {
            if (recordBytes == null || recordBytes.length != DD_RECORD_SIZE_BYTES) {
                return null;
            }
            try {
                int pos = 0;
                // Any byte other than 1 reads as false, matching the encoder's 0/1.
                boolean pass = recordBytes[pos++] == 1;
                int x = readInt(recordBytes, pos);
                pos += 4;
                int y = readInt(recordBytes, pos);
                pos += 4;
                int z = readInt(recordBytes, pos);
                pos += 4;
                short deadTreeLevel = (short) (((recordBytes[pos] & 0xFF) << 8) | (recordBytes[pos + 1] & 0xFF));
                return new DetailedDetectionRecord(pass, x, y, z, deadTreeLevel);
            } catch (Exception ignored) {
                return null;
            }
        }

        private static int readInt(byte[] arr, int pos) {
            return ((arr[pos] & 0xFF) << 24)
                    | ((arr[pos + 1] & 0xFF) << 16)
                    | ((arr[pos + 2] & 0xFF) << 8)
                    | (arr[pos + 3] & 0xFF);
        }
    }

    private record RegionRef(String dimensionId, int rx, int rz) {
    }

    private static RegionRef tryParseRegionRef(String normalizedPath) {
        if (normalizedPath == null || normalizedPath.isBlank()) {
            return null;
        }

        int markerIdx = normalizedPath.indexOf(DD_MARKER);
        if (markerIdx < 0) {
            return null;
        }

        int dimStart = markerIdx + DD_MARKER.length();
        // dimensionId is the single path segment right after the marker. Any deeper folders are
        // ignored.
        int dimEnd = normalizedPath.indexOf('/', dimStart);
        if (dimEnd < 0) {
            return null;
        }
        String dimensionId = normalizedPath.substring(dimStart, dimEnd);

        int fileStart = normalizedPath.lastIndexOf('/');
        if (fileStart < 0 || fileStart + 1 >= normalizedPath.length()) {
            return null;
        }
        String filename = normalizedPath.substring(fileStart + 1);
        if (!filename.endsWith(".bin")) {
            return null;
        }
        // Expects "rx,rz.bin", so "-3,12.bin" gives rx -3 and rz 12. Spaces or a second comma make
        // parseInt fail and the path is ignored.
        String coords = filename.substring(0, filename.length() - 4);
        int comma = coords.indexOf(',');
        if (comma < 0) {
            return null;
        }
        try {
            int rx = Integer.parseInt(coords.substring(0, comma));
            int rz = Integer.parseInt(coords.substring(comma + 1));
            return new RegionRef(dimensionId, rx, rz);
        } catch (Exception ignored) {
            return null;
        }
    }
}
