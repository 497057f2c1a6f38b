// Stand-in for the doomsday_decoration mod's PortedBlock, written from the project's calls.
package net.mcreator.doomsdaydecoration.port;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** The mod's plain decoration blocks; the project knows them by the class name of {@link FacingWaterlogged}. */
public final class PortedBlock {
    private PortedBlock() {
    }

    /** A decoration block that faces one of the four sides and may stand in water. */
    public static class FacingWaterlogged extends Block {
        public FacingWaterlogged(BlockBehaviour.Properties properties) {
            super(properties);
            registerDefaultState(defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                    .setValue(BlockStateProperties.WATERLOGGED, false));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.WATERLOGGED);
        }
    }
}
