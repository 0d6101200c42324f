/*
 * Tests of world generation as the tree mod runs it with the mod's caches, locks and fast paths in
 * place: region scans in TreeLocation, placement in TreePlacer, detailed-detection appends,
 * structure checks, prefetch and the data folder cleaner. setUp gives each test a fresh game
 * folder with mods loaded and a server with an overworld registered in ServerLifecycleHooks;
 * tearDown unregisters it and restores config defaults. Region files are written raw with write,
 * which then invalidates the caches, so each test controls exactly which records a placement sees.
 * Private methods and fields are reached through the invoke and field helpers.
 */
package com.valnera.superiortrees;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnera.superiortrees.cache.ReadBinCache;
import com.valnera.superiortrees.cache.ReadTxtCache;
import com.valnera.superiortrees.cache.WorldGenCacheHub;
import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.data.RegionProgressSavedData;
import com.valnera.superiortrees.mixin.tans.accessor.TreeLocationAccessor;
import com.valnera.superiortrees.worldgen.Phase3SafetyLatch;
import com.valnera.superiortrees.worldgen.RegionMarkerCache;
import com.valnera.superiortrees.worldgen.StructurePresenceCache;
import com.valnera.superiortrees.worldgen.location.TreeLocationRegionCache;
import com.valnera.superiortrees.worldgen.locks.TansLocks;
import com.valnera.superiortrees.worldgen.place.PlaceRegionCache;
import com.valnera.superiortrees.worldgen.settings.PlaceSettingsIndex;
import com.valnera.superiortrees.worldgen.write.DetailedDetectionRecordEncoder;
import com.valnera.superiortrees.worldgen.write.PlaceRecordEncoder;
import com.valnera.superiortrees.worldgen.write.WriteBehindBinBuffer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Server;
import tannyjung.tanshugetrees_core.FileManager;
import tannyjung.tanshugetrees_handcode.Handcode;
import tannyjung.tanshugetrees_handcode.systems.Cache;
import tannyjung.tanshugetrees_handcode.systems.world_gen.DataFolderWorldGenCleaner;
import tannyjung.tanshugetrees_handcode.systems.world_gen.TreeLocation;
import tannyjung.tanshugetrees_handcode.systems.world_gen.TreePlacer;

class WorldGenJobsTest {
    private static final String DIM = "minecraft-overworld";

    @TempDir
    Path tempDir;

    private Path game;
    private MinecraftServer server;
    private ServerLevel level;

    @BeforeEach
    void setUp() throws Exception {
        game = GameFixture.newGame(tempDir);
        Server.loadMods(game);
        server = newServer();
        level = server.m_129783_();
        // Registered so code that looks up the current server through the hooks finds this one.
        ServerLifecycleHooks.setCurrentServer(server);
    }

    @AfterEach
    void tearDown() {
        // Unset so a later test or class never sees this test's server.
        ServerLifecycleHooks.setCurrentServer(null);
        GameFixture.resetConfig();
    }

    private MinecraftServer newServer() throws Exception {
        // A fixed seed, so region scans are repeatable across servers and game folders.
        MinecraftServer created = new MinecraftServer(game.resolve("world"), 20261217L);
        created.loadLevels(List.of("minecraft:overworld"));
        return created;
    }

    /**
     * Region files are named by region: file("place", 1, 0) is <world
     * data>/world_gen/place/minecraft-overworld/1,0.bin.
     */
    private static String file(String kind, int rx, int rz) {
        return Handcode.path_world_data + "/world_gen/" + kind + "/" + DIM + "/" + rx + "," + rz + ".bin";
    }

    private static void write(String path, byte[]... records) throws Exception {
        // Starts from an empty file so earlier contents never mix with the records written here.
        FileManager.createEmptyFile(path, true);
        for (byte[] record : records) {
            Files.write(Path.of(path), record, java.nio.file.StandardOpenOption.APPEND);
        }
        // The records were appended outside FileManager, so the cached copies of this path are
        // dropped to make the next read see them.
        WorldGenCacheHub.invalidatePath(path);
    }

    private static short dict(String id) {
        // The tree mod's dictionary gives a numeric id as text; records store it as a short.
        return Short.parseShort(Cache.getDictionary(id, false));
    }

    /** A place record of an oak whose range covers the chunks fromX..toX, 0..0. */
    private static byte[] oak(int fromX, int toX, int centerX, int centerZ) {
        // The z range is fixed at 0..0, so these records only cover chunks in row z = 0.
        return PlaceRecordEncoder.encode(fromX, 0, toX, 0, dict("#vanilla > oak"), dict("#vanilla/oak/storage/1"), centerX, centerZ, 0, false, 0, dict("minecraft:grass_block"), 0);
    }

    private void placeChunk(int x, int z) {
        TreePlacer.start(level, level, level.generator(), DIM, new ChunkPos(x, z));
    }

    /**
     * The first declared method with a matching name and argument count is called; a null receiver
     * means only static methods work.
     */
    private static Object invoke(Class<?> owner, String name, Object... args) throws Exception {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Reads a static field, private ones included, with a null receiver.
     */
    private static Object field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    void theFirstVisitToARegionMarksScansAndWritesItOnce() throws Exception {
        // Chunk 40 shifted right by 5 is 1, so this chunk lies in region 1,1.
        TreeLocation.start(level, DIM, new ChunkPos(40, 40));
        for (String kind : List.of("#regions", "tree_locations", "place")) {
            assertTrue(Files.isRegularFile(Path.of(file(kind, 1, 1))), kind);
        }
        assertTrue(RegionMarkerCache.isKnownMarked(DIM, 1, 1));
        byte[] locations = Files.readAllBytes(Path.of(file("tree_locations", 1, 1)));
        // Each tree location is a short and two ints, 2 + 4 + 4 = 10 bytes, so the file holds
        // whole records.
        assertTrue(locations.length > 0 && locations.length % 10 == 0);
        // A second start on the same region must not scan again: one generating line and identical
        // bytes.
        TreeLocation.start(level, DIM, new ChunkPos(40, 40));
        assertEquals(1, GameFixture.count("Generating tree locations for a new region (minecraft:overworld -> 1/1)"));
        assertArrayEquals(locations, Files.readAllBytes(Path.of(file("tree_locations", 1, 1))));

        Path other = GameFixture.newGame(tempDir.resolve("again"));
        Server.loadMods(other);
        TreeLocation.start(newServer().m_129783_(), DIM, new ChunkPos(40, 40));
        // A separate game folder with a new server on the same seed must produce byte-for-byte the
        // same locations.
        assertArrayEquals(locations, Files.readAllBytes(Path.of(file("tree_locations", 1, 1))), "the seed and region decide");
    }

    @Test
    void aRegionScanThatThrowsStillClearsItsBatchState() throws Exception {
        Path worldGen = game.resolve("config/tanshugetrees/config_worldgen.txt");
        // The non-numeric group_size "a <> b" makes the region scan throw.
        Files.writeString(worldGen, Files.readString(worldGen) + "\n[] test > broken\nworld_gen = true\ngroup_size = a <> b\n");
        assertThrows(RuntimeException.class, () -> TreeLocation.start(level, DIM, new ChunkPos(40, 40)));
        assertTrue(TreeLocationAccessor.superiorTrees$getCacheWriteTreeLocation().isEmpty());
        assertTrue(TreeLocationAccessor.superiorTrees$getCacheWritePlace().isEmpty());

        SuperiorTreesConfig.fixTreeLocationRunExceptionSafe.set(false);
        // Chunk 100 is region 3, a region not touched above; with the fix off the pending place
        // writes are expected to stay behind.
        assertThrows(RuntimeException.class, () -> TreeLocation.start(level, DIM, new ChunkPos(100, 100)));
        assertFalse(TreeLocationAccessor.superiorTrees$getCacheWritePlace().isEmpty(), "left behind without the fix");
        // Cleared by hand so the leftovers cannot reach later tests.
        TreeLocationAccessor.superiorTrees$getCacheWriteTreeLocation().clear();
        TreeLocationAccessor.superiorTrees$getCacheWritePlace().clear();
    }

    @Test
    void startIsSkippedWhenTheFourCornerRegionsAreKnownMarked() throws Exception {
        // Timings on, so the run counter read below is expected to count calls.
        SuperiorTreesConfig.phase3DebugTimings.set(true);
        java.util.concurrent.atomic.LongAdder runs = (java.util.concurrent.atomic.LongAdder) field(com.valnera.superiortrees.perf.TansTimings.class, "treeLocationRunCalls");
        for (int[] region : new int[][] {{1, 1}, {1, 0}, {0, 1}, {0, 0}}) {
            RegionMarkerCache.markKnown(DIM, region[0], region[1]);
        }
        long before = runs.sum();
        // Chunk 30,30 lies in region 0,0; with all four regions from 0,0 to 1,1 marked known, the
        // run is not reached and no marker file appears.
        TreeLocation.start(level, DIM, new ChunkPos(30, 30));
        assertEquals(before, runs.sum(), "run was not reached");
        assertFalse(Files.exists(Path.of(file("#regions", 1, 1))));
        // Chunk 60 is region 1, and this start is expected to write the marker of region 2,1,
        // which was not marked known.
        TreeLocation.start(level, DIM, new ChunkPos(60, 30));
        assertTrue(Files.exists(Path.of(file("#regions", 2, 1))));
        // The counter is expected to rise by four from this second start.
        assertEquals(before + 4, runs.sum());
    }

    @Test
    void testDistanceIsAnsweredFromTheDecodedIndexAndPendingTrees() throws Exception {
        short oak = dict("#vanilla > oak");
        // One pending oak at block 516,10, which lies in region 1,0 since 516 shifted right by 9
        // is 1.
        FileManager.writeBIN(file("tree_locations", 1, 0), List.of("s" + oak, "i516", "i10"), true);
        // Arguments as the test passes them: dimension, tree id, block x, block z and 6. Query
        // point 510,12 is in region 0 yet the oak at 516,10 makes an oak answer false, while
        // spruce, with no location stored, passes.
        assertEquals(false, invoke(TreeLocation.class, "testDistance", DIM, "#vanilla > oak", 510, 12, 6));
        assertEquals(true, invoke(TreeLocation.class, "testDistance", DIM, "#vanilla > spruce", 510, 12, 6));
        assertTrue(TreeLocationRegionCache.getEntryCount() > 0);

        TreeLocationAccessor.superiorTrees$getCacheWriteTreeLocation().put("0,0", new ArrayList<>(List.of("s" + oak, "i100", "i100")));
        // The tree at 100,100 is only in the pending batch, not on disk, yet an oak at 104,97 is
        // refused.
        assertEquals(false, invoke(TreeLocation.class, "testDistance", DIM, "#vanilla > oak", 104, 97, 6));
        TreeLocationAccessor.superiorTrees$getCacheWriteTreeLocation().clear();

        // The 10-byte locations file is over a 5-byte limit; clearing the region cache forces a
        // reload, and the spruce query is now expected to answer false.
        SuperiorTreesConfig.treeLocationsRegionHardQuarantineBytes.set(5L);
        TreeLocationRegionCache.clearAll();
        assertEquals(false, invoke(TreeLocation.class, "testDistance", DIM, "#vanilla > spruce", 510, 300, 6), "quarantined");
    }

    @Test
    void treePlacerStartRunsTheIndexedRecordsOfTheChunkThenItsFunctions() throws Exception {
        // Two oaks: one covering chunks 1..2 centred at 24,8 in chunk 1, and one covering only
        // chunk 5 centred at 88,8.
        write(file("place", 0, 0), oak(1, 2, 24, 8), oak(5, 5, 88, 8));
        placeChunk(1, 0);
        assertEquals(1, GameFixture.count("Placed tree #vanilla > oak"));
        assertEquals(1, GameFixture.count("Ran function #vanilla/bee_nest"));
        // One detection record of 15 bytes for the first oak, on disk or still buffered, so the
        // two are summed.
        assertEquals(15, Files.size(Path.of(file("detailed_detection", 0, 0))) + WriteBehindBinBuffer.getTotalBufferedBytes());
        assertTrue(PlaceRegionCache.getEntryCount() > 0);
        placeChunk(2, 0);
        assertTrue(level.blocks().containsValue("minecraft:oak_log"));
        // Chunk 2 also receives oak logs, but only the centre chunk logs the placement.
        assertEquals(1, GameFixture.count("Placed tree #vanilla > oak"), "the centre chunk logs the tree");

        // The two 36-byte records make a 72-byte file, over the 10-byte limit, and the cache is
        // cleared so the limit applies on the next load.
        SuperiorTreesConfig.placeRegionHardQuarantineBytes.set(10L);
        PlaceRegionCache.clearAll();
        TreePlacer.functionAdd(new ChunkPos(5, 0), new BlockPos(88, 70, 8), "#vanilla/bee_nest");
        placeChunk(5, 0);
        assertEquals(2, GameFixture.count("Ran function #vanilla/bee_nest"));
        assertEquals(1, GameFixture.count("Placed tree #vanilla > oak"), "a quarantined region only runs its functions");
    }

    @Test
    void aFailureAfterDetectionsBeganDisablesTheFastPathsForTheSession() throws Exception {
        Path worldGen = game.resolve("config/tanshugetrees/config_worldgen.txt");
        Files.writeString(worldGen, Files.readString(worldGen) + "\n[] test > broken\nworld_gen = true\npath_storage = test/broken/storage\npath_settings = test/broken\n");
        Path preset = game.resolve("config/tanshugetrees/#dev/temporary/presets/test/broken_settings.txt");
        Files.createDirectories(preset.getParent());
        Files.writeString(preset, "tree_type = x\nstart_height = high\n");
        // The broken entry's preset has a non-numeric start_height, so placement fails after
        // detection has started.
        write(file("place", 0, 0), PlaceRecordEncoder.encode(1, 0, 1, 0, dict("test > broken"), dict("x"), 24, 8, 0, false, 0, dict("y"), 0));
        placeChunk(1, 0);
        assertTrue(Phase3SafetyLatch.isDisabledForSession());
        assertEquals(1, GameFixture.count("TreePlacer.start fast path failed"));
        // The latch is reset so later tests run with the fast paths on.
        Phase3SafetyLatch.resetForSession();
    }

    @Test
    void aKnownDetectionDecidesWithoutDetectingAgain() throws Exception {
        // Three oaks in chunk 1: the one at 24,8 has a stored passing detection at y 99, the one
        // at 26,12 a stored failing one, and the one at 28,4 a passing one still in the buffer at
        // y 101.
        write(file("place", 0, 0), oak(1, 1, 24, 8), oak(1, 1, 26, 12), oak(1, 1, 28, 4));
        write(file("detailed_detection", 0, 0), DetailedDetectionRecordEncoder.encode(true, 24, 99, 8, 0),
                DetailedDetectionRecordEncoder.encode(false, 26, 0, 12, 0));
        String dd = file("detailed_detection", 0, 0);
        WriteBehindBinBuffer.tryBufferDetailedDetectionAppend(dd, dd, DetailedDetectionRecordEncoder.encode(true, 28, 101, 4, 0));
        placeChunk(1, 0);
        assertEquals(1, GameFixture.count("Placed tree #vanilla > oak (#vanilla/oak/storage/1) at 24 99 8"));
        assertEquals(1, GameFixture.count("Placed tree #vanilla > oak (#vanilla/oak/storage/1) at 28 101 4"));
        assertEquals(2, GameFixture.count("Placed tree"));
        // Three records of 15 bytes make 45, so no new detection was appended for any of the three
        // oaks.
        assertEquals(45, Files.size(Path.of(dd)) + WriteBehindBinBuffer.getTotalBufferedBytes(), "nothing appended");

        // The 45-byte detection file is over the 10-byte limit; flushing and invalidating the
        // region make the next placement read the file again and see the limit.
        SuperiorTreesConfig.detailedDetectionRegionHardQuarantineBytes.set(10L);
        WriteBehindBinBuffer.flushAllBlocking();
        WorldGenCacheHub.invalidateRegion(DIM, 0, 0);
        write(file("place", 0, 0), oak(1, 1, 20, 14));
        placeChunk(1, 0);
        assertEquals(2, GameFixture.count("Placed tree"), "a quarantined region places nothing");
    }

    @Test
    void structureScansAreCachedPerRange() throws Exception {
        write(file("place", 0, 0), oak(1, 1, 24, 8), oak(1, 1, 26, 12));
        placeChunk(1, 0);
        // After a placement with no structures in the world, the range from chunk 1,0 to 1,0 is
        // cached as free of surface structures.
        assertEquals(Boolean.FALSE, StructurePresenceCache.getCachedHasSurfaceStructures(DIM, 1, 0, 1, 0, 1));
        assertEquals(2, GameFixture.count("Placed tree"));

        write(file("place", 0, 0), oak(1, 1, 22, 2));
        // A village is added and a new server reads it, but the cached result still lets the oak
        // at 22 be placed.
        Files.writeString(game.resolve("world/structures/minecraft-overworld.txt"), "village 1 1 SURFACE_STRUCTURES\nvillage 32 1 SURFACE_STRUCTURES\n");
        level = newServer().m_129783_();
        placeChunk(1, 0);
        assertEquals(1, GameFixture.count("storage/1) at 22 "), "the range was known to be free");

        // These two oaks cover chunks 30..33, so their range crosses into region 1 at chunk 32,
        // where the village sits.
        write(file("place", 0, 0), oak(30, 33, 500, 8), oak(30, 33, 505, 9));
        StructurePresenceCache.clearAll();
        placeChunk(31, 0);
        // The reusable structure array held by the placing thread has one entry after the scan.
        assertEquals(1, ((Structure[]) ((ThreadLocal<?>) field(TreePlacer.class, "reusableStructuresArrayTl")).get()).length, "the array is reused");
        assertEquals(Boolean.TRUE, StructurePresenceCache.getCachedHasSurfaceStructures(DIM, 30, 0, 33, 0, 1));
        WriteBehindBinBuffer.flushAllBlocking();
        // Region 0 holds the three earlier passing records and these two failing ones: 5 × 15 = 75
        // bytes; region 1 holds only the two failing ones, 30 bytes.
        assertEquals(75, Files.size(Path.of(file("detailed_detection", 0, 0))), "three passing and two failing records");
        assertEquals(30, Files.size(Path.of(file("detailed_detection", 1, 0))), "the failing records in the other covered region");
        assertEquals(0, GameFixture.count("storage/1) at 50"));
    }

    @Test
    void appendsToACoveredNeighbourRegionDoNotWaitOnItsRegionLock() throws Exception {
        // A village in region 1 makes both oaks fail, and each failure is appended to the covered
        // neighbour region 1,0 as well.
        Files.writeString(game.resolve("world/structures/minecraft-overworld.txt"), "village 32 1 SURFACE_STRUCTURES\n");
        level = newServer().m_129783_();
        String neighbour = file("detailed_detection", 1, 0);
        WriteBehindBinBuffer.tryBufferDetailedDetectionAppend(neighbour, neighbour, DetailedDetectionRecordEncoder.encode(false, 600, 0, 8, 0));
        // A 1-byte cap forces the buffered neighbour record to flush and the new failures to be
        // appended directly.
        SuperiorTreesConfig.writeBehindMaxBufferedBytes.set(1L);
        write(file("place", 0, 0), oak(30, 33, 500, 8), oak(30, 33, 505, 9));
        // As a detection in region 1,0 would: the buffer flush and both direct appends must not wait on it.
        synchronized (TansLocks.detailedDetectionLock(DIM, 1, 0)) {
            // Placement runs on another thread while the test thread holds the neighbour's lock;
            // finishing within 30 seconds shows none of those writes waited on it.
            CompletableFuture.runAsync(() -> placeChunk(31, 0)).get(30, TimeUnit.SECONDS);
        }
        // 15 bytes for the buffered record, then 15 for each of the two failures: 45.
        assertEquals(45, Files.size(Path.of(neighbour)), "the buffered record, then both failing records");
        assertEquals(30, Files.size(Path.of(file("detailed_detection", 0, 0))));
    }

    @Test
    void placementTakesItsSettingsFromTheParsedIndex() throws Exception {
        write(file("place", 0, 0), oak(1, 1, 24, 8));
        placeChunk(1, 0);
        assertNotNull(PlaceSettingsIndex.getIfCached("#vanilla/oak"));
        Path preset = game.resolve("config/tanshugetrees/#dev/temporary/presets/#vanilla/oak_settings.txt");
        // The preset now asks for birch logs and a start height of 5; the text cache and the tree
        // mod's cache are cleared so a fresh read would see the edit.
        Files.writeString(preset, Files.readString(preset).replace("oak_log", "birch_log").replace("start_height = 0", "start_height = 5"));
        ReadTxtCache.invalidatePath(preset.toString());
        Cache.clear();
        write(file("place", 0, 0), oak(2, 2, 40, 8));
        placeChunk(2, 0);
        // The surface height at 40,8; a detection at that height shows the indexed start height of
        // 0 was used rather than the edited 5.
        int surface = level.generator().m_214096_(40, 8, net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE_WG, level, level.randomState());
        assertEquals(1, GameFixture.count("at 40 " + surface + " 8"), "detection used the indexed tree settings");
        assertTrue(level.blocks().entrySet().stream().anyMatch(e -> e.getKey().x() == 40 && e.getValue().equals("minecraft:oak_log")));
        assertFalse(level.blocks().containsValue("minecraft:birch_log"), "the settings scan was skipped");

        // With the index cleared the placement reads the edited preset and places birch, while the
        // warmup parses the index again on another thread; the loop polls for it, every 20 ms for
        // up to 30 seconds.
        SuperiorTreesConfig.asyncSettingsParseWarmupEnabled.set(true);
        PlaceSettingsIndex.clearAll();
        write(file("place", 0, 0), oak(3, 3, 56, 8));
        placeChunk(3, 0);
        assertTrue(level.blocks().entrySet().stream().anyMatch(e -> e.getKey().x() == 56 && e.getValue().equals("minecraft:birch_log")), "the scan ran");
        for (int i = 0; i < 1500 && PlaceSettingsIndex.getIfCached("#vanilla/oak") == null; i++) {
            Thread.sleep(20);
        }
        assertNotNull(PlaceSettingsIndex.getIfCached("#vanilla/oak"), "warmed off-thread");
    }

    @Test
    void functionsAddAndRunUnderTheirOwnLockAndEveryOneRuns() throws Exception {
        // A daemon thread holds TreePlacer's shared lock until release is counted down, and held
        // makes the test wait until it owns it.
        Object treePlacerLock = field(TreePlacer.class, "lock");
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Thread holder = new Thread(() -> {
            synchronized (treePlacerLock) {
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            }
        });
        holder.setDaemon(true);
        holder.start();
        held.await();
        ChunkPos chunk = new ChunkPos(7, 7);
        write(file("place", 0, 0), oak(1, 1, 24, 8));
        try {
            // Adding functions and placing a chunk must finish within 5 seconds while the shared
            // lock is taken, so they must use other locks.
            CompletableFuture.runAsync(() -> {
                TreePlacer.functionAdd(chunk, new BlockPos(120, 70, 120), "missing/function");
                TreePlacer.functionAdd(chunk, new BlockPos(121, 70, 120), "#vanilla/bee_nest");
                placeChunk(1, 0);
            }).get(5, TimeUnit.SECONDS);
        } finally {
            // Released in finally so the holder thread ends even when the timed wait fails.
            release.countDown();
        }
        holder.join();
        assertEquals(1, GameFixture.count("Placed tree"), "detection took the region's lock, not the shared one");

        // Both added functions run: the bee nest succeeds, the missing one is counted as one
        // recovered error, and the chunk's entry is removed from the functions map afterwards.
        placeChunk(7, 7);
        assertEquals(2, GameFixture.count("Ran function #vanilla/bee_nest"));
        assertEquals(1, GameFixture.count("Recovered from 1 TXTFunction execution errors"));
        assertNull(((Map<?, ?>) field(TreePlacer.class, "functions")).get(chunk));
    }

    @Test
    void neighbourRegionsArePrefetchedNearABorder() throws Exception {
        SuperiorTreesConfig.asyncDecodeWarmupEnabled.set(true);
        write(file("place", 1, 0), oak(33, 33, 530, 8));
        // An empty file for region 5,5, so that region has a place file with no records.
        write(file("place", 5, 5));
        long scheduled = ReadBinCache.getPrefetchScheduled();
        // Chunk 31 is the last column of region 0, next to region 1, so one prefetch of the
        // neighbour is expected.
        placeChunk(31, 10);
        assertEquals(scheduled + 1, ReadBinCache.getPrefetchScheduled());
        // The neighbour is decoded off-thread; polls every 20 ms for up to 30 seconds until two
        // regions are cached.
        for (int i = 0; i < 1500 && PlaceRegionCache.getEntryCount() < 2; i++) {
            Thread.sleep(20);
        }
        assertEquals(2, PlaceRegionCache.getEntryCount(), "the neighbour was decoded too");
        // Chunk 16,16 is mid-region, so no further prefetch is scheduled.
        placeChunk(16, 16);
        assertEquals(scheduled + 1, ReadBinCache.getPrefetchScheduled(), "not near a border");
    }

    @Test
    void theCleanerCountsChunksAcrossRestartsAndClearsAFullRegion() throws Exception {
        write(file("place", 0, 0), oak(1, 1, 24, 8));
        write(file("place", 3, 3), oak(97, 97, 1560, 1560));
        // One place record is 36 bytes.
        assertEquals(36, FileManager.readBIN(file("place", 3, 3)).remaining());
        // With no current server the cleaner visiting region 3,3 is expected to delete its place
        // file.
        ServerLifecycleHooks.setCurrentServer(null);
        DataFolderWorldGenCleaner.start(DIM, new ChunkPos(97, 97));
        assertEquals(0, FileManager.readBIN(file("place", 3, 3)).remaining(), "without a server the tree mod deletes and the cache forgets");
        ServerLifecycleHooks.setCurrentServer(server);
        // With a server the first visited chunk writes the missing region marker and is counted as
        // 1.
        DataFolderWorldGenCleaner.start(DIM, new ChunkPos(0, 0));
        assertTrue(Files.exists(Path.of(file("#regions", 0, 0))), "a missing marker is written");
        assertEquals(1, RegionProgressSavedData.get(server).getCount(DIM, 0, 0));
        // Saved and reloaded with a new server, the count of 1 must persist.
        server.save();
        server = newServer();
        ServerLifecycleHooks.setCurrentServer(server);
        assertEquals(1, RegionProgressSavedData.get(server).getCount(DIM, 0, 0));

        write(file("detailed_detection", 0, 0), DetailedDetectionRecordEncoder.encode(true, 24, 70, 8, 0));
        // Visits chunks 1 to 1022 of the 32 × 32 region as (i % 32, i / 32); chunk 0 was already
        // counted, so only 31,31 is left of the 1024.
        for (int i = 1; i < 1023; i++) {
            DataFolderWorldGenCleaner.start(DIM, new ChunkPos(i % 32, i / 32));
        }
        assertTrue(Files.exists(Path.of(file("place", 0, 0))));
        String dd = file("detailed_detection", 0, 0);
        WriteBehindBinBuffer.tryBufferDetailedDetectionAppend(dd, dd, DetailedDetectionRecordEncoder.encode(true, 40, 70, 8, 0));
        // The last chunk of the region; the test expects the whole region cleared, with the
        // just-buffered detection append dropped rather than recreating the file on flush.
        DataFolderWorldGenCleaner.start(DIM, new ChunkPos(31, 31));
        WriteBehindBinBuffer.flushAllBlocking();
        assertFalse(Files.exists(Path.of(file("place", 0, 0))));
        assertFalse(Files.exists(Path.of(dd)), "a pending append does not bring it back");
        // The region marker remains as a single byte, and the progress count resets to 0.
        assertEquals(1, Files.size(Path.of(file("#regions", 0, 0))));
        assertEquals(0, RegionProgressSavedData.get(server).getCount(DIM, 0, 0));
    }

    @Test
    void aStartGeneratesTheWorldAndASecondStartKeepsIt() throws Exception {
        // Runs the server on the game folder; trees, functions, a region marker and detection data
        // must all result.
        Server.run(game, 0, 8);
        assertTrue(GameFixture.count("Placed tree") > 0);
        assertTrue(GameFixture.count("Ran function") > 0);
        assertTrue(Files.exists(Path.of(file("#regions", 0, 0))));
        assertTrue(Files.exists(Path.of(file("detailed_detection", 0, 0))));
        long generated = GameFixture.count("Generating tree locations");

        // A second run on the same folder must not generate tree locations again, and region 0,0's
        // progress count must then read 32.
        MinecraftServer second = Server.run(game, 0, 8);
        assertEquals(generated, GameFixture.count("Generating tree locations"));
        assertEquals(32, RegionProgressSavedData.get(second).getCount(DIM, 0, 0));
    }
}
