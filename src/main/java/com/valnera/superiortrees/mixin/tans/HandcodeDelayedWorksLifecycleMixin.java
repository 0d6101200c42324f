/*
 * Replaces Handcode.createDelayedWorks when fixHandcodeDelayedWorksLifecycle is on. Non-null work
 * is wrapped by TansLifecycleGuards.guardForCurrentSession. Work that is not threaded is added to
 * the shadowed delayed_works collection with its delay. Threaded work is scheduled on the shadowed
 * thread_delay executor, and its future goes to trackDelayedFuture. Each path cancels the original
 * body afterwards.
 */
package com.valnera.superiortrees.mixin.tans;

import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.lifecycle.TansLifecycleGuards;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import tannyjung.tanshugetrees_handcode.Handcode;

/**
 * Hardens Handcode delayed_works lifecycle:
 *
 * <ul>
 *   <li>guards delayed_works Runnables to the current session</li>
 *   <li>tracks async delayed_works futures</li>
 * </ul>
 */
@Mixin(value = Handcode.class, remap = false)
public final class HandcodeDelayedWorksLifecycleMixin {

    @Shadow private static Collection<AbstractMap.SimpleEntry<Runnable, Integer>> delayed_works;
    @Shadow private static ScheduledExecutorService thread_delay;

    /**
     * Preserves Tann semantics but guards runnables and tracks futures for lifecycle-safe shutdown/pruning.
     */
    @Inject(method = "createDelayedWorks(ZILjava/lang/Runnable;)V", at = @At("HEAD"), cancellable = true)
    private static void superiorTrees$createDelayedWorks(boolean in_thread, int delay, Runnable work, CallbackInfo ci) {
        if (!SuperiorTreesConfig.fixHandcodeDelayedWorksLifecycle.get()) return;
        // ScheduledExecutorService.schedule throws NullPointerException for a null command, so the
        // caller still gets that failure instead of a guarded no-op.
        if (in_thread && work == null) {
            // Null async work is passed to the executor unguarded.
            thread_delay.schedule((Runnable) null, delay * 50L, TimeUnit.MILLISECONDS);
            ci.cancel();
            return;
        }

        Runnable guarded = TansLifecycleGuards.guardForCurrentSession(work, "Handcode.createDelayedWorks");
        if (!in_thread) {
            delayed_works.add(new AbstractMap.SimpleEntry<>(guarded, delay));
            ci.cancel();
            return;
        }

        // The delay is scaled by 50 in long arithmetic, e.g. 20 gives 1000 ms; a zero or negative
        // delay runs as soon as possible.
        ScheduledFuture<?> future = thread_delay.schedule(guarded, delay * 50L, TimeUnit.MILLISECONDS);
        TansLifecycleGuards.trackDelayedFuture(future);
        ci.cancel();
    }
}
