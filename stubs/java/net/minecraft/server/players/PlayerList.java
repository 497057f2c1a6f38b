// Stand-in for the host's PlayerList, written from the project's calls.
package net.minecraft.server.players;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** The players on the server. Joining puts a player at the overworld's spawn and tells its client. */
public class PlayerList {
    private static final Logger LOGGER = LoggerFactory.getLogger("Server");
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public List<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }

    /**
     * A player joins at the overworld's spawn: its client gets the synced configs' values and the level, then
     * the data sync and login events fire.
     */
    public ServerPlayer placeNewPlayer(Connection connection, String name) {
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(level, name);
        // Without accounts, a player is known by its name, as on a server in offline mode.
        player.setUUID(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        player.connection = new ServerGamePacketListenerImpl(connection, player);
        BlockPos spawn = level.getLevelData().getRespawnData().pos();
        player.snapTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0, 0);
        for (ModConfig config : ModLoader.configs(ModConfig.Type.SYNCED)) {
            String values = config.getSpec().serialize();
            player.connection.send(client -> config.getSpec().apply(values));
        }
        int id = player.getId();
        var uuid = player.getUUID();
        var at = player.position();
        var generator = level.generator();
        player.connection.send(client -> client.handleLogin(id, uuid, name, Level.OVERWORLD, generator, at));
        players.add(player);
        level.addNewPlayer(player);
        player.setGameMode(GameType.SURVIVAL);
        LOGGER.info("{} joined the game", name);
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(this, player));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) if (player.getUUID().equals(uuid)) return player;
        return null;
    }

    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        players.remove(player);
        player.level().removePlayer(player);
        player.connection.disconnect();
    }

    public void tick() {
        for (ServerPlayer player : List.copyOf(players)) player.connection.tick();
    }
}
