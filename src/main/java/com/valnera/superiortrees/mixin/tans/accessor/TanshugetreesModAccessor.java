/*
 * Lets other code read TanshugetreesMod's static work queue through a Mixin-generated accessor;
 * remap is off, so the field name must match exactly.
 */
package com.valnera.superiortrees.mixin.tans.accessor;

import java.util.Collection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

import tannyjung.tanshugetrees.TanshugetreesMod;

/** Exposes the work queue of {@link TanshugetreesMod}. */
@Mixin(value = TanshugetreesMod.class, remap = false)
public interface TanshugetreesModAccessor {

	@Accessor("workQueue")
	static Collection<?> superiorTrees$getWorkQueue() {
		// Placeholder body that Mixin replaces with the field read.
		throw new AssertionError();
	}

}
