// Stand-in for the host's ChestBlock, written from the project's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A chest, alone or as half of a double chest. A click opens it, one row of nine per nine slots, unless a
 * solid block stands on it.
 */
public class ChestBlock extends Block implements EntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<ChestType> TYPE = BlockStateProperties.CHEST_TYPE;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public ChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(TYPE, ChestType.SINGLE)
                .setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, TYPE, WATERLOGGED);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ChestBlockEntity(pos, state);
    }

    @Override
    public boolean hasBlockEntity() {
        return true;
    }

    /** The side the other half lies on: a left half's partner is a quarter turn clockwise from its facing. */
    public static Direction getConnectedDirection(BlockState state) {
        Direction facing = state.getValue(FACING);
        return state.getValue(TYPE) == ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise();
    }

    public static BlockPos getConnectedBlockPos(BlockPos pos, BlockState state) {
        return pos.relative(getConnectedDirection(state));
    }

    /**
     * The host also counts a cat sitting on the chest as blocking it; this stub checks only the
     * block above.
     */
    public static boolean isChestBlockedAt(LevelAccessor level, BlockPos pos) {
        return isBlockedChestByBlock(level, pos);
    }

    /** A solid block right above keeps the lid shut. */
    private static boolean isBlockedChestByBlock(BlockGetter level, BlockPos pos) {
        return level.getBlockState(pos.above()).blocksMotion();
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (isChestBlockedAt(level, pos)) return InteractionResult.SUCCESS;
        if (level.isClientSide() || !(level.getBlockEntity(pos) instanceof ChestBlockEntity chest)) return InteractionResult.SUCCESS;
        Container container = chest;
        int rows = 3;
        if (state.getValue(TYPE) != ChestType.SINGLE) {
            BlockPos other = getConnectedBlockPos(pos, state);
            // If the partner is blocked, this stub still opens this half alone as three rows,
            // whereas the host opens neither half.
            if (level.getBlockEntity(other) instanceof ChestBlockEntity partner && !isChestBlockedAt(level, other)) {
                container = state.getValue(TYPE) == ChestType.RIGHT ? new CompoundContainer(chest, partner)
                        : new CompoundContainer(partner, chest);
                rows = 6;
            }
        }
        Container shown = container;
        int shownRows = rows;
        // The host also counts the opening in the player's stats and angers nearby piglins; this
        // stub does neither.
        chest.unpackLootTable(player);
        player.openMenu(new SimpleMenuProvider((id, inventory, opener) -> new ChestMenu(
                shownRows == 6 ? MenuType.GENERIC_9x6 : MenuType.GENERIC_9x3, id, inventory, shown, shownRows),
                getName()));
        return InteractionResult.SUCCESS;
    }
}
