/*
 * Shows an existing menu slot at different panel coordinates while leaving all of its behaviour
 * with the original slot. The constructor copies the original's container, container index and
 * menu index, and every read, write and permission check is passed through to the original.
 * Swapping these into a menu's slot list moves where items appear on screen without changing how
 * clicks and transfers are handled or which slot they name.
 */
package com.ixnovik.immersiveloot.adapter.refurbished.client;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * A native menu slot shown at another place in the furniture panel. Only x and y are its own; every read and
 * every change goes to the original slot, so the provider's own rules (what the slot takes, how much, what a
 * take does) still apply. NativeFurnitureScreen puts these into the menu's slot list and restoreSlots puts the
 * originals back. The external furniture panel shows its slots the same way.
 */
public class PresentationSlot extends Slot {
    /**
     * The slot whose behaviour this one reuses. It is set once, and every override below forwards
     * to it.
     */
    private final Slot original;

    public PresentationSlot(Slot original, int x, int y) {
        // The same container and container index are passed up, so the inherited container field
        // points to the original's container.
        super(original.container, original.getContainerSlot(), x, y);
        this.original = original;
        // The menu index is not set through addSlot here, so it is copied: a click on menu slot 12 must still
        // name slot 12 when it reaches the server.
        this.index = original.index;
    }

    /**
     * Reads and writes are forwarded, not taken from super. A subclass of Slot with its own
     * storage or rules (such as an item filter or a stack limit) keeps that behaviour.
     */
    @Override public int getContainerSlot() { return original.getContainerSlot(); }
    @Override public ItemStack getItem() { return original.getItem(); }
    @Override public boolean hasItem() { return original.hasItem(); }
    @Override public void set(ItemStack stack) { original.set(stack); }
    @Override public void setByPlayer(ItemStack stack) { original.setByPlayer(stack); }
    @Override public void setChanged() { original.setChanged(); }
    @Override public ItemStack remove(int amount) { return original.remove(amount); }
    @Override public void onTake(Player player, ItemStack stack) { original.onTake(player, stack); }
    @Override public boolean mayPlace(ItemStack stack) { return original.mayPlace(stack); }
    @Override public boolean mayPickup(Player player) { return original.mayPickup(player); }
    @Override public boolean allowModification(Player player) { return original.allowModification(player); }
    @Override public int getMaxStackSize() { return original.getMaxStackSize(); }
    @Override public int getMaxStackSize(ItemStack stack) { return original.getMaxStackSize(stack); }
    /**
     * isActive and isHighlightable are forwarded too, so a slot the original hides stays hidden
     * and unclickable here.
     */
    @Override public boolean isActive() { return original.isActive(); }
    @Override public boolean isHighlightable() { return original.isHighlightable(); }
    @Override public boolean isFake() { return original.isFake(); }

    /**
     * The removal helpers are forwarded as well, so a take or shift-click goes through the
     * original's own overrides.
     */
    @Override
    public Optional<ItemStack> tryRemove(int count, int decrement, Player player) {
        return original.tryRemove(count, decrement, player);
    }

    @Override
    public ItemStack safeTake(int count, int decrement, Player player) {
        return original.safeTake(count, decrement, player);
    }

    @Override
    public ItemStack safeInsert(ItemStack stack, int increment) {
        return original.safeInsert(stack, increment);
    }
}
