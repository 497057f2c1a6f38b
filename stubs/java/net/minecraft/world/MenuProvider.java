// Stand-in for the host's MenuProvider, written from the project's calls.
package net.minecraft.world;

import net.minecraft.world.inventory.MenuConstructor;

/** Makes a menu for a player; the stand-in shows no screen, so its title is not asked for. */
public interface MenuProvider extends MenuConstructor {
}
