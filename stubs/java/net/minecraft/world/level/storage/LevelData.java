// Stand-in for the host's LevelData, written from the project's calls.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

/** What a level keeps about itself: where players appear. */
public class LevelData {
    private RespawnData respawn = new RespawnData(new BlockPos(0, 64, 0), 0.0F, 0.0F);

    public RespawnData getRespawnData() {
        return respawn;
    }

    /** The spawn point and the way a player faces there. */
    public record RespawnData(BlockPos pos, float yaw, float pitch) {
    }
}
