// Stand-in for the host's PlayerList, written from the project's calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/** The players on the server. Joining puts a player at the overworld's spawn and tells its client. */
public class PlayerList {
    private static final Logger LOGGER = LoggerFactory.getLogger("Server");
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }

    public ServerPlayer placeNewPlayer(Connection connection, String name) {
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(level, name);
        player.connection = new ServerGamePacketListenerImpl(connection, player);
        player.snapTo(0.5, Level.GROUND_Y, 0.5, 0, 0);
        int id = player.getId();
        var uuid = player.getUUID();
        var at = player.position();
        player.connection.send(client -> client.handleLogin(id, uuid, name, at));
        players.add(player);
        level.addNewPlayer(player);
        player.setGameMode(GameType.SURVIVAL);
        LOGGER.info("{} joined the game", name);
        return player;
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
        player.level().removePlayer(player);
        player.connection.disconnect();
    }

    public void tick() {
        for (ServerPlayer player : List.copyOf(players)) player.connection.tick();
    }
}
