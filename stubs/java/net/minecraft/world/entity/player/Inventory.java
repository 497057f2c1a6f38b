// Stand-in for the host's Inventory, written from the project's calls.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A player's 36 main slots (the first nine the hotbar) and the off hand. */
public class Inventory implements Container {
    public static final int MAIN_SIZE = 36;
    /**
     * Slot 36 here, with no armor slots; the host puts the off hand at 40, after four armor slots.
     */
    public static final int OFFHAND_SLOT = 36;

    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(MAIN_SIZE, ItemStack.EMPTY);
    private final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public NonNullList<ItemStack> getNonEquipmentItems() {
        return items;
    }

    public ItemStack getSelectedItem() {
        return items.get(selected);
    }

    public int getSelectedSlot() {
        return selected;
    }

    /** The first empty main slot, or -1 when there is none. */
    public int getFreeSlot() {
        for (int slot = 0; slot < MAIN_SIZE; slot++) {
            if (items.get(slot).isEmpty()) return slot;
        }
        return -1;
    }

    /** Puts the stack into matching stacks, then empty slots; returns whether all of it fitted. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int slot = 0; slot < MAIN_SIZE && !stack.isEmpty(); slot++) {
                ItemStack present = items.get(slot);
                // Matching stacks are filled in slot order here; the host tries the selected slot
                // and the off hand first.
                if (pass == 0 && !present.isEmpty() && ItemStack.isSameItemSameComponents(present, stack)) {
                    int moved = Math.min(stack.getCount(), present.getMaxStackSize() - present.getCount());
                    if (moved > 0) {
                        present.grow(moved);
                        stack.shrink(moved);
                    }
                } else if (pass == 1 && present.isEmpty()) {
                    int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                    items.set(slot, stack.copyWithCount(moved));
                    stack.shrink(moved);
                }
            }
        }
        setChanged();
        return stack.isEmpty();
    }

    /** Adds the stack; what does not fit is dropped at the player. */
    public void placeItemBackInInventory(ItemStack stack, Prediction prediction) {
        if (!add(stack) && !stack.isEmpty() && player.level() instanceof ServerLevel level) {
            player.spawnAtLocation(level, stack);
        }
    }

    @Override
    public int getContainerSize() {
        return MAIN_SIZE + 1;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot == OFFHAND_SLOT ? offhand.get(0) : items.get(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot == OFFHAND_SLOT) offhand.set(0, stack);
        else items.set(slot, stack);
        setChanged();
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty) && offhand.getFirst().isEmpty();
    }

    /**
     * Does nothing here; the host counts each change.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public void clearContent() {
        for (int slot = 0; slot < getContainerSize(); slot++) setItem(slot, ItemStack.EMPTY);
    }
}
