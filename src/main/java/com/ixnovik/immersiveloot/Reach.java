package com.ixnovik.immersiveloot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/** Container-reach distance: how close a player must be to open the container they click. */
public final class Reach {
    /** Opens granted via another cell of a multi-block machine, not the touched cell itself. */
    public static volatile long viaCell;

    private Reach() {}

    /**
     * True when the player may open {@code clicked}. The vanilla interaction range is
     * checked against the touched cell first; when that fails, reach is granted if any
     * other cell of the same multi-block machine is within range, so opening a machine
     * does not depend on which exact cell was picked.
     */
    public static boolean block(Player player, BlockPos clicked, double vanilla) {
        // The vanilla range check on the touched cell comes first. The machine lookup runs only
        // when it fails.
        if (player.isWithinBlockInteractionRange(clicked, vanilla)) return true;
        Level level = player.level();
        // An unloaded chunk denies reach without reading block state.
        if (level == null || !level.hasChunkAt(clicked)) return false;
        Block touched = level.getBlockState(clicked).getBlock();
        if (!MachineLoot.machine(touched)) return false; // single-block: untouched
        // Every cell of the machine is tried, starting from the anchor of the clicked cell. Any
        // one cell in range is enough.
        for (BlockPos cell : MachineLoot.cells(level, MachineLoot.anchor(level, clicked))) {
            if (player.isWithinBlockInteractionRange(cell, vanilla)) {
                // Counted only when reach came from a cell other than the touched one.
                viaCell++;
                return true;
            }
        }
        return false;
    }
}
