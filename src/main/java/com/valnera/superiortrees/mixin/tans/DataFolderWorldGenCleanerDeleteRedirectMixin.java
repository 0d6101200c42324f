/*
 * Replaces each File.delete() call inside DataFolderWorldGenCleaner.start so every path it deletes
 * is also invalidated in WorldGenCacheHub, whether or not the delete succeeded. The original
 * boolean result is returned to start unchanged.
 */
package com.valnera.superiortrees.mixin.tans;

import com.valnera.superiortrees.cache.WorldGenCacheHub;

import java.io.File;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import tannyjung.tanshugetrees_handcode.systems.world_gen.DataFolderWorldGenCleaner;

@Mixin(value = DataFolderWorldGenCleaner.class, remap = false)
public final class DataFolderWorldGenCleanerDeleteRedirectMixin {
    @Redirect(
        method = "start(Ljava/lang/String;Lnet/minecraft/world/level/ChunkPos;)V",
        at = @At(value = "INVOKE", target = "Ljava/io/File;delete()Z")
    )
    private static boolean superiorTrees$delete(File file) {
        boolean result = file.delete();
        WorldGenCacheHub.invalidatePath(file.getPath());
        return result;
    }
}
