// Stand-in for the host's Gui, written from the project's calls.
package net.minecraft.client.gui;

/** The client's screens and overlays. */
public class Gui {
    public final Hud hud = new Hud();
}
