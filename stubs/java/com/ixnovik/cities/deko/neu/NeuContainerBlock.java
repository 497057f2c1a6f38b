// Stand-in for the b7_cities mod's NeuContainerBlock, written from the project's calls.
package com.ixnovik.cities.deko.neu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;

/** A b7_cities container block, such as its safe, facing one of the four sides; a click opens its slots. */
public class NeuContainerBlock extends Block implements EntityBlock {
    private final NeuContainerBlockEntity.Def def;

    public NeuContainerBlock(BlockBehaviour.Properties properties, NeuContainerBlockEntity.Def def) {
        super(properties);
        this.def = def;
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
    }

    /** What kind of container this block is. */
    NeuContainerBlockEntity.Def def() {
        return def;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.HORIZONTAL_FACING);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NeuContainerBlockEntity(pos, state);
    }

    @Override
    public boolean hasBlockEntity() {
        return true;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof NeuContainerBlockEntity container) {
            container.unpackLootTable(player);
            player.openMenu(new SimpleMenuProvider((id, inventory, opener) -> container.createMenu(id, inventory),
                    getName()));
        }
        return InteractionResult.SUCCESS;
    }
}
