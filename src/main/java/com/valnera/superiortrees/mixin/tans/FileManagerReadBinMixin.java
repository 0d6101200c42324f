/*
 * Intercepts FileManager.readBIN before its body runs and answers from ReadBinCache when that
 * yields a buffer. On a cache miss, with phase 4 and detailed-detection write-behind both on, a
 * detailed_detection .bin path with pending appends in WriteBehindBinBuffer gets the on-disk bytes
 * followed by those pending bytes. Every other case falls through to the original readBIN.
 */
package com.valnera.superiortrees.mixin.tans;

import com.valnera.superiortrees.cache.ReadBinCache;
import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.worldgen.write.WriteBehindBinBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import tannyjung.tanshugetrees_core.FileManager;

/**
 * Caches Tann worldgen `.BIN` reads (e.g. `world_gen/detailed_detection/...`).
 */
@Mixin(value = FileManager.class, remap = false)
public final class FileManagerReadBinMixin {

    @Inject(method = "readBIN(Ljava/lang/String;)Ljava/nio/ByteBuffer;", at = @At("HEAD"), cancellable = true)
    private static void superiorTrees$readBIN(String path, CallbackInfoReturnable<ByteBuffer> cir) {
        // A null result is the miss signal; anything else is returned as is, and the original read
        // is skipped.
        ByteBuffer value = ReadBinCache.getOrLoad(path);
        if (value != null) {
            cir.setReturnValue(value);
            cir.cancel();
            return;
        }
        // Phase 4 fallback: if a write-behind pending append exists for this exact path, overlay it.
        if (SuperiorTreesConfig.isPhase4Active() && SuperiorTreesConfig.writeBehindDetailedDetectionEnabled.get()) {
            if (path == null || path.isBlank()) return;
            // The write-behind buffer is keyed by the normalized path, so the filters below use
            // that form too.
            String normalized = ReadBinCache.normalizeKey(path);
            // Write-behind only targets detailed_detection. Avoid touching other BIN paths.
            if (!normalized.contains("/world_gen/detailed_detection/") || !normalized.endsWith(".bin")) return;
            if (!WriteBehindBinBuffer.hasPendingForNormalizedPath(normalized)) return;

            byte[] pending = WriteBehindBinBuffer.snapshotPendingAppendBytes(normalized);
            if (pending == null || pending.length == 0) return;

            // Load the on-disk base bytes.
            byte[] base;
            try {
                Path p = Path.of(path);
                // A missing file or a failed read counts as zero bytes, so the result is then the
                // pending bytes alone.
                base = Files.isRegularFile(p) ? Files.readAllBytes(p) : new byte[0];
            } catch (Exception ignored) {
                base = new byte[0];
            }

            byte[] merged;
            if (base.length == 0) {
                merged = pending;
            } else {
                // Pending bytes go after the base: with a 10-byte base and 4 pending bytes the
                // result is 14 bytes, and the pending ones sit at offsets 10 to 13.
                merged = new byte[base.length + pending.length];
                System.arraycopy(base, 0, merged, 0, base.length);
                System.arraycopy(pending, 0, merged, base.length, pending.length);
            }

            cir.setReturnValue(ByteBuffer.wrap(merged).asReadOnlyBuffer().order(ByteOrder.BIG_ENDIAN));
            cir.cancel();
        }
    }
}
