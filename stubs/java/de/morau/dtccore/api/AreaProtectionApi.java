// Stand-in for the b7_core mod's AreaProtectionApi, written from the project's calls.
package de.morau.dtccore.api;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Protected areas. No area is ever declared here, so nothing is denied. */
public final class AreaProtectionApi {
    private AreaProtectionApi() {
    }

    /** What a player is about to do in an area. */
    public enum Operation {
        BREAK
    }

    public static boolean isDenied(Level level, BlockPos pos, Operation operation, Player player) {
        return false;
    }
}
