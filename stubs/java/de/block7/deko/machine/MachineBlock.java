// Stand-in for the b7_furniture mod's MachineBlock, written from the project's calls.
package de.block7.deko.machine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * A machine: a column of cells, each a block of this kind whose {@link #part} counts the cells up from the
 * anchor (part 0), all sharing one machine {@link #state} (for example a door shut or open).
 */
public class MachineBlock extends Block {
    /** The spec being built into the block's state definition, read while the Block constructor runs. */
    private static final ThreadLocal<Spec> BUILDING = new ThreadLocal<>();

    public final Spec spec;
    /** The cell's index within the machine, 0 at the anchor. */
    public final IntegerProperty part;
    /** The machine's state, the same on every cell. */
    public final IntegerProperty state;

    public MachineBlock(Spec spec, BlockBehaviour.Properties properties) {
        super(building(spec, properties));
        BUILDING.remove();
        this.spec = spec;
        this.part = (IntegerProperty) stateDefinition.getProperty("part");
        this.state = (IntegerProperty) stateDefinition.getProperty("state");
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
    }

    private static BlockBehaviour.Properties building(Spec spec, BlockBehaviour.Properties properties) {
        BUILDING.set(spec);
        return properties;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        Spec building = BUILDING.get();
        builder.add(BlockStateProperties.HORIZONTAL_FACING, IntegerProperty.create("part", 0, building.cells - 1),
                IntegerProperty.create("state", 0, building.states - 1));
    }

    /** The anchor cell of the machine that the cell at the position belongs to. */
    public BlockPos anchorOf(BlockPos pos, BlockState cell) {
        return pos.below(cell.getValue(part));
    }

    /** The positions of the machine's cells, anchor first. */
    public List<BlockPos> cells(BlockPos anchor, Direction facing) {
        List<BlockPos> cells = new ArrayList<>();
        for (int index = 0; index < spec.cells; index++) cells.add(anchor.offset(0, index, 0));
        return cells;
    }

    public int machineState(BlockState cell) {
        return cell.getValue(state);
    }

    /** Switches every cell of the machine that the position belongs to into the state. */
    public void setMachineState(LevelAccessor level, BlockPos pos, BlockState cell, int value) {
        if (!(level instanceof Level world)) return;
        BlockPos anchor = anchorOf(pos, cell);
        for (BlockPos at : cells(anchor, cell.getValue(BlockStateProperties.HORIZONTAL_FACING))) {
            BlockState current = world.getBlockState(at);
            if (current.getBlock() == this) world.setBlock(at, current.setValue(state, value), 3);
        }
    }

    /**
     * What a machine is: its cells, its states, whether a player toggles it, and its model boxes by state,
     * then by part ({x1, y1, z1, x2, y2, z2} in model pixels, facing north).
     */
    public static final class Spec {
        public final int cells;
        public final int states;
        public final boolean toggle;
        public final List<List<List<double[]>>> boxesByState;

        public Spec(int cells, int states, boolean toggle, List<List<List<double[]>>> boxesByState) {
            this.cells = cells;
            this.states = states;
            this.toggle = toggle;
            this.boxesByState = boxesByState;
        }
    }
}
