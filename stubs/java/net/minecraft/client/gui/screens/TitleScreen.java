// Stand-in for the host's TitleScreen, written from the project's calls.
package net.minecraft.client.gui.screens;

/** The main menu, shown when no world is being played. */
public class TitleScreen extends Screen {
}
