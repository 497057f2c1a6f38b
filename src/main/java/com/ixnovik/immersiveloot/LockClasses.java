/*
 * Converts a block state to its registry id string and classifies it through FurnitureDamageLocks.
 * The secure check uses the raw id, while the vending check first passes the id through
 * DecorProviders.legacy.
 */
package com.ixnovik.immersiveloot;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

/** Base lockpicking time in seconds per block: secure 28, vending 12, otherwise 18. */
final class LockClasses {
    private LockClasses() {}

    static int baseSeconds(BlockState state) {
        // A null state falls back to the 18-second default without any registry lookup.
        return state == null ? 18 : baseSeconds(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
    }

    static int baseSeconds(String id) {
        if (id == null) return 18;
        if (FurnitureDamageLocks.isSecureBlock(id)) return 28;
        return FurnitureDamageLocks.vendingBlockIds().contains(DecorProviders.legacy(id)) ? 12 : 18;
    }
}
