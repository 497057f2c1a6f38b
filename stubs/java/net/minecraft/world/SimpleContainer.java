// Stand-in for the host's SimpleContainer, written from the project's calls.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/** A container that just holds its stacks. */
public class SimpleContainer implements Container {
    private final NonNullList<ItemStack> items;

    public SimpleContainer(int size) {
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    public NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Stores the stack as given; the host first caps its count to the slot's maximum stack
        // size.
        items.set(slot, stack);
        setChanged();
    }

    /** Takes a slot's whole stack out without marking the container changed. */
    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack present = items.get(slot);
        items.set(slot, ItemStack.EMPTY);
        return present;
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    /**
     * Empty in this stub; the host's version notifies the container's registered listeners.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.EMPTY);
        setChanged();
    }
}
