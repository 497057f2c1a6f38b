// Stand-in for the host's heads-up display, written from the project's calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** The in-game overlay; nothing is drawn, the message above the hotbar is kept. */
public class Hud {
    private Component overlayMessage;

    public void setOverlayMessage(Component message, boolean animateColor) {
        overlayMessage = message;
    }

    public Component getOverlayMessage() {
        return overlayMessage;
    }
}
