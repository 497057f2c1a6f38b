// Stand-in for the host's InventoryMenu, written from the project's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The player's own menu, open whenever no other is: the 27 main slots (menu slots 0-26), the hotbar (27-35)
 * and the off hand (36). Its container id is 0.
 */
public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(null, 0);
        // In the game's InventoryMenu a crafting result, a 2x2 grid and four armor slots come
        // first, so its main slots are 9-35, the hotbar 36-44 and the off hand 45.
        addStandardInventorySlots(inventory, 8, 84);
        addSlot(new Slot(inventory, Inventory.OFFHAND_SLOT, 77, 62));
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    /** Main slots go to the hotbar, hotbar slots to the main slots, the off hand to either. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        boolean moved;
        if (index < 27) moved = moveItemStackTo(stack, 27, 36, false);
        else if (index < 36) moved = moveItemStackTo(stack, 0, 27, false);
        else moved = moveItemStackTo(stack, 0, 36, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(player, stack);
        return before;
    }
}
