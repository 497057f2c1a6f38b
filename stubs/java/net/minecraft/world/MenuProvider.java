// Stand-in for the host's MenuProvider, written from the project's calls.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

/** Makes a menu for a player, with its title. */
public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();
}
