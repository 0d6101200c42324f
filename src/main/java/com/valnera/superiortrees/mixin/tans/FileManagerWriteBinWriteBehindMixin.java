package com.valnera.superiortrees.mixin.tans;

import com.valnera.superiortrees.SuperiorTreesMod;
import com.valnera.superiortrees.cache.ReadBinCache;
import com.valnera.superiortrees.cache.WorldGenCacheHub;
import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.perf.TansTimings;
import com.valnera.superiortrees.worldgen.locks.TansLocks;
import com.valnera.superiortrees.worldgen.write.BinLineEncoder;
import com.valnera.superiortrees.worldgen.write.WriteBehindBinBuffer;

import java.io.FileOutputStream;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tannyjung.tanshugetrees_core.FileManager;

/**
 * Phase 4 detailed tree-gen: write-behind buffering of worldgen tree detection BIN files.
 *
 * This mixin is intentionally minimal:
 * - Only buffers detailed_detection writes.
 * - Only buffers append=true writes.
 *
 * When the bytes are buffered or appended directly, Tann's synchronous writeBIN is cancelled for that call.
 */
@Mixin(value = FileManager.class, remap = false, priority = 900)
public final class FileManagerWriteBinWriteBehindMixin {

    /**
     * Path segment that marks detailed_detection files. The next segment is the dimension and the
     * last segment is "<x>,<z>.bin".
     */
    private static final String DD_MARKER = "/world_gen/detailed_detection/";

    @Inject(method = "writeBIN(Ljava/lang/String;Ljava/util/List;Z)V", at = @At("HEAD"), cancellable = true)
    private static void superiorTrees$writeBIN(String path, List<String> lines, boolean append, CallbackInfo ci) {
        if (!SuperiorTreesConfig.isPhase4Active()) return;
        if (!SuperiorTreesConfig.writeBehindDetailedDetectionEnabled.get()) return;
        if (path == null || path.isBlank()) return;
        // Null or empty lines, a non-append write, or a path outside detailed_detection falls
        // through to Tann's writeBIN unchanged.
        if (lines == null || lines.isEmpty()) return;

        // Only handle append.
        if (!append) return;

        String normalized = ReadBinCache.normalizeKey(path);

        // Buffer only detailed_detection BIN files.
        if (!normalized.contains(DD_MARKER)) return;
        if (!normalized.endsWith(".bin")) return;

        // Zero doubles as "timing off" and is checked again before recording.
        long debugStart = 0L;
        if (SuperiorTreesConfig.phase4DebugTimings.get()) {
            debugStart = System.nanoTime();
        }

        // Encode into the same format as FileManager.writeBIN.
        byte[] bytes;
        try {
            // Kill switch.
            if (!SuperiorTreesConfig.fastWriteBinEnabled.get()) return;
            bytes = BinLineEncoder.encode(lines);
        } catch (Throwable t) {
            SuperiorTreesMod.LOGGER.debug("Phase4 writeBIN encoder failed for path={}", path, t);
            return;
        }

        // Make sure the file exists on disk before the bytes are buffered.
        try {
            // If creation fails, nothing has been buffered yet, so returning leaves the whole
            // write to Tann.
            FileManager.createEmptyFile(path, false);
        } catch (Throwable ignored) {
            return;
        }

        boolean buffered = false;
        try {
            buffered = WriteBehindBinBuffer.tryBufferDetailedDetectionAppend(path, normalized, bytes);
        } catch (Throwable t) {
            SuperiorTreesMod.LOGGER.debug("Phase4 write-behind buffer failed for path={}", path, t);
            buffered = false;
        }

        // Every early return in this block leaves the call uncancelled, so Tann writes the lines
        // itself.
        if (!buffered) {
            // Slow-path fallback: append the bytes directly under the region's file lock.
            //
            // NOTE: Do NOT use Tann's FileManager.writeBIN(...) here; this mixin would intercept it again.
            int markerIdx = normalized.indexOf(DD_MARKER);
            if (markerIdx < 0) return;
            // A key ending ".../world_gen/detailed_detection/overworld/3,-2.bin" gives dimension
            // "overworld", regionX 3 and regionZ -2.
            int dimStart = markerIdx + DD_MARKER.length();
            int dimEnd = normalized.indexOf('/', dimStart);
            if (dimEnd < 0) return;
            String dimension = normalized.substring(dimStart, dimEnd);

            int slashFile = normalized.lastIndexOf('/');
            if (slashFile < 0 || slashFile + 1 >= normalized.length()) return;
            String fileName = normalized.substring(slashFile + 1);
            if (!fileName.endsWith(".bin")) return;
            // Expected: <x>,<z>.bin
            String noExt = fileName.substring(0, fileName.length() - 4);
            int comma = noExt.indexOf(',');
            if (comma < 0) return;
            int regionX;
            int regionZ;
            try {
                regionX = Integer.parseInt(noExt.substring(0, comma));
                regionZ = Integer.parseInt(noExt.substring(comma + 1));
            } catch (Exception ignored) {
                return;
            }

            try {
                // The file lock serializes this append with the other writes to the file; it is
                // never the region lock a detection holds. Opening in append mode keeps the
                // existing bytes.
                Object lock = TansLocks.detailedDetectionFileLock(dimension, regionX, regionZ);
                synchronized (lock) {
                    try (FileOutputStream fos = new FileOutputStream(path, true)) {
                        fos.write(bytes);
                    }
                }
                // Invalidate cached reads for this exact file.
                WorldGenCacheHub.invalidatePath(path);
            } catch (Throwable t) {
                SuperiorTreesMod.LOGGER.debug("Phase4 direct BIN append failed for path={}", path, t);
                return;
            }
        }

        if (debugStart != 0L) {
            TansTimings.recordFileManagerWriteBinFastPath(System.nanoTime() - debugStart);
        }

        // Reached only once the bytes are buffered or appended, so Tann never writes them a second
        // time.
        ci.cancel();
    }
}
