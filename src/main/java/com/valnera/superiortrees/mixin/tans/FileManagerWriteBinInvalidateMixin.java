/*
 * Invalidates WorldGenCacheHub entries for the written path once FileManager.writeBIN returns, so
 * the next read reloads from disk. Because the hook is at RETURN, a writeBIN that throws skips the
 * invalidation.
 */
package com.valnera.superiortrees.mixin.tans;

import com.valnera.superiortrees.cache.WorldGenCacheHub;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tannyjung.tanshugetrees_core.FileManager;

@Mixin(value = FileManager.class, remap = false)
public final class FileManagerWriteBinInvalidateMixin {

    @Inject(method = "writeBIN(Ljava/lang/String;Ljava/util/List;Z)V", at = @At("RETURN"))
    private static void superiorTrees$writeBIN(String path, List<String> lines, boolean append, CallbackInfo ci) {
        WorldGenCacheHub.invalidatePath(path);
    }
}
