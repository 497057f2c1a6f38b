// Stand-in for the host's ChatListener, written from the project's calls.
package net.minecraft.client.multiplayer.chat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Takes the chat lines for this player and shows them: in the chat, or above the hotbar. */
public class ChatListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("Client");

    private final Minecraft minecraft;

    public ChatListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A line from the game itself: above the hotbar when {@code overlay}, otherwise in the chat and the log. */
    public void handleSystemMessage(Component message, boolean overlay) {
        if (overlay) {
            minecraft.gui.hud.setOverlayMessage(message, false);
        } else {
            minecraft.gui.hud.addChat(message);
            LOGGER.info("[CHAT] {}", message.getString());
        }
    }
}
