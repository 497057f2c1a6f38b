/*
 * Listens at high priority for Physik pick-up events, cancels any whose block state LootReset says
 * still holds loot, and counts each cancellation.
 */
package com.ixnovik.immersiveloot;

import de.block7.physik.api.PhysikEvents;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Vetoes Physik pick-ups of blocks that still hold loot.
 */
final class PhysikGuard {
    /**
     * Number of pick-ups vetoed so far.
     */
    static volatile int cancelled;

    private PhysikGuard() {}

    static void install() {
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, PhysikGuard::pickUp);
    }

    // Registered manually in install().
    static void pickUp(PhysikEvents.PickUp event) {
        ServerLevel level = event.player().level();
        if (level instanceof ServerLevel && LootReset.holdsLoot(level, event.state())) {
            event.setCanceled(true);
            cancelled++;
        }
    }

    /**
     * Applies the same test as pickUp without cancelling or counting anything.
     */
    static boolean wouldCancel(ServerLevel level, BlockState state) {
        return LootReset.holdsLoot(level, state);
    }
}
