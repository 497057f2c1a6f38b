// Stand-in for the host's heads-up display, written from the project's calls.
package net.minecraft.client.gui;

import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;

/** The in-game overlay; nothing is drawn, the message above the hotbar is kept. */
public class Hud {
    private final Options options;
    private Component overlayMessage;

    public Hud(Options options) {
        this.options = options;
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        overlayMessage = message;
    }

    public Component getOverlayMessage() {
        return overlayMessage;
    }

    /** Hidden while the player has hidden the GUI. */
    public boolean isHidden() {
        return options.hideGui;
    }
}
