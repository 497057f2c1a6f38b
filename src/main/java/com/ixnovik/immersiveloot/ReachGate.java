package com.ixnovik.immersiveloot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/** Container-reach decision. */
final class ReachGate {
    /** When set, the reach check is skipped and every open is allowed. */
    static boolean lifted;

    private ReachGate() {}

    /**
     * When lifted is set, Reach.block is never called, so viaCell is not counted either.
     */
    static boolean within(Player player, BlockPos clicked, double vanilla) {
        return lifted || Reach.block(player, clicked, vanilla);
    }
}
