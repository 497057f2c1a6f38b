// Stand-in for the host's ServerLifecycleHooks, written from the project's calls.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

/** The server that is running in this game, if any. */
public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    /** Null while no server runs. */
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Called by the server when it starts (with itself) and once it has stopped (with null). */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
