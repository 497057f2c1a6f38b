// Stand-in for the host's SDLEventHandler, written from the project's calls.
package com.mojang.blaze3d.platform;

import net.minecraft.client.MouseHandler;

/** Hands the window's input events to the game's input handlers. */
public final class SDLEventHandler {
    private final Window window;
    private final MouseHandler mouseHandler;

    public SDLEventHandler(Window window, MouseHandler mouseHandler) {
        this.window = window;
        this.mouseHandler = mouseHandler;
    }

    public Window window() {
        return window;
    }

    public void onEvent(Window.InputEvent event) {
        mouseHandler.onButton(event.x(), event.y(), event.button());
    }
}
