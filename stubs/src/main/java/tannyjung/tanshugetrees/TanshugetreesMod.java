/* Stand-in for the tree mod's main class: its logger and its server work queue, run by tick(). */
package tannyjung.tanshugetrees;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraftforge.fml.util.thread.SidedThreadGroups;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import tannyjung.tanshugetrees_handcode.Handcode;

public class TanshugetreesMod {
    public static final Logger LOGGER = LogManager.getLogger("tanshugetrees");
    private static final Collection<AbstractMap.SimpleEntry<Runnable, Integer>> workQueue = new ConcurrentLinkedQueue<>();

    public static void queueServerWork(int tick, Runnable action) {
        if (Thread.currentThread().getThreadGroup() == SidedThreadGroups.SERVER) {
            workQueue.add(new AbstractMap.SimpleEntry<>(action, tick));
        }
    }

    /**
     * tick() runs only when called directly; nothing here subscribes it to a server tick event.
     */
    public static void tick() {
        Handcode.runDue(workQueue);
    }
}
