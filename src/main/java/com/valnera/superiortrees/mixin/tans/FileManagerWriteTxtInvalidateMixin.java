/*
 * Invalidates WorldGenCacheHub entries before each FileManager operation that can change a file's
 * contents runs. The operations are writeTXT, delete, rename and copy. Both paths of a rename are
 * cleared, because the old path disappears and the new one gains contents. A copy clears only its
 * target, since the source is only read. Invalidation runs at HEAD, ahead of the change itself.
 */
package com.valnera.superiortrees.mixin.tans;

import com.valnera.superiortrees.cache.WorldGenCacheHub;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tannyjung.tanshugetrees_core.FileManager;

@Mixin(value = FileManager.class, remap = false)
public final class FileManagerWriteTxtInvalidateMixin {

    @Inject(method = "writeTXT(Ljava/lang/String;Ljava/lang/String;Z)V", at = @At("HEAD"))
    private static void superiorTrees$writeTXT(String path, String lines, boolean append, CallbackInfo ci) {
        WorldGenCacheHub.invalidatePath(path);
    }

    @Inject(method = "delete(Ljava/lang/String;)V", at = @At("HEAD"))
    private static void superiorTrees$delete(String path, CallbackInfo ci) {
        WorldGenCacheHub.invalidatePath(path);
    }

    @Inject(method = "rename(Ljava/lang/String;Ljava/lang/String;)V", at = @At("HEAD"))
    private static void superiorTrees$rename(String path1, String path2, CallbackInfo ci) {
        WorldGenCacheHub.invalidatePath(path1);
        WorldGenCacheHub.invalidatePath(path2);
    }

    @Inject(method = "copy(Ljava/lang/String;Ljava/lang/String;Z)V", at = @At("HEAD"))
    private static void superiorTrees$copy(String pathFrom, String pathTo, boolean stringify, CallbackInfo ci) {
        WorldGenCacheHub.invalidatePath(pathTo);
    }
}
