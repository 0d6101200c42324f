/*
 * Accumulates call counts and nanosecond durations for timed Tan operations in two groups. Phase 3
 * covers tree location start and run, placer start and detailed detection. Phase 4 covers
 * placement, fast-path binary writes and write-behind flushes, plus flushed bytes. The record
 * methods only add to LongAdders, so any thread may call them. maybeLog checks each group on its
 * own: if the phase is active, its debug flag is set and its interval has elapsed, it drains that
 * group's counters and logs one summary line, so each line covers only work since the previous
 * drain.
 */
package com.valnera.superiortrees.perf;

import com.valnera.superiortrees.SuperiorTreesMod;
import com.valnera.superiortrees.config.SuperiorTreesConfig;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.server.MinecraftServer;

/**
 * Optional timing aggregator for Tan's phase 3/4 Tans calls.
 */
public final class TansTimings {
	/**
	 * Counters come in pairs: Calls counts invocations and Nanos sums their durations, and each
	 * record method updates its matching pair.
	 */
	private static final LongAdder treeLocationStartCalls = new LongAdder();
	private static final LongAdder treeLocationStartNanos = new LongAdder();

	private static final LongAdder treeLocationRunCalls = new LongAdder();
	private static final LongAdder treeLocationRunNanos = new LongAdder();

	private static final LongAdder treePlacerStartCalls = new LongAdder();
	private static final LongAdder treePlacerStartNanos = new LongAdder();

	private static final LongAdder treePlacerTestDetailedDetectionCalls = new LongAdder();
	private static final LongAdder treePlacerTestDetailedDetectionNanos = new LongAdder();

	private static final LongAdder treePlacerPlaceCalls = new LongAdder();
	private static final LongAdder treePlacerPlaceNanos = new LongAdder();

	private static final LongAdder fileManagerWriteBinFastPathCalls = new LongAdder();
	private static final LongAdder fileManagerWriteBinFastPathNanos = new LongAdder();

	private static final LongAdder writeBehindFlushCalls = new LongAdder();
	private static final LongAdder writeBehindFlushNanos = new LongAdder();
	private static final LongAdder writeBehindFlushBytes = new LongAdder();

	/**
	 * Last log time in ms for each phase; 0 means not yet logged, so the first eligible check logs
	 * without waiting.
	 */
	private static final AtomicLong lastPhase3LogMs = new AtomicLong(0L);
	private static final AtomicLong lastPhase4LogMs = new AtomicLong(0L);

	private TansTimings() {}

	public static void recordTreeLocationStart(long durationNanos) {
		treeLocationStartCalls.increment();
		treeLocationStartNanos.add(durationNanos);
	}

	public static void recordTreeLocationRun(long durationNanos) {
		treeLocationRunCalls.increment();
		treeLocationRunNanos.add(durationNanos);
	}

	public static void recordTreePlacerStart(long durationNanos) {
		treePlacerStartCalls.increment();
		treePlacerStartNanos.add(durationNanos);
	}

	public static void recordTreePlacerTestDetailedDetection(long durationNanos) {
		treePlacerTestDetailedDetectionCalls.increment();
		treePlacerTestDetailedDetectionNanos.add(durationNanos);
	}

	public static void recordTreePlacerPlace(long durationNanos) {
		treePlacerPlaceCalls.increment();
		treePlacerPlaceNanos.add(durationNanos);
	}

	public static void recordFileManagerWriteBinFastPath(long durationNanos) {
		fileManagerWriteBinFastPathCalls.increment();
		fileManagerWriteBinFastPathNanos.add(durationNanos);
	}

	/**
	 * Bytes are summed alongside time so the phase 4 line can show total volume flushed in the
	 * window.
	 */
	public static void recordWriteBehindFlush(long durationNanos, long bytesWritten) {
		writeBehindFlushCalls.increment();
		writeBehindFlushNanos.add(durationNanos);
		writeBehindFlushBytes.add(bytesWritten);
	}

	public static void maybeLog(MinecraftServer server) {
		if (server == null) {
			return;
		}
		// The two phases are gated and throttled separately, so one may log while the other does
		// not.
		maybeLogPhase3();
		maybeLogPhase4();
	}

	private static void maybeLogPhase3() {
		if (!SuperiorTreesConfig.isPhase3Active() || !SuperiorTreesConfig.phase3DebugTimings.get()) {
			return;
		}
		long now = System.currentTimeMillis();
		// A zero or negative interval turns phase 3 logging off, and the counters keep
		// accumulating without being drained until it is turned back on.
		long intervalMs = SuperiorTreesConfig.phase3TimingLogSeconds.get() * 1000L;
		if (intervalMs <= 0L) {
			return;
		}
		long last = lastPhase3LogMs.get();
		if (last != 0L && now - last < intervalMs) {
			return;
		}
		// Only the thread that wins the compare-and-set drains and logs, so concurrent callers
		// cannot duplicate a window.
		if (!lastPhase3LogMs.compareAndSet(last, now)) {
			return;
		}

		// sumThenReset drains each adder in turn; a record that races with this can land in either
		// window, and its Calls and Nanos parts may fall into different windows because they are
		// reset separately.
		long tlsCalls = treeLocationStartCalls.sumThenReset();
		long tlsNanos = treeLocationStartNanos.sumThenReset();
		long tlrCalls = treeLocationRunCalls.sumThenReset();
		long tlrNanos = treeLocationRunNanos.sumThenReset();
		long tpsCalls = treePlacerStartCalls.sumThenReset();
		long tpsNanos = treePlacerStartNanos.sumThenReset();
		long tddCalls = treePlacerTestDetailedDetectionCalls.sumThenReset();
		long tddNanos = treePlacerTestDetailedDetectionNanos.sumThenReset();
		// The counters are already reset at this point, so an empty window logs nothing but still
		// advances the timer.
		if (tlsCalls + tlrCalls + tpsCalls + tddCalls == 0L) {
			return;
		}

		// Durations print as whole milliseconds, truncated; for example 2,500,000 ns prints as
		// 2ms.
		SuperiorTreesMod.LOGGER.info("Phase3 timings ({}s): TL.start {} calls, {}ms; TL.run {} calls, {}ms; TP.start {} calls, {}ms; TP.dd {} calls, {}ms",
				SuperiorTreesConfig.phase3TimingLogSeconds.get(),
				tlsCalls, nanosToMillis(tlsNanos),
				tlrCalls, nanosToMillis(tlrNanos),
				tpsCalls, nanosToMillis(tpsNanos),
				tddCalls, nanosToMillis(tddNanos));
	}

	private static void maybeLogPhase4() {
		if (!SuperiorTreesConfig.isPhase4Active() || !SuperiorTreesConfig.phase4DebugTimings.get()) {
			return;
		}
		long now = System.currentTimeMillis();
		long intervalMs = SuperiorTreesConfig.phase4TimingLogSeconds.get() * 1000L;
		if (intervalMs <= 0L) {
			return;
		}
		long last = lastPhase4LogMs.get();
		if (last != 0L && now - last < intervalMs) {
			return;
		}
		if (!lastPhase4LogMs.compareAndSet(last, now)) {
			return;
		}

		long tpPlaceCalls = treePlacerPlaceCalls.sumThenReset();
		long tpPlaceNanos = treePlacerPlaceNanos.sumThenReset();
		long fmWriteCalls = fileManagerWriteBinFastPathCalls.sumThenReset();
		long fmWriteNanos = fileManagerWriteBinFastPathNanos.sumThenReset();
		long flushCalls = writeBehindFlushCalls.sumThenReset();
		long flushNanos = writeBehindFlushNanos.sumThenReset();
		long flushBytes = writeBehindFlushBytes.sumThenReset();
		// Byte totals do not count toward the emptiness check; only call counts decide whether
		// phase 4 logs.
		if (tpPlaceCalls + fmWriteCalls + flushCalls == 0L) {
			return;
		}

		SuperiorTreesMod.LOGGER.info("Phase4 timings ({}s): TP.place {} calls, {}ms; FM.writeBIN(fast) {} calls, {}ms; WB.flush {} calls, {}ms, {} bytes",
				SuperiorTreesConfig.phase4TimingLogSeconds.get(),
				tpPlaceCalls, nanosToMillis(tpPlaceNanos),
				fmWriteCalls, nanosToMillis(fmWriteNanos),
				flushCalls, nanosToMillis(flushNanos),
				flushBytes);
	}

	private static long nanosToMillis(long nanos) {
		// Integer division truncates, so 1,999,999 ns gives 1.
		return nanos / 1_000_000L;
	}
}
