// Stand-in for the host's KeyboardHandler, written from the project's calls.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

/** Takes the window's key presses: an open screen gets them, otherwise they press the key mappings bound to them. */
public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void keyPress(int key) {
        KeyEvent event = new KeyEvent(key);
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            screen.keyPressed(event);
            return;
        }
        for (KeyMapping mapping : minecraft.options.keyMappings) {
            if (mapping.matches(event)) mapping.click();
        }
    }
}
