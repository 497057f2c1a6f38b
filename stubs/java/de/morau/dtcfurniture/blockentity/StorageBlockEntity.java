// Stand-in for the b7_furniture mod's StorageBlockEntity, written from the project's calls.
package de.morau.dtcfurniture.blockentity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** The nine slots of a storage block. */
public class StorageBlockEntity extends RandomizableContainerBlockEntity {
    private static final int SLOTS = 9;
    private NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);

    public StorageBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /** Whether the menu is this storage's own menu: a chest menu over these slots. */
    public boolean isMatchingContainerMenu(AbstractContainerMenu menu) {
        return menu instanceof ChestMenu chest && chest.getContainer() == this;
    }

    public int getContainerSize() {
        return SLOTS;
    }

    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    protected Component getDefaultName() {
        return Component.translatable("container.b7_furniture.storage");
    }

    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        return new ChestMenu(MenuType.GENERIC_9x1, containerId, inventory, this, 1);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input, items);
    }

    protected void saveAdditional(ValueOutput output) {
        ContainerHelper.saveAllItems(output, items);
    }
}
