// Stand-in for the host's CommandSourceStack, written from the project's calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Who runs a command: the console (no entity, every permission, answers go to the server log) or a player
 * (answers go to the player's chat), with a permission level.
 */
public class CommandSourceStack {
    private static final Logger LOGGER = LoggerFactory.getLogger("Server");

    private final String name;
    private final Entity entity;
    private final int permissionLevel;
    private final Consumer<Component> output;

    public CommandSourceStack(String name, Entity entity, int permissionLevel, Consumer<Component> output) {
        this.name = name;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    /** The server's console: permission level 4; what it is told is logged. */
    public static CommandSourceStack console(MinecraftServer server) {
        return new CommandSourceStack("Server", null, 4, message -> LOGGER.info("{}", message.getString()));
    }

    /** A player running a command with the given permission level (0 to 4); what it is told goes to its chat. */
    public static CommandSourceStack player(ServerPlayer player, int permissionLevel) {
        return new CommandSourceStack(player.getName().getString(), player, permissionLevel, player::sendSystemMessage);
    }

    /** The player running the command; fails for any other source. */
    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /** Tells the source; when broadcast, a player's success is also written to the server log. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        Component text = message.get();
        output.accept(text);
        // Only writes the message to the server log; the game's class also shows it to other
        // operators in chat, subject to its game rules.
        if (broadcastToAdmins && entity != null) LOGGER.info("[{}: {}]", name, text.getString());
    }

    public void sendFailure(Component message) {
        if (entity == null) {
            LOGGER.warn("{}", message.getString());
        } else {
            output.accept(Component.literal("").append(message).withStyle(ChatFormatting.RED));
        }
    }
}
