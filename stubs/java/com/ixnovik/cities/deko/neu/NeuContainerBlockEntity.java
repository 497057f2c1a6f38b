// Stand-in for the b7_cities mod's NeuContainerBlockEntity, written from the project's calls.
package com.ixnovik.cities.deko.neu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A b7_cities container's 27 slots, who has them open, and its door sound when the first opens or the last leaves. */
public class NeuContainerBlockEntity extends RandomizableContainerBlockEntity {
    /** A kind of container: the ticks its door or lid takes to open. */
    public record Def(int openTicks) {
    }

    private NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);
    private final List<ContainerUser> openers = new ArrayList<>();

    public NeuContainerBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public Def def() {
        return ((NeuContainerBlock) getBlockState().getBlock()).def();
    }

    /** Those who have the slots open now. */
    public List<ContainerUser> getEntitiesWithContainerOpen() {
        return List.copyOf(openers);
    }

    private void playSound(BlockState state, boolean open) {
        if (level != null) {
            level.playSound(null, getBlockPos(), open ? SoundEvents.IRON_DOOR_OPEN : SoundEvents.IRON_DOOR_CLOSE,
                    SoundSource.BLOCKS, 0.5F, 1.0F);
        }
    }

    @Override
    public void startOpen(ContainerUser user) {
        if (openers.isEmpty()) playSound(getBlockState(), true);
        openers.add(user);
    }

    @Override
    public void stopOpen(ContainerUser user) {
        if (openers.remove(user) && openers.isEmpty()) playSound(getBlockState(), false);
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
        return Component.translatable("container.b7_cities.safe");
    }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        return new ChestMenu(MenuType.GENERIC_9x3, containerId, inventory, this, 3);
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
