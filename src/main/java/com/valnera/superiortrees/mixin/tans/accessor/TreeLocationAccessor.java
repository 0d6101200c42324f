/*
 * Exposes five static caches of TreeLocation as Mixin-generated static getters that return the
 * live map objects held by those fields. Because remap is off, each accessor string must match
 * TreeLocation's field name exactly, or the mixin fails to apply.
 */
package com.valnera.superiortrees.mixin.tans.accessor;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

import tannyjung.tanshugetrees_handcode.systems.world_gen.TreeLocation;

/** Exposes the static caches of {@link TreeLocation}. */
@Mixin(value = TreeLocation.class, remap = false)
public interface TreeLocationAccessor {

	@Accessor("cache_write_tree_location")
	static Map<String, List<String>> superiorTrees$getCacheWriteTreeLocation() {
		// Placeholder body that Mixin swaps for the field read, as with every getter here; it only
		// runs if the mixin was not applied.
		throw new AssertionError();
	}

	@Accessor("cache_write_place")
	static Map<String, List<String>> superiorTrees$getCacheWritePlace() {
		throw new AssertionError();
	}

	@Accessor("cache_dead_tree_auto_level")
	static Map<String, List<String>> superiorTrees$getCacheDeadTreeAutoLevel() {
		throw new AssertionError();
	}

	@Accessor("cache_other_region")
	static Map<String, ByteBuffer> superiorTrees$getCacheOtherRegion() {
		throw new AssertionError();
	}

	@Accessor("cache_biome_test")
	static Map<String, Boolean> superiorTrees$getCacheBiomeTest() {
		throw new AssertionError();
	}

}
