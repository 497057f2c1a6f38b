// Stand-in for the host's SDLEventHandler, written from the project's calls.
package com.mojang.blaze3d.platform;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.MouseHandler;

/** Hands the window's input events to the game's input handlers. */
public final class SDLEventHandler {
    private final Window window;
    private final MouseHandler mouseHandler;
    private final KeyboardHandler keyboardHandler;

    public SDLEventHandler(Window window, MouseHandler mouseHandler, KeyboardHandler keyboardHandler) {
        this.window = window;
        this.mouseHandler = mouseHandler;
        this.keyboardHandler = keyboardHandler;
    }

    public Window window() {
        return window;
    }

    public void onEvent(Window.InputEvent event) {
        if (event.key() != 0) keyboardHandler.keyPress(event.key());
        else mouseHandler.onButton(event.x(), event.y(), event.button());
    }
}
