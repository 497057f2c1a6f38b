// Stand-in for the host's BlockEvent, written from the project's calls.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.util.BlockSnapshot;

/** Posted on the game bus about a block in a level. */
public abstract class BlockEvent extends Event {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    protected BlockEvent(Level level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    /**
     * An entity (a player, or none) is placing a block; posted once the block is in place. Cancelled, the
     * placing is undone.
     */
    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
        private final Entity entity;

        /**
         * No placed-against state or snapshot is taken here, unlike NeoForge's EntityPlaceEvent,
         * which is built from a BlockSnapshot and the state placed against and reads the level and
         * position from that snapshot.
         */
        public EntityPlaceEvent(Level level, BlockPos pos, BlockState placedBlock, Entity entity) {
            super(level, pos, placedBlock);
            this.entity = entity;
        }

        /** The placing entity, or null. */
        public Entity getEntity() {
            return entity;
        }

        public BlockState getPlacedBlock() {
            return getState();
        }
    }

    /**
     * An entity is placing several blocks at once (both halves of a bed or a door); posted once they are
     * all in place, about the first, with a snapshot of each replaced position. Cancelled, the placing is
     * undone.
     */
    public static class EntityMultiPlaceEvent extends EntityPlaceEvent {
        private final List<BlockSnapshot> replacedBlockSnapshots;

        /** {@code replacedBlockSnapshots}: not empty, the first one is the position the event is about. */
        public EntityMultiPlaceEvent(Level level, List<BlockSnapshot> replacedBlockSnapshots, Entity entity) {
            super(level, replacedBlockSnapshots.getFirst().getPos(),
                    level.getBlockState(replacedBlockSnapshots.getFirst().getPos()), entity);
            this.replacedBlockSnapshots = List.copyOf(replacedBlockSnapshots);
        }

        public List<BlockSnapshot> getReplacedBlockSnapshots() {
            return replacedBlockSnapshots;
        }
    }
}
