/*
 * Stand-in for the tree mod's Handcode: its paths, its main executor, and its delayed works,
 * scheduled on thread_delay (delay x 50 ms) or queued on delayed_works for the tick runner.
 */
package tannyjung.tanshugetrees_handcode;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Handcode {
    public static String path_config;
    public static String path_world_data;
    public static ExecutorService thread_main = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), r -> {
        Thread thread = new Thread(r, "tanshugetrees-main");
        thread.setDaemon(true);
        return thread;
    });
    private static ScheduledExecutorService thread_delay = new ScheduledThreadPoolExecutor(1, r -> {
        Thread thread = new Thread(r, "tanshugetrees-delay");
        thread.setDaemon(true);
        return thread;
    });
    private static Collection<AbstractMap.SimpleEntry<Runnable, Integer>> delayed_works = new ConcurrentLinkedQueue<>();

    public static void createDelayedWorks(boolean in_thread, int delay, Runnable work) {
        if (in_thread) {
            thread_delay.schedule(work, delay * 50L, TimeUnit.MILLISECONDS);
        } else {
            delayed_works.add(new AbstractMap.SimpleEntry<>(work, delay));
        }
    }

    /** The per-tick runner: counts each queued work down and runs it when it reaches zero. */
    public static void tick() {
        runDue(delayed_works);
    }

    public static void runDue(Collection<AbstractMap.SimpleEntry<Runnable, Integer>> queue) {
        for (AbstractMap.SimpleEntry<Runnable, Integer> entry : queue) {
            entry.setValue(entry.getValue() - 1);
            if (entry.getValue() <= 0 && queue.remove(entry) && entry.getKey() != null) {
                entry.getKey().run();
            }
        }
    }
}
