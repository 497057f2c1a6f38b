// Stand-in for the b7_furniture mod's StorageBlock, written from the project's calls.
package de.morau.dtcfurniture.block;

import java.util.List;

import de.morau.dtcfurniture.blockentity.StorageBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A piece of storage furniture with nine slots of its own ({@link StorageBlockEntity}); a click opens them in
 * a one-row chest menu.
 */
public class StorageBlock extends Block implements EntityBlock {
    public StorageBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.HORIZONTAL_FACING);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StorageBlockEntity(pos, state);
    }

    @Override
    public boolean hasBlockEntity() {
        return true;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (level.getBlockEntity(pos) instanceof StorageBlockEntity storage) {
            player.openMenu(new SimpleMenuProvider(
                    (containerId, inventory, opener) -> new ChestMenu(MenuType.GENERIC_9x1, containerId, inventory,
                            storage, 1),
                    Component.translatable("container.b7_furniture.storage")));
        }
        return InteractionResult.SUCCESS;
    }

    /** The point of the block (0..1 inside it) in the model's own frame, which faces north. */
    public static Vec3 toModel(BlockState state, Vec3 local) {
        return switch (state.getValue(BlockStateProperties.HORIZONTAL_FACING)) {
            case EAST -> new Vec3(local.z, local.y, 1 - local.x);
            case SOUTH -> new Vec3(1 - local.x, local.y, 1 - local.z);
            case WEST -> new Vec3(1 - local.z, local.y, local.x);
            default -> local;
        };
    }

    /** The index of the part whose box (model pixels) holds the hit point, or -1. */
    public static int partAt(BlockState state, List<AABB> parts, BlockPos pos, Vec3 hit, BlockEntity blockEntity) {
        Vec3 model = toModel(state, hit.subtract(pos.getX(), pos.getY(), pos.getZ())).scale(16);
        for (int part = 0; part < parts.size(); part++) {
            if (parts.get(part).inflate(1.0E-3).contains(model)) return part;
        }
        return -1;
    }
}
