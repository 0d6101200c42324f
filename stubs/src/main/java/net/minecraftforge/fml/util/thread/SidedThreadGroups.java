/* Stand-in for Forge's SidedThreadGroups: SERVER is the server thread's group. */
package net.minecraftforge.fml.util.thread;

public final class SidedThreadGroups {
    public static final ThreadGroup SERVER = new ThreadGroup("SERVER");

    private SidedThreadGroups() {
    }
}
