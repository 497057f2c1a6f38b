// Stand-in for the host's InputConstants, written from the stand-in client's key bindings.
package com.mojang.blaze3d.platform;

/** Names for the window's inputs. */
public final class InputConstants {
    private InputConstants() {
    }

    /** What a binding's code numbers: a key (an SDL key code) or a mouse button (SDL: 1 left, 3 right). */
    public enum Type {
        KEYSYM,
        MOUSE
    }
}
