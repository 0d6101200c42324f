/*
 * Lets other code read Handcode's static delayed-work collection through a Mixin-generated static
 * accessor.
 */
package com.valnera.superiortrees.mixin.tans.accessor;

import java.util.Collection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

import tannyjung.tanshugetrees_handcode.Handcode;

/** Exposes the delayed work collection of {@link Handcode}. */
@Mixin(value = Handcode.class, remap = false)
public interface HandcodeAccessor {

	@Accessor("delayed_works")
	static Collection<?> superiorTrees$getDelayedWorks() {
		// Placeholder body that Mixin replaces with the field read, so reaching it means the mixin
		// was not applied.
		throw new AssertionError();
	}

}
