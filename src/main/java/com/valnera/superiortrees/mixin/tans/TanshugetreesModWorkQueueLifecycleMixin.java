/*
 * Replaces TanshugetreesMod.queueServerWork when fixTansWorkQueueLifecycle is on. The action is
 * wrapped by guardForCurrentSession and added with its tick count to the shadowed workQueue.
 */
package com.valnera.superiortrees.mixin.tans;

import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.lifecycle.TansLifecycleGuards;

import java.util.AbstractMap;
import java.util.Collection;

import net.minecraftforge.fml.util.thread.SidedThreadGroups;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tannyjung.tanshugetrees.TanshugetreesMod;

@Mixin(value = TanshugetreesMod.class, remap = false)
public final class TanshugetreesModWorkQueueLifecycleMixin {

    @Shadow @Final private static Collection<AbstractMap.SimpleEntry<Runnable, Integer>> workQueue;

    /**
     * Preserves Tann semantics but guards queued tasks to the current session.
     */
    @Inject(method = "queueServerWork(ILjava/lang/Runnable;)V", at = @At("HEAD"), cancellable = true)
    private static void superiorTrees$queueServerWork(int tick, Runnable action, CallbackInfo ci) {
        if (!SuperiorTreesConfig.fixTansWorkQueueLifecycle.get()) return;
        // The thread group is compared by identity. Calls from any other group enqueue nothing,
        // yet the cancel below still stops the original body.
        if (Thread.currentThread().getThreadGroup() == SidedThreadGroups.SERVER) {
            Runnable guarded = TansLifecycleGuards.guardForCurrentSession(action, "TanshugetreesMod.queueServerWork");
            workQueue.add(new AbstractMap.SimpleEntry<>(guarded, tick));
        }
        // The cancel is outside the branch, so with the fix on the original queueServerWork never
        // runs.
        ci.cancel();
    }
}
