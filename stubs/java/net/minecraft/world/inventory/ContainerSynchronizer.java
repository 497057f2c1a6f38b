// Stand-in for the host's ContainerSynchronizer, written from the project's calls.
package net.minecraft.world.inventory;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Sends a server menu's state to the client that shows it. The stacks handed over are the synchronizer's own
 * copies.
 */
public interface ContainerSynchronizer {
    /** Every slot, in menu order, and the carried stack. */
    void sendInitialData(AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried);

    void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack);

    void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack);

    /** The menu was closed on the server; the client closes its copy. */
    void sendClose(AbstractContainerMenu menu);
}
