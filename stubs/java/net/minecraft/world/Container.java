// Stand-in for the host's Container, written from the project's calls.
package net.minecraft.world;

import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Numbered slots of item stacks. */
public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    boolean isEmpty();

    void setChanged();

    void clearContent();

    /** The most items a slot holds, whatever the item allows. */
    default int getMaxStackSize() {
        return 99;
    }

    /** Takes up to the amount out of a slot; what is left stays there. */
    default ItemStack removeItem(int slot, int amount) {
        // Minecraft's Container has no body for removeItem or removeItemNoUpdate; each container
        // writes its own.
        ItemStack present = getItem(slot);
        if (present.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = present.copyWithCount(Math.min(amount, present.getCount()));
        present.shrink(taken.getCount());
        if (present.isEmpty()) setItem(slot, ItemStack.EMPTY);
        else setChanged();
        return taken;
    }

    /** Takes a slot's whole stack out. */
    default ItemStack removeItemNoUpdate(int slot) {
        ItemStack present = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return present;
    }

    /**
     * Always true here, whereas Minecraft's Container leaves stillValid for each container to
     * define.
     */
    default boolean stillValid(Player player) {
        return true;
    }

    /**
     * Whether a block entity's container is still there for the player: the block entity still stands in its
     * level, the player's, and the player is within reach of it, with 4 blocks to spare.
     */
    static boolean stillValidBlockEntity(BlockEntity blockEntity, Player player) {
        return !blockEntity.isRemoved() && blockEntity.getLevel() == player.level()
                && player.isWithinBlockInteractionRange(blockEntity.getBlockPos(), 4.0);
    }

    default void startOpen(ContainerUser user) {
    }

    default void stopOpen(ContainerUser user) {
    }
}
