// Stand-in for the host's RenderSystem, written from the project's calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.SDLEventHandler;
import com.mojang.blaze3d.platform.Window;

/** The render thread's entry to the system: here only the polling of input events. */
public final class RenderSystem {
    private RenderSystem() {
    }

    /** Takes every event waiting at the handler's window and hands each to the handler, in order. */
    public static void pollEvents(SDLEventHandler handler) {
        for (Window.InputEvent event = handler.window().nextEvent(); event != null; event = handler.window().nextEvent()) {
            handler.onEvent(event);
        }
    }
}
