// Stand-in for the host's TickTask, written from the project's calls.
package net.minecraft.server;

/** Work for the server to do once it has reached a tick. */
public record TickTask(int tick, Runnable runnable) implements Runnable {
    @Override
    public void run() {
        runnable.run();
    }
}
