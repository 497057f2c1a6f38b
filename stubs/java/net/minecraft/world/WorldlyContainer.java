// Stand-in for the host's WorldlyContainer, written from the project's calls.
package net.minecraft.world;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

/** A container that hoppers and the like reach only through some slots, by the face they come from. */
public interface WorldlyContainer extends Container {
    int[] getSlotsForFace(Direction face);

    boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction face);

    boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction face);
}
