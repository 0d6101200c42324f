/*
 * Declares the tuning options for caching, prefetching, feature switches, lifecycle guards and
 * heap-pressure limits around a tree worldgen mod, and builds them all into one ForgeConfigSpec.
 * The static initializer walks a single ForgeConfigSpec.Builder through seven pushed sections in a
 * fixed order: read_bin_cache, prefetch, tans_aggressive_performance, phase3, phase4,
 * lifecycle_fixes and heap_pressure. In each section it attaches a description, a default and, for
 * numbers, an allowed range to every key. It then builds SPEC from everything defined. Each public
 * static field is the handle other code calls get() on, and the class adds accessors only for the
 * two phase master toggles.
 */
package com.valnera.superiortrees.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Every field is static final and is assigned exactly once inside the static block below. Java
 * requires definite assignment there, so a new field will not compile unless its define call is
 * added to the block as well.
 */
public final class SuperiorTreesConfig {
    /**
     * Assigned last, from the same builder that produced every handle below. A value only belongs
     * to this spec if it was defined before build() ran.
     */
    public static final ForgeConfigSpec SPEC;
    /**
     * Each read_bin_cache handle resolves to a key nested under that table. For example,
     * readBinCacheMaxEntries is read from read_bin_cache.readBinCacheMaxEntries and defaults to
     * 4096.
     */
    public static final ForgeConfigSpec.BooleanValue readBinCacheEnabled;
    public static final ForgeConfigSpec.LongValue readBinCacheMaxEntries;
    public static final ForgeConfigSpec.LongValue readBinCacheTtlSeconds;
    public static final ForgeConfigSpec.BooleanValue readBinCachePersistent;
    public static final ForgeConfigSpec.LongValue readBinCacheMaxFileBytes;
    public static final ForgeConfigSpec.BooleanValue cacheWorldGenPlace;
    public static final ForgeConfigSpec.BooleanValue cacheWorldGenDetailedDetection;
    /**
     * The prefetch handles mix types: the band and the radius are IntValue, while the cooldown is
     * a LongValue. Callers must unbox the matching type.
     */
    public static final ForgeConfigSpec.BooleanValue prefetchEnabled;
    public static final ForgeConfigSpec.IntValue prefetchEdgeBandChunks;
    public static final ForgeConfigSpec.LongValue prefetchCooldownSeconds;
    public static final ForgeConfigSpec.IntValue prefetchNeighborRadiusRegions;
    /**
     * All eleven handles from here through verifyClutterPatchAfterWrite default to true. Switching
     * the section back to stock behaviour therefore means flipping each key on its own.
     */
    public static final ForgeConfigSpec.BooleanValue tansAggressivePerformanceMode;
    public static final ForgeConfigSpec.BooleanValue disableLivingTreeMechanics;
    public static final ForgeConfigSpec.BooleanValue disableTreeLocationMarkers;
    public static final ForgeConfigSpec.BooleanValue disableLeafLitterEverywhere;
    public static final ForgeConfigSpec.BooleanValue disableLeafDropAnimations;
    public static final ForgeConfigSpec.BooleanValue disableWorldGenRoots;
    public static final ForgeConfigSpec.BooleanValue disableAbscissionWorldGen;
    public static final ForgeConfigSpec.BooleanValue disableWorldGenClutterEntries;
    public static final ForgeConfigSpec.BooleanValue repatchConfigWorldGenAfterTanRebuild;
    public static final ForgeConfigSpec.IntValue clutterPatchedGroupSizeMin;
    public static final ForgeConfigSpec.IntValue clutterPatchedGroupSizeMax;
    public static final ForgeConfigSpec.BooleanValue verifyClutterPatchAfterWrite;
    /**
     * The wildcard element type is the one defineListAllowEmpty returns. get() yields the list
     * whose entries passed the string check in the static block.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> worldGenClutterIdBlacklist;
    /**
     * The two master toggles sit beside their feature flags as separate keys. Turning off
     * phase3Enabled does not change the stored value of any flag such as readTxtCacheEnabled.
     */
    public static final ForgeConfigSpec.BooleanValue phase3Enabled;
    public static final ForgeConfigSpec.BooleanValue phase3DebugTimings;
    public static final ForgeConfigSpec.LongValue phase3TimingLogSeconds;
    public static final ForgeConfigSpec.BooleanValue treeLocationMarkerMemoizationEnabled;
    public static final ForgeConfigSpec.LongValue treeLocationMarkerCacheMaxEntries;
    public static final ForgeConfigSpec.BooleanValue treePlacerStartFastPathEnabled;
    public static final ForgeConfigSpec.BooleanValue treePlacerDetailedDetectionFastFoundEnabled;
    public static final ForgeConfigSpec.LongValue decodedRegionCacheTtlSeconds;
    public static final ForgeConfigSpec.LongValue decodedRegionCacheMaxRegions;
    public static final ForgeConfigSpec.LongValue decodedRegionCacheMaxBytes;
    public static final ForgeConfigSpec.IntValue decodedRegionCacheDecodeExceptionDisableThreshold;
    public static final ForgeConfigSpec.BooleanValue treePlacerPerRegionLockEnabled;
    public static final ForgeConfigSpec.BooleanValue structureDetectionCacheEnabled;
    public static final ForgeConfigSpec.LongValue structurePresenceCacheTtlSeconds;
    public static final ForgeConfigSpec.LongValue structurePresenceCacheMaxEntries;
    public static final ForgeConfigSpec.BooleanValue parsedSettingsCacheEnabled;
    public static final ForgeConfigSpec.BooleanValue treeLocationDistanceFastPathEnabled;
    public static final ForgeConfigSpec.LongValue treeLocationRegionCacheTtlSeconds;
    public static final ForgeConfigSpec.LongValue treeLocationRegionCacheMaxRegions;
    public static final ForgeConfigSpec.LongValue treeLocationRegionCacheMaxBytes;
    public static final ForgeConfigSpec.BooleanValue readTxtCacheEnabled;
    public static final ForgeConfigSpec.LongValue readTxtCacheTtlSeconds;
    public static final ForgeConfigSpec.LongValue readTxtCacheMaxEntries;
    public static final ForgeConfigSpec.LongValue readTxtCacheMaxFileBytes;
    public static final ForgeConfigSpec.BooleanValue readTxtCachePersistent;
    /**
     * A list of path substrings, validated the same way as worldGenClutterIdBlacklist: non-blank
     * strings only, and an empty list is allowed.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> readTxtCacheAllowlistContains;
    /**
     * All phase4 flags default to true except the two async warmups, which default to false.
     */
    public static final ForgeConfigSpec.BooleanValue phase4Enabled;
    public static final ForgeConfigSpec.BooleanValue phase4DebugTimings;
    public static final ForgeConfigSpec.LongValue phase4TimingLogSeconds;
    public static final ForgeConfigSpec.BooleanValue writeBehindDetailedDetectionEnabled;
    public static final ForgeConfigSpec.BooleanValue fastWriteBinEnabled;
    public static final ForgeConfigSpec.BooleanValue placeParsedSettingsCacheEnabled;
    public static final ForgeConfigSpec.BooleanValue placeSkipTreeSettingsScanEnabled;
    public static final ForgeConfigSpec.BooleanValue structureDetectionMicroOptEnabled;
    public static final ForgeConfigSpec.BooleanValue lazyDictionaryDecodeEnabled;
    public static final ForgeConfigSpec.BooleanValue asyncDecodeWarmupEnabled;
    public static final ForgeConfigSpec.BooleanValue asyncSettingsParseWarmupEnabled;
    public static final ForgeConfigSpec.BooleanValue asyncWriteFlushEnabled;
    public static final ForgeConfigSpec.LongValue writeBehindFlushIntervalSeconds;
    public static final ForgeConfigSpec.LongValue writeBehindMaxBufferedBytes;
    public static final ForgeConfigSpec.LongValue writeBehindMaxBufferedRegions;
    public static final ForgeConfigSpec.LongValue placeSettingsCacheTtlSeconds;
    public static final ForgeConfigSpec.LongValue placeSettingsCacheMaxEntries;
    /**
     * Every lifecycle handle defaults to true except lifecycleFixDebug, which defaults to false.
     */
    public static final ForgeConfigSpec.BooleanValue fixHandcodeDelayedWorksLifecycle;
    public static final ForgeConfigSpec.BooleanValue fixTansWorkQueueLifecycle;
    public static final ForgeConfigSpec.BooleanValue fixTreePlacerFunctionsLifecycle;
    public static final ForgeConfigSpec.BooleanValue fixTreePlacerFastPathExceptionDrain;
    public static final ForgeConfigSpec.BooleanValue fixTanCacheLifecycle;
    public static final ForgeConfigSpec.BooleanValue fixTanMainExecutorLifecycle;
    public static final ForgeConfigSpec.BooleanValue fixTreeLocationBatchStateLifecycle;
    public static final ForgeConfigSpec.BooleanValue fixTreeLocationRunExceptionSafe;
    public static final ForgeConfigSpec.BooleanValue fixShapeFileConverterLifecycle;
    public static final ForgeConfigSpec.BooleanValue lifecycleFixDebug;
    /**
     * The byte thresholds here come in soft/hard pairs per folder. Each one is range-checked on
     * its own, with no check that soft stays below hard.
     */
    public static final ForgeConfigSpec.BooleanValue regionPressureGuardsEnabled;
    public static final ForgeConfigSpec.LongValue placeRegionSoftWarnBytes;
    public static final ForgeConfigSpec.LongValue placeRegionHardQuarantineBytes;
    public static final ForgeConfigSpec.LongValue detailedDetectionRegionSoftWarnBytes;
    public static final ForgeConfigSpec.LongValue detailedDetectionRegionHardQuarantineBytes;
    public static final ForgeConfigSpec.LongValue treeLocationsRegionSoftWarnBytes;
    public static final ForgeConfigSpec.LongValue treeLocationsRegionHardQuarantineBytes;
    public static final ForgeConfigSpec.BooleanValue heapPressureDebugLogging;
    public static final ForgeConfigSpec.LongValue heapPressureLogSeconds;
    public static final ForgeConfigSpec.BooleanValue heapPressureStartupAuditEnabled;
    public static final ForgeConfigSpec.IntValue heapPressureStartupAuditTopN;

    /**
     * Private so the holder of static handles cannot be instantiated. Together with the final
     * class, it leaves static access as the only way in.
     */
    private SuperiorTreesConfig() {
    }

    /**
     * Goes through the spec handle on every call instead of caching a boolean in this class. It
     * reports only the master key and does not combine it with any per-feature flag.
     */
    public static boolean isPhase3Active() {
        return phase3Enabled.get();
    }

    /**
     * Works the same way as isPhase3Active for the phase4 master key, and likewise ignores the
     * individual phase4 feature flags.
     */
    public static boolean isPhase4Active() {
        return phase4Enabled.get();
    }

    static {
        // One builder is shared by all seven sections. Each push must be matched by a pop before
        // the next push, because an unmatched push would nest every later section's keys one level
        // deeper.
        final ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        // Keys defined until the matching pop are stored under the read_bin_cache table in the
        // config file.
        builder.push("read_bin_cache");
        // comment() applies its text only to the next define call. The comment must therefore sit
        // directly in front of its own define, or the description ends up on the wrong key.
        readBinCacheEnabled = builder
                .comment("Enable Quantified-backed caching for Tan's Huge Trees FileManager.readBIN calls.")
                .define("readBinCacheEnabled", true);
        // defineInRange pairs a default with inclusive bounds. Here a minimum of 1 keeps the entry
        // cap positive, so 0 is not a legal cap for this key.
        readBinCacheMaxEntries = builder
                .comment("Maximum entries in the readBIN cache (count-based).")
                .defineInRange("readBinCacheMaxEntries", 4096L, 1L, Long.MAX_VALUE);
        readBinCacheTtlSeconds = builder
                .comment("Time-to-live for cached readBIN entries, in seconds.")
                .defineInRange("readBinCacheTtlSeconds", 300L, 1L, Long.MAX_VALUE);
        readBinCachePersistent = builder
                .comment("Persist cache to disk via Quantified persistent caches. Not recommended for frequent churn.")
                .define("readBinCachePersistent", false);
        // Unlike the entry cap, this size limit accepts 0. The default of 2,000,000 bytes is ten
        // times the 200,000-byte default used for readTxtCacheMaxFileBytes.
        readBinCacheMaxFileBytes = builder
                .comment("Skip caching for files larger than this many bytes.")
                .defineInRange("readBinCacheMaxFileBytes", 2_000_000L, 0L, Long.MAX_VALUE);
        cacheWorldGenPlace = builder
                .comment("Cache reads under world_gen/place.")
                .define("cacheWorldGenPlace", true);
        cacheWorldGenDetailedDetection = builder
                .comment("Cache reads under world_gen/detailed_detection.")
                .define("cacheWorldGenDetailedDetection", true);
        builder.pop();

        // Starts a new top-level table, because the pop just before closed read_bin_cache.
        builder.push("prefetch");
        prefetchEnabled = builder
                .comment("Enable best-effort asynchronous prefetch of neighbor region files.")
                .define("prefetchEnabled", true);
        // Limited to 0 through 16, which is half of the 32-chunk region width named in the
        // description. 0 is the narrowest legal band.
        prefetchEdgeBandChunks = builder
                .comment("Only prefetch when the current chunk is within this many chunks of a 32x32 region border.")
                .defineInRange("prefetchEdgeBandChunks", 4, 0, 16);
        // A minimum of 0 is legal here, which allows a zero-second spacing between schedules for
        // the same file key.
        prefetchCooldownSeconds = builder
                .comment("Minimum seconds between prefetch schedules for the same file key.")
                .defineInRange("prefetchCooldownSeconds", 30L, 0L, Long.MAX_VALUE);
        // Limited to 0 through 4 regions; the description calls 1 the directly adjacent regions.
        prefetchNeighborRadiusRegions = builder
                .comment("Neighbor radius in regions to prefetch when near a border (1 = adjacent regions).")
                .defineInRange("prefetchNeighborRadiusRegions", 1, 0, 4);
        builder.pop();

        // Every flag in this table is a plain boolean with no range. The spec does not tie the
        // sub-flags to tansAggressivePerformanceMode.
        builder.push("tans_aggressive_performance");
        tansAggressivePerformanceMode = builder
                .comment("Force-disable Tan's Huge Trees high-lag low-value features and skip their command-loop overhead.")
                .define("tansAggressivePerformanceMode", true);
        disableLivingTreeMechanics = builder
                .comment("Disable Tan living tree mechanics (leaf drop/regrowth/decay/litter) and skip its loop overhead.")
                .define("disableLivingTreeMechanics", true);
        disableTreeLocationMarkers = builder
                .comment("Disable Tan tree location marker entities and skip their loop overhead.")
                .define("disableTreeLocationMarkers", true);
        disableLeafLitterEverywhere = builder
                .comment("Disable Tan leaf litter (worldgen + living mechanics) and associated remover overhead.")
                .define("disableLeafLitterEverywhere", true);
        disableLeafDropAnimations = builder
                .comment("Disable Tan leaf drop animations (entity-based) and associated overhead.")
                .define("disableLeafDropAnimations", true);
        disableWorldGenRoots = builder
                .comment("Disable Tan worldgen roots when possible.")
                .define("disableWorldGenRoots", true);
        disableAbscissionWorldGen = builder
                .comment("Disable Tan abscission worldgen behavior (snowy biome leaf dump).")
                .define("disableAbscissionWorldGen", true);
        // Pairs with repatchConfigWorldGenAfterTanRebuild, verifyClutterPatchAfterWrite, the two
        // group-size keys and the ID blacklist below, which all describe the same
        // config_worldgen.txt patch.
        disableWorldGenClutterEntries = builder
                .comment("Disable high-volume clutter entries from Tan config_worldgen.txt (idempotent patch).")
                .define("disableWorldGenClutterEntries", true);
        repatchConfigWorldGenAfterTanRebuild = builder
                .comment("Re-apply clutter patching after Tan rebuilds config_worldgen.txt during restart/startup.")
                .define("repatchConfigWorldGenAfterTanRebuild", true);
        // Both group-size bounds default to 1 and are checked separately against 0 through
        // Integer.MAX_VALUE. The spec does not compare the minimum with the maximum.
        clutterPatchedGroupSizeMin = builder
                .comment("Forced minimum group_size for blacklisted clutter sections.")
                .defineInRange("clutterPatchedGroupSizeMin", 1, 0, Integer.MAX_VALUE);
        clutterPatchedGroupSizeMax = builder
                .comment("Forced maximum group_size for blacklisted clutter sections.")
                .defineInRange("clutterPatchedGroupSizeMax", 1, 0, Integer.MAX_VALUE);
        verifyClutterPatchAfterWrite = builder
                .comment("Re-read config_worldgen.txt after patching and warn if any blacklisted section stayed enabled.")
                .define("verifyClutterPatchAfterWrite", true);
        // The element validator uses a pattern-matching instanceof, so s is bound only when the
        // entry is a String. Numbers, nulls, empty strings and whitespace-only strings like "  "
        // all fail validation. defineListAllowEmpty also accepts an empty list. The default holds
        // eight headers. Under the prefix rule in the description, "#vanilla > giant_grass"
        // matches either as written or as "giant_grass", the text after the first " > ".
        worldGenClutterIdBlacklist = builder
                .comment(
                        "Section IDs to treat as clutter and force-disable in config_worldgen.txt. Matches either the full header",
                        "or the header with the pack prefix removed (everything up to the first ' > ')."
                )
                .defineListAllowEmpty(
                        "worldGenClutterIdBlacklist",
                        List.of(
                                "#global > bush_waterside",
                                "#global > shrub_waterside",
                                "#global > bush_waterside_arid",
                                "#global > shrub_waterside_arid",
                                "#vanilla > giant_grass",
                                "#vanilla > giant_grass_tall",
                                "biomesoplenty > bush_dense",
                                "biomesoplenty > shrub_dense"
                        ),
                        value -> value instanceof String s && !s.isBlank()
                );
        // Closes tans_aggressive_performance, so the phase3 keys that follow start from the top
        // level.
        builder.pop();

        // This table mixes feature flags with the TTLs, entry caps and byte budgets of the caches
        // those flags control.
        builder.push("phase3");
        phase3Enabled = builder
                .comment("Master toggle for Phase 3 worldgen optimizations (Big Wins 1-6).")
                .define("phase3Enabled", true);
        phase3DebugTimings = builder
                .comment("Enable aggregated timing logs for Tan worldgen methods (no per-chunk spam). Requires phase3Enabled.")
                .define("phase3DebugTimings", false);
        // The minimum is 5 seconds rather than 1, so the shortest legal interval between timing
        // summaries is 5 seconds. The default is 30 seconds.
        phase3TimingLogSeconds = builder
                .comment("Seconds between timing summary logs when phase3DebugTimings is enabled.")
                .defineInRange("phase3TimingLogSeconds", 30L, 5L, Long.MAX_VALUE);
        treeLocationMarkerMemoizationEnabled = builder
                .comment("Big Win 1: memoize Tan #regions marker existence checks (reduces time under Handcode.global_locking).")
                .define("treeLocationMarkerMemoizationEnabled", true);
        // Defaults to 200,000 markers, by far the largest entry cap in the file. The next largest
        // default count cap is structurePresenceCacheMaxEntries at 16,384.
        treeLocationMarkerCacheMaxEntries = builder
                .comment("Maximum cached #regions markers to keep in memory (bounded; clears on overflow).")
                .defineInRange("treeLocationMarkerCacheMaxEntries", 200_000L, 1L, Long.MAX_VALUE);
        treePlacerStartFastPathEnabled = builder
                .comment("Big Win 2.3: decode+index world_gen/place bins per region and iterate relevant records without scanning ByteBuffers each chunk.")
                .define("treePlacerStartFastPathEnabled", true);
        treePlacerDetailedDetectionFastFoundEnabled = builder
                .comment("Big Win 2.4: use decoded detailed_detection index to fast-path already-tested entries.")
                .define("treePlacerDetailedDetectionFastFoundEnabled", true);
        // The 300-second default matches the structure-presence, tree_locations and readTXT TTLs.
        // All of them require at least 1 second.
        decodedRegionCacheTtlSeconds = builder
                .comment("TTL for decoded region caches (place + detailed_detection), in seconds.")
                .defineInRange("decodedRegionCacheTtlSeconds", 300L, 1L, Long.MAX_VALUE);
        decodedRegionCacheMaxRegions = builder
                .comment("Maximum number of decoded regions to keep in memory (place + detailed_detection each apply their own cap).")
                .defineInRange("decodedRegionCacheMaxRegions", 512L, 1L, Long.MAX_VALUE);
        // 100,663,296 bytes equals 96 × 1,048,576, so the default is 96 MiB. That is three times
        // the 33,554,432-byte (32 MiB) default of treeLocationRegionCacheMaxBytes.
        decodedRegionCacheMaxBytes = builder
                .comment("Approximate byte budget for decoded place + detailed_detection region caches (0 = unbounded).")
                .defineInRange("decodedRegionCacheMaxBytes", 100_663_296L, 0L, Long.MAX_VALUE);
        // An IntValue with a minimum of 1, so the latch threshold can never be configured as 0.
        decodedRegionCacheDecodeExceptionDisableThreshold = builder
                .comment("If decoder exceptions reach this threshold, disable Phase 3 fast paths for the session (safety latch).")
                .defineInRange("decodedRegionCacheDecodeExceptionDisableThreshold", 3, 1, Integer.MAX_VALUE);
        treePlacerPerRegionLockEnabled = builder
                .comment("Big Win 3: replace Tan's global TreePlacer.lock with per-region locks for detailed_detection I/O.")
                .define("treePlacerPerRegionLockEnabled", true);
        structureDetectionCacheEnabled = builder
                .comment("Big Win 3: cache negative structure scan results to bypass repeated neighbor-chunk scans.")
                .define("structureDetectionCacheEnabled", true);
        structurePresenceCacheTtlSeconds = builder
                .comment("TTL for structure scan cache entries (seconds).")
                .defineInRange("structurePresenceCacheTtlSeconds", 300L, 1L, Long.MAX_VALUE);
        structurePresenceCacheMaxEntries = builder
                .comment("Max entries for structure scan cache (bounded; clears on overflow).")
                .defineInRange("structurePresenceCacheMaxEntries", 16_384L, 1L, Long.MAX_VALUE);
        parsedSettingsCacheEnabled = builder
                .comment("Big Win 4: cache parsed worldgen/tree settings and feed minimal arrays to Tan to reduce per-call scanning.")
                .define("parsedSettingsCacheEnabled", true);
        // Its cache bounds follow as three separate keys: TTL, region count and byte budget. They
        // mirror the decodedRegionCache keys above.
        treeLocationDistanceFastPathEnabled = builder
                .comment("Big Win 4.5: replace TreeLocation.testDistance region file scans with immutable decoded tree_locations indexes.")
                .define("treeLocationDistanceFastPathEnabled", true);
        treeLocationRegionCacheTtlSeconds = builder
                .comment("TTL for decoded tree_locations region cache entries, in seconds.")
                .defineInRange("treeLocationRegionCacheTtlSeconds", 300L, 1L, Long.MAX_VALUE);
        treeLocationRegionCacheMaxRegions = builder
                .comment("Maximum decoded tree_locations regions to keep in memory.")
                .defineInRange("treeLocationRegionCacheMaxRegions", 512L, 1L, Long.MAX_VALUE);
        treeLocationRegionCacheMaxBytes = builder
                .comment("Approximate byte budget for decoded tree_locations cache entries (0 = unbounded).")
                .defineInRange("treeLocationRegionCacheMaxBytes", 33_554_432L, 0L, Long.MAX_VALUE);
        // Although this key lives in the phase3 table, it is its own boolean. The spec keeps both
        // this key and phase3Enabled as written, whatever the other is set to.
        readTxtCacheEnabled = builder
                .comment("Big Win 5: enable Quantified-backed caching for Tan's FileManager.readTXT. Requires phase3Enabled.")
                .define("readTxtCacheEnabled", true);
        readTxtCacheTtlSeconds = builder
                .comment("TTL for cached readTXT entries (seconds).")
                .defineInRange("readTxtCacheTtlSeconds", 300L, 1L, Long.MAX_VALUE);
        readTxtCacheMaxEntries = builder
                .comment("Maximum entries in the readTXT cache (count-based).")
                .defineInRange("readTxtCacheMaxEntries", 4096L, 1L, Long.MAX_VALUE);
        // The default of 200,000 bytes is one tenth of the readBIN file-size default. 0 is within
        // range.
        readTxtCacheMaxFileBytes = builder
                .comment("Skip caching for TXT files larger than this many bytes.")
                .defineInRange("readTxtCacheMaxFileBytes", 200_000L, 0L, Long.MAX_VALUE);
        readTxtCachePersistent = builder
                .comment("Persist readTXT cache to disk via Quantified persistent caches. Not recommended for frequent churn.")
                .define("readTxtCachePersistent", false);
        // The defaults overlap on purpose. A normalized path such as
        // ".../config/tanshugetrees/a.txt" contains "/config/tanshugetrees/",
        // "/config/tanshugetrees" and "/tanshugetrees/", so it matches several entries. Entries
        // must pass the same non-blank string check as the clutter blacklist.
        readTxtCacheAllowlistContains = builder
                .comment(
                        "Only cache readTXT paths whose normalized path contains one of these substrings.",
                        "Keep this tight (Tan config/settings folders only)."
                )
                .defineListAllowEmpty(
                        "readTxtCacheAllowlistContains",
                        List.of(
                                "/config/tanshugetrees/",
                                "/config/tanshugetrees",
                                "/tanshugetrees/",
                                "/#dev/temporary/"
                        ),
                        value -> value instanceof String s && !s.isBlank()
                );
        // Closes phase3. Leaving this pop out would nest every phase4 key inside the phase3 table.
        builder.pop();

        // Holds the write-behind, encoding, settings-cache and warmup options, which are grouped
        // under one master key.
        builder.push("phase4");
        phase4Enabled = builder
                .comment("Master toggle for Phase 4 write-side + placement optimizations.")
                .define("phase4Enabled", true);
        phase4DebugTimings = builder
                .comment("Enable aggregated timing logs for Phase 4 buckets (no per-chunk spam). Requires phase4Enabled.")
                .define("phase4DebugTimings", false);
        // Follows the same 5-second minimum and 30-second default as phase3TimingLogSeconds.
        phase4TimingLogSeconds = builder
                .comment("Seconds between Phase 4 timing summary logs when phase4DebugTimings is enabled.")
                .defineInRange("phase4TimingLogSeconds", 30L, 5L, Long.MAX_VALUE);
        writeBehindDetailedDetectionEnabled = builder
                .comment("Phase 4 Big Win 1: coalesce/buffer detailed_detection BIN appends (write-behind) and flush later.")
                .define("writeBehindDetailedDetectionEnabled", true);
        fastWriteBinEnabled = builder
                .comment("Phase 4 Big Win 2: faster BIN encoding (no substring allocations) for eligible write paths.")
                .define("fastWriteBinEnabled", true);
        placeParsedSettingsCacheEnabled = builder
                .comment("Phase 4 Big Win 3: cache parsed TreePlacer.place settings and reuse immutable results.")
                .define("placeParsedSettingsCacheEnabled", true);
        placeSkipTreeSettingsScanEnabled = builder
                .comment("Phase 4 Big Win 3: skip Cache.getTreeSettings scan loop in TreePlacer.place when cache is available.")
                .define("placeSkipTreeSettingsScanEnabled", true);
        structureDetectionMicroOptEnabled = builder
                .comment("Phase 4 Big Win 5: micro-optimize structure detection scan (reduce allocations), optionally leverage positive caching.")
                .define("structureDetectionMicroOptEnabled", true);
        lazyDictionaryDecodeEnabled = builder
                .comment("Phase 4 Big Win 6: decode dictionary strings lazily (store raw shorts, decode at use sites).")
                .define("lazyDictionaryDecodeEnabled", true);
        // The dependency on lazyDictionaryDecodeEnabled is only described. The spec validates each
        // boolean alone, so this key can be true while that one is false.
        asyncDecodeWarmupEnabled = builder
                .comment("Phase 4: when prefetching, also schedule safe off-thread decode/index warmups (requires lazyDictionaryDecodeEnabled).")
                .define("asyncDecodeWarmupEnabled", false);
        asyncSettingsParseWarmupEnabled = builder
                .comment("Phase 4: schedule PlaceSettingsIndex parsing off-thread on first-seen pathSettings.")
                .define("asyncSettingsParseWarmupEnabled", false);
        asyncWriteFlushEnabled = builder
                .comment("Phase 4: flush write-behind buffers off-thread (disk only).")
                .define("asyncWriteFlushEnabled", true);
        // A range starting at 0 makes 0 legal, which is the value the description reserves for
        // flushing only on server stop.
        writeBehindFlushIntervalSeconds = builder
                .comment("Flush interval for write-behind buffers, in seconds (0 = only flush on server stop).")
                .defineInRange("writeBehindFlushIntervalSeconds", 5L, 0L, Long.MAX_VALUE);
        // 67,108,864 bytes equals 64 × 1,048,576, so the default is 64 MiB. The minimum is 0.
        writeBehindMaxBufferedBytes = builder
                .comment("Max buffered bytes across all write-behind regions before forcing flush/fallback.")
                .defineInRange("writeBehindMaxBufferedBytes", 67_108_864L, 0L, Long.MAX_VALUE);
        // Also allows 0. The default of 4096 regions equals the readBIN and readTXT entry-cap
        // defaults.
        writeBehindMaxBufferedRegions = builder
                .comment("Max number of regions with pending write-behind data before forcing flush/fallback.")
                .defineInRange("writeBehindMaxBufferedRegions", 4096L, 0L, Long.MAX_VALUE);
        // The 600-second (ten-minute) default is twice the 300 seconds used by the other cache
        // TTLs in this file.
        placeSettingsCacheTtlSeconds = builder
                .comment("TTL for parsed place settings cache entries (seconds).")
                .defineInRange("placeSettingsCacheTtlSeconds", 600L, 1L, Long.MAX_VALUE);
        placeSettingsCacheMaxEntries = builder
                .comment("Maximum entries for PlaceSettingsIndex (bounded; clears on overflow).")
                .defineInRange("placeSettingsCacheMaxEntries", 2048L, 1L, Long.MAX_VALUE);
        builder.pop();

        // Each guard is a separate boolean, so any one of them can be turned off without touching
        // the others.
        builder.push("lifecycle_fixes");
        fixHandcodeDelayedWorksLifecycle = builder
                .comment("Issue 1: guard and lifecycle-manage Handcode delayed work scheduling to prevent stale world/server references.")
                .define("fixHandcodeDelayedWorksLifecycle", true);
        fixTansWorkQueueLifecycle = builder
                .comment("Issue 2: guard and lifecycle-manage TanshugetreesMod workQueue scheduling to prevent stale tasks after world/session changes.")
                .define("fixTansWorkQueueLifecycle", true);
        fixTreePlacerFunctionsLifecycle = builder
                .comment("Issue 3: rewrite TreePlacer.functionRun with guaranteed functions-map cleanup and exception-safe draining.")
                .define("fixTreePlacerFunctionsLifecycle", true);
        fixTreePlacerFastPathExceptionDrain = builder
                .comment("Issue 3 safety: on TreePlacer.start fast-path exceptions, best-effort drain function queue before aborting.")
                .define("fixTreePlacerFastPathExceptionDrain", true);
        fixTanCacheLifecycle = builder
                .comment("Issue 4: clear Tan's global hand-written caches on session boundaries to prevent stale retained data across worlds.")
                .define("fixTanCacheLifecycle", true);
        fixTanMainExecutorLifecycle = builder
                .comment("Issue 5: guard and purge Tan Handcode.thread_main work so stale restart/update jobs do not execute after session changes.")
                .define("fixTanMainExecutorLifecycle", true);
        fixTreeLocationBatchStateLifecycle = builder
                .comment("Issue 6: clear TreeLocation batch-state maps and overlay state on session boundaries.")
                .define("fixTreeLocationBatchStateLifecycle", true);
        fixTreeLocationRunExceptionSafe = builder
                .comment("Issue 6 safety: rewrite TreeLocation.run with exception-safe cleanup for its batch-state maps.")
                .define("fixTreeLocationRunExceptionSafe", true);
        fixShapeFileConverterLifecycle = builder
                .comment("Issue 7: clear ShapeFileConverter export state on session boundaries.")
                .define("fixShapeFileConverterLifecycle", true);
        // The only key in lifecycle_fixes that defaults to false.
        lifecycleFixDebug = builder
                .comment("Enable debug logging for lifecycle guards and queue cleanup patches.")
                .define("lifecycleFixDebug", false);
        // Closes lifecycle_fixes before heap_pressure opens, keeping the seven tables as siblings.
        builder.pop();

        // Defaults set each hard limit at four times its soft limit. For example, place uses
        // 8,388,608 bytes (8 MiB) soft and 33,554,432 bytes (32 MiB) hard.
        builder.push("heap_pressure");
        regionPressureGuardsEnabled = builder
                .comment("Enable region-size safety valves for Tan worldgen bins (warn and hard quarantine on pathological regions).")
                .define("regionPressureGuardsEnabled", true);
        placeRegionSoftWarnBytes = builder
                .comment("Warn once per session when a world_gen/place region file reaches this size.")
                .defineInRange("placeRegionSoftWarnBytes", 8_388_608L, 0L, Long.MAX_VALUE);
        placeRegionHardQuarantineBytes = builder
                .comment("Return an empty place index instead of reading a world_gen/place region file at or above this size.")
                .defineInRange("placeRegionHardQuarantineBytes", 33_554_432L, 0L, Long.MAX_VALUE);
        // detailed_detection and tree_locations share the same defaults: 4,194,304 bytes (4 MiB)
        // soft and 16,777,216 bytes (16 MiB) hard. Both are half the place values.
        detailedDetectionRegionSoftWarnBytes = builder
                .comment("Warn once per session when a world_gen/detailed_detection region file reaches this size.")
                .defineInRange("detailedDetectionRegionSoftWarnBytes", 4_194_304L, 0L, Long.MAX_VALUE);
        detailedDetectionRegionHardQuarantineBytes = builder
                .comment("Skip reading world_gen/detailed_detection region files at or above this size.")
                .defineInRange("detailedDetectionRegionHardQuarantineBytes", 16_777_216L, 0L, Long.MAX_VALUE);
        treeLocationsRegionSoftWarnBytes = builder
                .comment("Warn once per session when a world_gen/tree_locations region file reaches this size.")
                .defineInRange("treeLocationsRegionSoftWarnBytes", 4_194_304L, 0L, Long.MAX_VALUE);
        treeLocationsRegionHardQuarantineBytes = builder
                .comment("Treat world_gen/tree_locations region files at or above this size as conflicts instead of reading them.")
                .defineInRange("treeLocationsRegionHardQuarantineBytes", 16_777_216L, 0L, Long.MAX_VALUE);
        // Telemetry is off by default. Its interval key below has the same 5-second minimum as the
        // timing-log keys.
        heapPressureDebugLogging = builder
                .comment("Enable periodic heap-pressure/cache telemetry logs for Tan worldgen.")
                .define("heapPressureDebugLogging", false);
        heapPressureLogSeconds = builder
                .comment("Seconds between heap-pressure telemetry logs when enabled.")
                .defineInRange("heapPressureLogSeconds", 60L, 5L, Long.MAX_VALUE);
        heapPressureStartupAuditEnabled = builder
                .comment("On server start, log the largest Tan worldgen files when any exceed soft thresholds.")
                .define("heapPressureStartupAuditEnabled", false);
        // An IntValue limited to 1 through 100, so at least one file is listed whenever the audit
        // runs.
        heapPressureStartupAuditTopN = builder
                .comment("Maximum number of large worldgen files to list during startup audit.")
                .defineInRange("heapPressureStartupAuditTopN", 10, 1, 100);
        // The last pop balances the heap_pressure push, leaving the builder at the top level
        // before it is built.
        builder.pop();

        // build() binds every handle defined above to this spec. It must run after all define
        // calls and exactly once, because SPEC is final.
        SPEC = builder.build();
    }
}
