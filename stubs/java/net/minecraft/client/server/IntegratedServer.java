// Stand-in for the host's IntegratedServer, written from the project's calls.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelStorageSource;

/**
 * The server of a singleplayer world, run by the client over the world's folder. It is not dedicated, serves
 * one player, and is not opened to others.
 */
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(LevelStorageSource.LevelStorageAccess storage) {
        super(storage.getLevelPath());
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
        return false;
    }
}
