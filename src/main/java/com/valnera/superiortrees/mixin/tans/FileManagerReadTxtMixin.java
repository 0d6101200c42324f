/*
 * Answers FileManager.readTXT from ReadTxtCache when it returns a non-null array and skips the
 * original read. The array is cloned, so a caller that reassigns elements cannot alter the cached
 * copy; a null result lets readTXT run normally.
 */
package com.valnera.superiortrees.mixin.tans;

import com.valnera.superiortrees.cache.ReadTxtCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import tannyjung.tanshugetrees_core.FileManager;

@Mixin(value = FileManager.class, remap = false)
public final class FileManagerReadTxtMixin {

    @Inject(method = "readTXT(Ljava/lang/String;)[Ljava/lang/String;", at = @At("HEAD"), cancellable = true)
    private static void superiorTrees$readTXT(String path, CallbackInfoReturnable<String[]> cir) {
        String[] value = ReadTxtCache.getOrLoad(path);
        if (value != null) {
            cir.setReturnValue(value.clone());
            cir.cancel();
        }
    }
}
