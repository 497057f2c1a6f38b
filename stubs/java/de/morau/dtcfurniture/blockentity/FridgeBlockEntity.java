// Stand-in for the b7_furniture mod's FridgeBlockEntity, written from the project's calls.
package de.morau.dtcfurniture.blockentity;

import de.morau.dtcfurniture.block.FridgeBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A fridge's slots; its door opens with the first menu and shuts with the last, through the block's open state. */
public class FridgeBlockEntity extends StorageBlockEntity {
    public FridgeBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    @Override
    public void onOpen(Level level, BlockPos pos, BlockState state) {
        setDoor(level, pos, state, true);
    }

    @Override
    public void onClose(Level level, BlockPos pos, BlockState state) {
        setDoor(level, pos, state, false);
    }

    private static void setDoor(Level level, BlockPos pos, BlockState state, boolean open) {
        if (state.hasProperty(FridgeBlock.OPEN)) level.setBlock(pos, state.setValue(FridgeBlock.OPEN, open), 3);
    }
}
