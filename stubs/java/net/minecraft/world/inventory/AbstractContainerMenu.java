// Stand-in for the host's AbstractContainerMenu, written from the project's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

/** An open menu of a player. */
public abstract class AbstractContainerMenu {
    private final MenuType<?> menuType;
    public final int containerId;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public abstract boolean stillValid(Player player);

    /** Called when the player closes the menu. */
    public void removed(Player player) {
    }
}
