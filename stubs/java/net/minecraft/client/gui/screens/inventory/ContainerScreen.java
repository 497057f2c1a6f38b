// Stand-in for the host's ContainerScreen, written from the project's calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;

/**
 * The game's screen of the generic chest menus (one to six rows of nine). Its panel encloses the menu's slots
 * with the same margin on every side as on the left: with the slots from x 8 to 8 + 8 × 18 = 152, 16 wide, the
 * panel is 8 + 144 + 16 + 8 = 176 wide.
 */
public class ContainerScreen extends AbstractContainerScreen<ChestMenu> {
    public ContainerScreen(ChestMenu menu, Inventory inventory, Component title) {
        // The panel size here comes from slot positions; the game's ContainerScreen keeps a width
        // of 176 and sets the height from the menu's row count.
        super(menu, inventory, title, panelWidth(menu), panelHeight(menu));
    }

    /** The slot farthest to the right, its 16 units, and the left margin again. */
    private static int panelWidth(ChestMenu menu) {
        int left = Integer.MAX_VALUE;
        int right = 0;
        for (Slot slot : menu.slots) {
            left = Math.min(left, slot.x);
            right = Math.max(right, slot.x + 16);
        }
        return right + left;
    }

    /** The lowest slot (the hotbar), its 16 units, and the left margin below it. */
    private static int panelHeight(ChestMenu menu) {
        int left = Integer.MAX_VALUE;
        int bottom = 0;
        for (Slot slot : menu.slots) {
            left = Math.min(left, slot.x);
            bottom = Math.max(bottom, slot.y + 16);
        }
        return bottom + left;
    }
}
