// Stand-in for the host's heads-up display, written from the project's calls.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/** The in-game overlay; nothing is drawn, the message above the hotbar is kept. */
public class Hud {
    private final Options options;
    private Component overlayMessage;
    /** The chat lines, each with the time it came, shown for ten seconds. */
    private final Deque<Map.Entry<Component, Long>> chat = new ArrayDeque<>();

    public Hud(Options options) {
        this.options = options;
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        // animateColor is ignored here; in the game it makes the message cycle through colours.
        overlayMessage = message;
    }

    public Component getOverlayMessage() {
        return overlayMessage;
    }

    public void addChat(Component line) {
        chat.addLast(Map.entry(line, Util.getMillis()));
        if (chat.size() > 100) chat.removeFirst();
    }

    /** The chat lines of the last ten seconds, drawn at the bottom left. */
    public void extractChat(GuiGraphicsExtractor graphics, Font font) {
        long now = Util.getMillis();
        int y = graphics.guiHeight() - 40;
        for (Map.Entry<Component, Long> line : chat) {
            if (now - line.getValue() < 10_000) graphics.text(font, line.getKey(), 2, y -= 9, 0xFFFFFFFF, true);
        }
    }

    /** Hidden while the player has hidden the GUI. */
    public boolean isHidden() {
        return options.hideGui;
    }
}
