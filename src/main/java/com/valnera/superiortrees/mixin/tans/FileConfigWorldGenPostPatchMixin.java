/*
 * Re-runs TansWorldGenConfigPatcher.patchConfigWorldGenIfNeeded at the end of each
 * FileConfigWorldGen.start(), so a rebuilt world-gen config gets patched again; the
 * repatchConfigWorldGenAfterTanRebuild setting turns this off.
 */
package com.valnera.superiortrees.mixin.tans;

import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.worldgen.TansWorldGenConfigPatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tannyjung.tanshugetrees_handcode.data.FileConfigWorldGen;

@Mixin(value = FileConfigWorldGen.class, remap = false)
public final class FileConfigWorldGenPostPatchMixin {
    /**
     * TAIL injection means the patch runs after start() has finished its own work, never before
     * it.
     */
    @Inject(method = "start()V", at = @At("TAIL"))
    private static void superiorTrees$postRebuildPatch(CallbackInfo ci) {
        if (!SuperiorTreesConfig.repatchConfigWorldGenAfterTanRebuild.get()) {
            return;
        }

        TansWorldGenConfigPatcher.patchConfigWorldGenIfNeeded();
    }
}
