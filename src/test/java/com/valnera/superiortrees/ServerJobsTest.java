/*
 * Tests of the server-side jobs the mod manages: session start and stop, tick handlers, executor
 * wrapping, write-behind buffering and the read caches in front of the tree mod's FileManager.
 * Each test gets a fresh game folder from GameFixture.newGame, and tearDown ends any session and
 * restores config defaults so a test cannot leak a live session or changed setting into the next.
 * Most checks count log lines through GameFixture.count or read files back from the game folder; a
 * few reach into the tree mod's private state through accessor interfaces.
 */
package com.valnera.superiortrees;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnera.superiortrees.config.SuperiorTreesConfig;
import com.valnera.superiortrees.lifecycle.GuardedExecutorService;
import com.valnera.superiortrees.lifecycle.TansLifecycleGuards;
import com.valnera.superiortrees.mixin.tans.accessor.HandcodeAccessor;
import com.valnera.superiortrees.mixin.tans.accessor.TanshugetreesModAccessor;
import com.valnera.superiortrees.mixin.tans.accessor.TreeLocationAccessor;
import com.valnera.superiortrees.worldgen.place.PlaceRegionCache;
import com.valnera.superiortrees.worldgen.place.PlaceRegionIndex;
import com.valnera.superiortrees.worldgen.write.WriteBehindBinBuffer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.util.thread.SidedThreadGroups;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Server;
import tannyjung.tanshugetrees.TanshugetreesMod;
import tannyjung.tanshugetrees_core.FileManager;
import tannyjung.tanshugetrees_handcode.Handcode;
import tannyjung.tanshugetrees_handcode.data.FileConfig;
import tannyjung.tanshugetrees_handcode.data.FileConfigWorldGen;
import tannyjung.tanshugetrees_handcode.systems.Cache;
import tannyjung.tanshugetrees_handcode.systems.tree_generator.ShapeFileConverter;

class ServerJobsTest {
    /**
     * The bush_waterside entry the test expects in config_worldgen.txt after the mod patches it:
     * world generation off and a group size of 1 <> 1.
     */
    private static final String PATCHED = "[] #global > bush_waterside\nworld_gen = false\ngroup_size = 1 <> 1\n";

    @TempDir
    Path tempDir;

    private Path game;

    @BeforeEach
    void setUp() {
        // A new folder per test also clears LOG, so log counts below only see this test's lines.
        game = GameFixture.newGame(tempDir);
    }

    @AfterEach
    void tearDown() {
        // Ends a session that a test began and did not end, so queued or delayed work from it
        // cannot run in a later test.
        TansLifecycleGuards.endSession();
        GameFixture.resetConfig();
    }

    @Test
    void serverAboutToStartBeginsASessionAndPatchesTheWorldGenConfig() throws Exception {
        // Loading the mods is enough for the first patch check; no server event has been posted
        // yet.
        Server.loadMods(game);
        Path worldGen = game.resolve("config/tanshugetrees/config_worldgen.txt");
        assertTrue(Files.readString(worldGen).contains(PATCHED), "patched after the tree mod rebuilt it");
        // Overwrites the patched file with the tree mod's unpatched copy, so the later check shows
        // that server start applies the patch again.
        Files.copy(game.resolve("config/tanshugetrees/#dev/temporary/config_worldgen.txt"), worldGen, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Fills the tree mod's pending writes, export list, settings cache and delayed work so the
        // start event can be seen to empty each one.
        TreeLocationAccessor.superiorTrees$getCacheWriteTreeLocation().put("0,0", new ArrayList<>(List.of("s1", "i0", "i0")));
        ShapeFileConverter.export_data.add("shape");
        Cache.getWorldGenSettings("#vanilla > oak");
        Handcode.createDelayedWorks(false, 100, () -> { });

        Server.FORGE_BUS.post(new ServerAboutToStartEvent(null));
        // After the event thread_main is expected to be wrapped in GuardedExecutorService, which
        // binds its tasks to the new session.
        assertInstanceOf(GuardedExecutorService.class, Handcode.thread_main);
        assertTrue(TreeLocationAccessor.superiorTrees$getCacheWriteTreeLocation().isEmpty());
        assertTrue(ShapeFileConverter.export_data.isEmpty());
        assertTrue(HandcodeAccessor.superiorTrees$getDelayedWorks().isEmpty());
        // Cache.clear reports what it removed; 0.0 here means the start event had already emptied
        // the cache.
        assertEquals(0.0, Cache.clear());
        assertTrue(Files.readString(worldGen).contains(PATCHED));
        // Other entries survive the patch: the oak entry keeps world_gen = true and group_size 1
        // <> 2.
        assertTrue(Files.readString(worldGen).contains("[] #vanilla > oak\nworld_gen = true\ngroup_size = 1 <> 2\n"));
    }

    @Test
    void fileConfigApplyTurnsTheHeavyFeaturesOffInAggressiveMode() {
        // At default settings aggressive performance mode is on, so apply switches each heavy
        // feature off and logs one line.
        FileConfig.apply();
        assertFalse(FileConfig.living_tree_mechanics);
        assertEquals(0, FileConfig.living_tree_mechanics_tick);
        assertFalse(FileConfig.tree_location);
        assertEquals(0.0, FileConfig.leaf_litter_remover_chance);
        assertEquals(0, FileConfig.leaf_drop_animation_count_limit);
        assertFalse(FileConfig.world_gen_roots);
        assertEquals(1, GameFixture.count("Applied Tan aggressive perf overrides"));

        // With root disabling turned off only world_gen_roots comes back; turning aggressive mode
        // off then restores living tree mechanics.
        SuperiorTreesConfig.disableWorldGenRoots.set(false);
        FileConfig.apply();
        assertTrue(FileConfig.world_gen_roots);
        SuperiorTreesConfig.tansAggressivePerformanceMode.set(false);
        FileConfig.apply();
        assertTrue(FileConfig.living_tree_mechanics);
        // Two applies ran with aggressive mode on, so exactly two override lines; the third apply,
        // with the mode off, logs none.
        assertEquals(2, GameFixture.count("Applied Tan aggressive perf overrides"));
    }

    @Test
    void serverStartedRemovesMechanicEntitiesAndAuditsLargeFiles() throws Exception {
        // A soft warn limit of 2 bytes is below the 3-byte region file written next, so the
        // startup audit must report it.
        GameFixture.configure(game, "heapPressureStartupAuditEnabled = true", "placeRegionSoftWarnBytes = 2");
        Path place = game.resolve("world/tanshugetrees/world_gen/place/minecraft-overworld/5,5.bin");
        Files.createDirectories(place.getParent());
        Files.write(place, new byte[3]);
        // Run with zero for both counts, so the checks below only see what the server start and
        // stop did.
        Server.run(game, 0, 0);

        // The entity list remaining after the start; the log line below reports the three mechanic
        // entities taken out in the overworld.
        assertEquals(List.of("player", "player TANSHUGETREES-tree_location", "marker TANSHUGETREES-tree_generator", "cow"),
                Files.readAllLines(game.resolve("world/entities/minecraft-overworld.txt")));
        assertEquals(1, GameFixture.count("Removed Tan mechanic entities in minecraft:overworld: tree_location=1, leaf_drop=1, leaf_litter_remover=1"));
        assertEquals(1, GameFixture.count("Tan heap-pressure startup audit: 1 region files exceeded configured soft limits"));
    }

    @Test
    void ticksSkipDisabledMechanicCommandsAndLogTimingsWhenAskedTo() throws Exception {
        // Turns timing and heap logs on and the start fast path off for the run, so the ticks take
        // the path being timed.
        GameFixture.configure(game, "phase3DebugTimings = true", "phase4DebugTimings = true", "heapPressureDebugLogging = true", "treePlacerStartFastPathEnabled = false");
        MinecraftServer server = Server.run(game, 40, 2);
        List<String> commands = server.m_129783_().commands();
        // Enabled after the run, before the region indexes are read below to count the detections
        // the run should have timed.
        SuperiorTreesConfig.treePlacerStartFastPathEnabled.set(true);
        int detections = 0;
        // The four chunks around the origin; shifting a chunk coordinate right by 5 gives its
        // region, so these four fall in regions -1 and 0 on each axis.
        for (ChunkPos chunk : List.of(new ChunkPos(-1, -1), new ChunkPos(-1, 0), new ChunkPos(0, -1), new ChunkPos(0, 0))) {
            PlaceRegionIndex index = PlaceRegionCache.getOrLoad("minecraft-overworld", chunk.f_45578_ >> 5, chunk.f_45579_ >> 5);
            // A region without an index contributes no detections.
            detections += index == null ? 0 : index.recordIndicesForChunk(chunk).length;
        }

        assertTrue(commands.stream().anyMatch(c -> c.contains("TANSHUGETREES-tree_generator")));
        assertTrue(commands.stream().anyMatch(c -> c.contains("TANNYJUNG-delayed_command")));
        assertFalse(commands.stream().anyMatch(c -> c.contains("leaf_drop") || c.contains("living_tree_mechanics")
                || c.contains("tree_location") || c.contains("leaf_litter_remover")), commands.toString());
        // TP.start is expected once with 4 calls, one per chunk in the list above.
        assertEquals(1, GameFixture.count("TP.start 4 calls"), "each start is timed once");
        assertEquals(1, GameFixture.count("TP.dd " + detections + " calls"), "each detection is timed once");
        // Each kind of work line must appear, showing queued server work, delayed work and
        // thread_main tasks all ran during the run.
        for (String work : List.of("Ran a queued server work", "Ran a main-thread delayed work", "Ran a background task on thread_main")) {
            assertTrue(GameFixture.count(work) > 0, work);
        }
        // Both work lists must be empty once the run has stopped the server.
        assertTrue(HandcodeAccessor.superiorTrees$getDelayedWorks().isEmpty() && TanshugetreesModAccessor.superiorTrees$getWorkQueue().isEmpty(), "emptied at stop");
        assertTrue(GameFixture.count("Tan heap pressure (") > 0);
        assertTrue(GameFixture.LOG.stream().anyMatch(l -> l.matches("Phase4 timings .*TP\\.place [1-9].*")));
    }

    private static void queueOnServerThread(Runnable work) throws InterruptedException {
        // Runs the queueing call on a thread in Forge's SERVER thread group, since the test
        // expects work queued from other threads to be ignored; join waits until the call has
        // returned.
        Thread server = new Thread(SidedThreadGroups.SERVER, () -> TanshugetreesMod.queueServerWork(1, work));
        server.start();
        server.join();
    }

    /**
     * Traces runs through each step: delayed work of one tick runs on the first tick (1); of the
     * two queued tasks only the server-thread one runs (2); work queued after the session ended
     * never runs; a delayed task from an ended session is cancelled while one from the new session
     * fires.
     */
    @Test
    void delayedAndQueuedWorkIsTiedToTheSession() throws Exception {
        TansLifecycleGuards.beginSession();
        AtomicInteger runs = new AtomicInteger();
        // The false flag makes this delayed work run through Handcode.tick, which the next line
        // calls once.
        Handcode.createDelayedWorks(false, 1, runs::incrementAndGet);
        Handcode.tick();
        assertEquals(1, runs.get());

        // Queued from the test thread, which is not in the server group, so the test expects it
        // never to run.
        TanshugetreesMod.queueServerWork(1, runs::incrementAndGet);
        queueOnServerThread(runs::incrementAndGet);
        TanshugetreesMod.tick();
        assertEquals(2, runs.get(), "only the server thread's work was queued");
        TansLifecycleGuards.endSession();
        queueOnServerThread(runs::incrementAndGet);
        TanshugetreesMod.tick();
        assertEquals(2, runs.get(), "work queued outside a session is dropped");
        TansLifecycleGuards.beginSession();

        // Queued with the true flag and ten ticks, then its session ends before it fires.
        Handcode.createDelayedWorks(true, 10, runs::incrementAndGet);
        TansLifecycleGuards.endSession();
        TansLifecycleGuards.beginSession();
        CountDownLatch later = new CountDownLatch(1);
        // Scheduled one tick after the cancelled work; when the latch trips, the earlier task's
        // time has passed, so runs staying at 2 shows it was dropped.
        Handcode.createDelayedWorks(true, 11, later::countDown);
        // The true flag runs the work without a Handcode.tick call here, so the latch waits for
        // it, up to 30 seconds.
        assertTrue(later.await(30, TimeUnit.SECONDS));
        assertEquals(2, runs.get(), "the pending delayed work was cancelled");
    }

    @Test
    void writeBehindBuffersAreFlushedEveryInterval() throws Exception {
        Server.loadMods(game);
        // A one-second interval with synchronous flushing, so the END tick below writes the buffer
        // on the ticking thread.
        SuperiorTreesConfig.writeBehindFlushIntervalSeconds.set(1L);
        SuperiorTreesConfig.asyncWriteFlushEnabled.set(false);
        String path = Handcode.path_world_data + "/world_gen/detailed_detection/minecraft-overworld/0,0.bin";
        // Waits past one interval from the mod load, so the next END tick is due to flush.
        Thread.sleep(1100);
        WriteBehindBinBuffer.tryBufferDetailedDetectionAppend(path, path, new byte[] {1});
        Server.FORGE_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(Path.of(path)));

        WriteBehindBinBuffer.tryBufferDetailedDetectionAppend(path, path, new byte[] {2});
        // An hour-long interval means neither tick below is due, so the 1 byte stays buffered.
        SuperiorTreesConfig.writeBehindFlushIntervalSeconds.set(3600L);
        Server.FORGE_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        Server.FORGE_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        assertEquals(1, WriteBehindBinBuffer.getTotalBufferedBytes(), "not yet an interval later");

        SuperiorTreesConfig.writeBehindFlushIntervalSeconds.set(1L);
        // With async flushing the END tick hands the write off, so the loop polls the file, every
        // 20 ms for up to 30 seconds, until both bytes are there.
        SuperiorTreesConfig.asyncWriteFlushEnabled.set(true);
        Thread.sleep(1100);
        Server.FORGE_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        for (int i = 0; i < 1500 && Files.size(Path.of(path)) < 2; i++) {
            Thread.sleep(20);
        }
        // The appended byte follows the first one, so the flush appended rather than overwrote.
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(Path.of(path)));
    }

    @Test
    void fileManagerReadsAreCachedAndWritesInvalidateThem() throws Exception {
        String place = Handcode.path_world_data + "/world_gen/place/minecraft-overworld/0,0.bin";
        // The false flag writes straight to disk; the "b1" entry becomes the single byte 1.
        FileManager.writeBIN(place, List.of("b1"), false);
        assertArrayEquals(new byte[] {1}, GameFixture.bytes(FileManager.readBIN(place)));
        FileManager.writeBIN(place, List.of("b1", "b1"), false);
        assertArrayEquals(new byte[] {1, 1}, GameFixture.bytes(FileManager.readBIN(place)));
        // Written behind FileManager's back, so the cached {1, 1} is still returned.
        Files.write(Path.of(place), new byte[] {2});
        assertArrayEquals(new byte[] {1, 1}, GameFixture.bytes(FileManager.readBIN(place)), "served from the cache");
        // Copying the file onto itself goes through FileManager, which the test expects to drop
        // the cached entry, so the next read sees {2}.
        FileManager.copy(place, place, false);
        assertArrayEquals(new byte[] {2}, GameFixture.bytes(FileManager.readBIN(place)));
        FileManager.rename(place, place + ".old");
        // After a rename the old path reads as an empty buffer rather than failing.
        assertEquals(0, FileManager.readBIN(place).remaining());
        FileManager.writeBIN(place, List.of("i7"), false);
        // An "i" entry is written as four bytes, so "i7" gives 4 remaining.
        assertEquals(4, FileManager.readBIN(place).remaining());
        // At a hard limit of 4 bytes this 4-byte file is expected to read as empty.
        SuperiorTreesConfig.placeRegionHardQuarantineBytes.set(4L);
        assertEquals(0, FileManager.readBIN(place).remaining(), "quarantined");
        FileManager.delete(place);

        String settings = Handcode.path_config + "/#dev/temporary/presets/#vanilla/oak_settings.txt";
        String[] lines = FileManager.readTXT(settings);
        Files.write(Path.of(settings), List.of("changed"));
        // The outside edit is not seen; the cached lines are returned until a FileManager write
        // replaces them.
        assertArrayEquals(lines, FileManager.readTXT(settings));
        FileManager.writeTXT(settings, "rewritten\n", false);
        assertArrayEquals(new String[] {"rewritten"}, FileManager.readTXT(settings));
    }

    @Test
    void detailedDetectionAppendsAreBufferedUntilFlushedOrAppendedWhenTheBufferIsFull() throws Exception {
        String path = Handcode.path_world_data + "/world_gen/detailed_detection/minecraft-overworld/1,1.bin";
        // The true flag buffers the append: 1 byte for "ltrue", 4 for each of the three "i"
        // entries and 2 for "s0" make 15 bytes, none on disk yet.
        FileManager.writeBIN(path, List.of("ltrue", "i5", "i70", "i6", "s0"), true);
        assertEquals(0, Files.size(Path.of(path)));
        // readBIN adds the pending buffered bytes to what is on disk, so readers see 15 bytes
        // before any flush.
        assertEquals(15, FileManager.readBIN(path).remaining(), "pending bytes are read back");
        WriteBehindBinBuffer.flushAllBlocking();
        assertEquals(15, Files.size(Path.of(path)));

        // With a 1-byte cap the 2-byte append skips the buffer and goes straight to disk: 15 + 2 =
        // 17, nothing left buffered.
        SuperiorTreesConfig.writeBehindMaxBufferedBytes.set(1L);
        FileManager.writeBIN(path, List.of("b1", "b2"), true);
        assertEquals(17, Files.size(Path.of(path)));
        assertEquals(0, WriteBehindBinBuffer.getTotalBufferedBytes());
    }

    @Test
    void serverStoppingEndsTheSessionFlushesAndClearsCaches() throws Exception {
        Server.loadMods(game);
        Server.FORGE_BUS.post(new ServerAboutToStartEvent(null));
        AtomicInteger runs = new AtomicInteger();
        Handcode.createDelayedWorks(true, 100, runs::incrementAndGet);
        CountDownLatch blocker = new CountDownLatch(1);
        ExecutorService main = Handcode.thread_main;
        // This task blocks thread_main's worker until the latch is released, so the counting task
        // behind it stays queued when the stop event arrives.
        main.execute(() -> {
            try {
                blocker.await();
            } catch (InterruptedException ignored) {
            }
        });
        // Queued behind the blocked task; if it ran, runs would not stay 0.
        main.execute(runs::incrementAndGet);
        String dd = Handcode.path_world_data + "/world_gen/detailed_detection/minecraft-overworld/0,0.bin";
        WriteBehindBinBuffer.tryBufferDetailedDetectionAppend(dd, dd, new byte[] {4});
        // Loads a place region into the cache so the stop can be seen to empty it.
        PlaceRegionCache.getOrLoad("minecraft-overworld", 0, 0);
        Path place = Path.of(Handcode.path_world_data, "world_gen/place/minecraft-overworld/9,9.bin");
        Path notes = Path.of(Handcode.path_config, "notes.txt");
        Files.createDirectories(place.getParent());
        Files.write(place, new byte[] {1});
        Files.writeString(notes, "cached\n");
        // Both files are read into the caches, then changed on disk, so a read served from a cache
        // surviving the stop would return the old contents.
        FileManager.readBIN(place.toString());
        FileManager.readTXT(notes.toString());
        Files.write(place, new byte[] {2});
        Files.writeString(notes, "changed\n");

        Server.FORGE_BUS.post(new ServerStoppingEvent(null));
        blocker.countDown();
        // A no-op submitted after the blocker is released; waiting on it makes sure any task still
        // queued would have run before runs is checked.
        main.submit(() -> null).get(30, TimeUnit.SECONDS);
        assertEquals(0, runs.get());
        // The buffered 4 was flushed to disk by the stop, not dropped.
        assertArrayEquals(new byte[] {4}, Files.readAllBytes(Path.of(dd)));
        assertEquals(0, WriteBehindBinBuffer.getTotalBufferedBytes());
        assertEquals(0, PlaceRegionCache.getEntryCount());
        assertArrayEquals(new byte[] {2}, GameFixture.bytes(FileManager.readBIN(place.toString())), "nothing cached before the stop is served");
        assertArrayEquals(new String[] {"changed"}, FileManager.readTXT(notes.toString()));

        // A full run after the stop must still write region progress and the entity list, so the
        // stop leaves the mod able to run again.
        Server.run(game, 0, 2);
        assertTrue(Files.isRegularFile(game.resolve("world/data/superior_trees_region_progress.dat")));
        assertTrue(Files.isRegularFile(game.resolve("world/entities/minecraft-overworld.txt")));
    }
}
