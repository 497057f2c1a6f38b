// Stand-in for the host's BlockItem, written from the project's calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/** The item form of a block. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    /**
     * Places the block against the clicked face, unless something stands there or a place listener refuses
     * it; a placed block uses up one item.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos().relative(context.getClickedFace());
        if (!level.getBlockState(pos).canBeReplaced()) return InteractionResult.FAIL;
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        BlockState before = level.getBlockState(pos);
        // The game's BlockItem asks the block for its placement state from the context, such as
        // facing, rather than using the default state.
        BlockState placed = block.defaultBlockState();
        level.setBlock(pos, placed, 3);
        if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, placed, context.getPlayer())).isCanceled()) {
            level.setBlock(pos, before, 3);
            return InteractionResult.FAIL;
        }
        // This always uses an item, while in the game a player in creative mode keeps it.
        context.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }
}
