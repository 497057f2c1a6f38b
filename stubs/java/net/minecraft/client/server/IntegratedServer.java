// Stand-in for the host's IntegratedServer, written from the project's calls.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelStorageSource;

/**
 * The server of a singleplayer world, run by the client over the world's folder. It is not dedicated, serves
 * one player, and is not opened to others.
 */
public class IntegratedServer extends MinecraftServer {
    private final String owner;

    public IntegratedServer(LevelStorageSource.LevelStorageAccess storage, String owner) {
        super(storage.getLevelPath());
        this.owner = owner;
    }

    @Override
    public boolean isSingleplayerOwner(String name) {
        return owner.equals(name);
    }

    /** Ready once it has started and runs. */
    public boolean isReady() {
        return isRunning();
    }

    public boolean isDedicatedServer() {
        return false;
    }

    public boolean isSingleplayer() {
        return true;
    }

    public boolean isPublished() {
        // Always false in this stub, so the world never counts as opened to LAN; the game's class
        // reports true once it has been published on a port.
        return false;
    }
}
