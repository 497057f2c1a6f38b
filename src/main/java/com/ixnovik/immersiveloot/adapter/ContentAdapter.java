package com.ixnovik.immersiveloot.adapter;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.BlockGetter;

/** Optional provider integration. Unknown content always uses the generic behavior. */
public interface ContentAdapter {
    String modId();

    /** True when the provider inventory is used as the UI owner. */
    default boolean usesNativeInventory() {
        return false;
    }

    /**
     * Per-block override. The default ignores the id and uses the provider-wide answer.
     */
    default boolean usesNativeInventory(Identifier blockId) {
        return usesNativeInventory();
    }

    /** False when DIL should store loot while the provider mod owns all open/close mechanics. */
    default boolean ownMechanism(Identifier blockId) {
        return !usesNativeInventory(blockId);
    }

    /**
     * By default the clicked block is its own anchor. Implementations may return another position
     * that owns it.
     */
    default BlockPos anchor(BlockGetter level, BlockPos clicked) {
        return clicked;
    }
}
