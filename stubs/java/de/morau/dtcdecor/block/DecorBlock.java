// Stand-in for the b7_decor mod's DecorBlock, written from the project's calls.
package de.morau.dtcdecor.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * A plain decoration block: it faces one of the four sides and may stand in water. A shelf-like block also
 * has an integer "leer" property (0 up to its maximum) that shows how empty it looks.
 */
public class DecorBlock extends Block {
    /** The leer maximum of the block being built; read once by createBlockStateDefinition. */
    private static final ThreadLocal<Integer> BUILDING_LEER = new ThreadLocal<>();

    public DecorBlock(BlockBehaviour.Properties properties) {
        this(properties, 0);
    }

    /** leerMax above 0 gives the block a "leer" property with the values 0..leerMax. */
    public DecorBlock(BlockBehaviour.Properties properties, int leerMax) {
        super(building(properties, leerMax));
        BlockState initial = defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                .setValue(BlockStateProperties.WATERLOGGED, false);
        if (getStateDefinition().getProperty("leer") instanceof IntegerProperty leer) initial = initial.setValue(leer, 0);
        registerDefaultState(initial);
    }

    private static BlockBehaviour.Properties building(BlockBehaviour.Properties properties, int leerMax) {
        BUILDING_LEER.set(leerMax);
        return properties;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        Integer leerMax = BUILDING_LEER.get();
        BUILDING_LEER.remove();
        builder.add(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.WATERLOGGED);
        if (leerMax != null && leerMax > 0) builder.add(IntegerProperty.create("leer", 0, leerMax));
    }
}
