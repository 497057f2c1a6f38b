// Stand-in for the host's Tooltip, written from the project's calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** The text shown beside a widget while the pointer rests on it; nothing is drawn, the text is kept. */
public final class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }
}
