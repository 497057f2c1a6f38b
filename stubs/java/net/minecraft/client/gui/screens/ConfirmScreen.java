// Stand-in for the host's ConfirmScreen, written from the project's calls.
package net.minecraft.client.gui.screens;

/** A yes/no question put to the player over the screen that asked it. */
public class ConfirmScreen extends Screen {
}
