// Stand-in for the host's Slot, written from the project's calls.
package net.minecraft.world.inventory;

import java.util.Optional;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * One slot of a menu: a place in a container, shown at (x, y). Everything a click does to the slot goes through
 * its overridable methods, so a subclass may refuse, limit or redirect it.
 */
public class Slot {
    /** The slot's place in its container. */
    private final int slot;
    public final Container container;
    /** The slot's place in its menu, set when the menu adds it. */
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public int getContainerSlot() {
        return slot;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    /** Puts a stack into the slot. */
    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }

    /** Puts a stack into the slot as the player's act. */
    public void setByPlayer(ItemStack stack) {
        set(stack);
    }

    public void setChanged() {
        container.setChanged();
    }

    /** Takes up to the amount out of the slot. */
    public ItemStack remove(int amount) {
        return container.removeItem(slot, amount);
    }

    /** The player has taken the stack out of the slot. */
    public void onTake(Player player, ItemStack stack) {
        setChanged();
    }

    public boolean mayPlace(ItemStack stack) {
        return true;
    }

    public boolean mayPickup(Player player) {
        return true;
    }

    /** Whether the player may both take from and put into the slot. */
    public boolean allowModification(Player player) {
        return mayPickup(player) && mayPlace(getItem());
    }

    public int getMaxStackSize() {
        return container.getMaxStackSize();
    }

    public int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    /** An inactive slot is neither shown nor clicked. */
    public boolean isActive() {
        return true;
    }

    public boolean isHighlightable() {
        return true;
    }

    /** A fake slot only shows a stack; it holds none. */
    public boolean isFake() {
        return false;
    }

    /**
     * Takes up to {@code count} items, but no more than {@code decrement}; nothing when the player may not take,
     * or may only take all and the limit is below the stack.
     */
    public Optional<ItemStack> tryRemove(int count, int decrement, Player player) {
        if (!mayPickup(player)) return Optional.empty();
        if (!allowModification(player) && decrement < getItem().getCount()) return Optional.empty();
        ItemStack removed = remove(Math.min(count, decrement));
        if (removed.isEmpty()) return Optional.empty();
        if (getItem().isEmpty()) setByPlayer(ItemStack.EMPTY);
        return Optional.of(removed);
    }

    /** {@link #tryRemove}, and the slot learns of the take; empty when nothing was taken. */
    public ItemStack safeTake(int count, int decrement, Player player) {
        Optional<ItemStack> removed = tryRemove(count, decrement, player);
        removed.ifPresent(stack -> onTake(player, stack));
        return removed.orElse(ItemStack.EMPTY);
    }

    /**
     * Puts up to {@code increment} items of the stack into the slot, as far as they fit and the slot accepts them;
     * returns the stack with what is left.
     */
    public ItemStack safeInsert(ItemStack stack, int increment) {
        if (stack.isEmpty() || !mayPlace(stack)) return stack;
        ItemStack present = getItem();
        int moved = Math.min(Math.min(increment, stack.getCount()), getMaxStackSize(stack) - present.getCount());
        if (moved <= 0) return stack;
        if (present.isEmpty()) {
            setByPlayer(stack.copyWithCount(moved));
            stack.shrink(moved);
        } else if (ItemStack.isSameItemSameComponents(present, stack)) {
            stack.shrink(moved);
            present.grow(moved);
            setByPlayer(present);
        }
        return stack;
    }
}
