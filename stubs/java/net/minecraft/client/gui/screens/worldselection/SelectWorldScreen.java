// Stand-in for the host's SelectWorldScreen, written from the project's calls.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;

/** The list of the player's worlds, from which a world is opened or a new one created. */
public class SelectWorldScreen extends Screen {
}
