// Stand-in for the host's GuiEventListener, written from the project's calls.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.MouseButtonEvent;

/** A part of a screen that takes input: its screen hands it each mouse press until one part takes it. */
public interface GuiEventListener {
    /** A press at a GUI position; true when this part took it. By default a part takes nothing. */
    default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return false;
    }
}
