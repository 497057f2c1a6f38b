// Stand-in for the b7_settlements mod's LootNodeInteractionService, written from the project's calls.
package de.sevendaystocraft.settlements.runtime.loot;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The loot nodes that settlements author into the buildings they generate. The stand-in generates no
 * settlements, so no block is such a node and nothing opens here.
 */
public final class LootNodeInteractionService {
    /** Whether the hit block was a settlement loot node and its withdrawal menu opened. */
    public boolean openAuthoredNode(ServerPlayer player, BlockHitResult hit) {
        return false;
    }
}
