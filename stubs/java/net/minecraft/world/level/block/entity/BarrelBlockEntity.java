// Stand-in for the host's BarrelBlockEntity, written from the project's calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** The 27 slots of a barrel; the barrel shows itself open while someone has it open. */
public class BarrelBlockEntity extends RandomizableContainerBlockEntity {
    private NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);
    private int openCount;

    public BarrelBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    @Override
    public int getContainerSize() {
        return 27;
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.barrel");
    }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        return new ChestMenu(MenuType.GENERIC_9x3, containerId, inventory, this, 3);
    }

    /** The menu over the barrel, for the block's click. */
    public AbstractContainerMenu createMenuFor(int containerId, Inventory inventory) {
        return createMenu(containerId, inventory);
    }

    @Override
    public void startOpen(ContainerUser user) {
        // The host counts openers through an openers counter and plays open and close sounds; this
        // stub keeps a plain count and only flips OPEN.
        if (openCount++ == 0) setOpen(true);
    }

    @Override
    public void stopOpen(ContainerUser user) {
        if (openCount > 0 && --openCount == 0) setOpen(false);
    }

    private void setOpen(boolean open) {
        BlockState state = level == null ? null : level.getBlockState(getBlockPos());
        if (state != null && state.hasProperty(BarrelBlock.OPEN)) level.setBlock(getBlockPos(), state.setValue(BarrelBlock.OPEN, open), 3);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        items = NonNullList.withSize(27, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input, items);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, items);
    }
}
