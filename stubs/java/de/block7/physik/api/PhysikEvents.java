// Stand-in for the b7_physik mod's PhysikEvents, written from the project's calls.
package de.block7.physik.api;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Events the physics mod posts on the game bus. */
public final class PhysikEvents {
    private PhysikEvents() {
    }

    /** A player is about to pick up a block; cancelled, the block stays. */
    public static class PickUp extends Event implements ICancellableEvent {
        private final ServerPlayer player;
        private final BlockState state;

        public PickUp(ServerPlayer player, BlockState state) {
            this.player = player;
            this.state = state;
        }

        public ServerPlayer player() {
            return player;
        }

        public BlockState state() {
            return state;
        }
    }
}
