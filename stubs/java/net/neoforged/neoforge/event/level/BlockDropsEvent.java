// Stand-in for the host's BlockDropsEvent, written from the project's calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Posted on the game bus when a destroyed block is about to drop its items; cancelled, nothing drops.
 */
public class BlockDropsEvent extends BlockEvent implements ICancellableEvent {
    /**
     * No drop list or experience is carried here, unlike NeoForge's event, which holds the item
     * entities about to drop so listeners can change them.
     */
    private final BlockEntity blockEntity;
    private final Entity breaker;
    private final ItemStack tool;

    /**
     * {@code state}: the block's state before it was destroyed; {@code blockEntity} and {@code breaker}
     * may be null; {@code tool} is the stack the block was broken with (empty when none).
     */
    public BlockDropsEvent(ServerLevel level, BlockPos pos, BlockState state, BlockEntity blockEntity,
            Entity breaker, ItemStack tool) {
        super(level, pos, state);
        this.blockEntity = blockEntity;
        this.breaker = breaker;
        this.tool = tool;
    }

    /** The block's block entity, or null. */
    public BlockEntity getBlockEntity() {
        return blockEntity;
    }

    /** The entity that broke the block, or null. */
    public Entity getBreaker() {
        return breaker;
    }

    public ItemStack getTool() {
        return tool;
    }
}
