// Stand-in for the host's PlayerList, written from the project's calls.
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** The players on the server. Joining puts a player where it was saved when it left, a new one at the overworld's spawn, and tells its client. */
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

    /**
     * A copy here, whereas Minecraft's getPlayers returns its live list, so later joins and leaves
     * show in it.
     */
    public List<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }

    /**
     * A player joins where it was saved, or a new one at the overworld's spawn: its client gets the synced
     * configs' values and the level, then the data sync and login events fire.
     */
    public ServerPlayer placeNewPlayer(Connection connection, String name) {
        // Without accounts, a player is known by its name, as on a server in offline mode.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        CompoundTag saved = readPlayerData(uuid);
        ServerLevel level = saved == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION,
                Identifier.parse(saved.getStringOr("Dimension", "minecraft:overworld"))));
        if (level == null) level = server.overworld();
        ServerPlayer player = new ServerPlayer(level, name);
        player.setUUID(uuid);
        player.connection = new ServerGamePacketListenerImpl(connection, player);
        if (saved != null) {
            player.load(new ValueInput(saved));
        } else {
            BlockPos spawn = level.getLevelData().getRespawnData().pos();
            player.snapTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0, 0);
        }
        for (ModConfig config : ModLoader.configs(ModConfig.Type.SYNCED)) {
            String values = config.getSpec().serialize();
            player.connection.send(client -> config.getSpec().apply(values));
        }
        int id = player.getId();
        var at = player.position();
        float yRot = player.getYRot();
        float xRot = player.getXRot();
        var dimension = level.dimension();
        var generator = level.generator();
        player.connection.send(client -> client.handleLogin(id, uuid, name, dimension, generator, at, yRot, xRot));
        players.add(player);
        level.addNewPlayer(player);
        player.setGameMode(player.gameMode.getGameModeForPlayer());
        LOGGER.info("{} joined the game", name);
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(this, player));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** The player's file in the world's player data folder, by its UUID. */
    private Path playerFile(UUID uuid) {
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(uuid + ".dat");
    }

    private CompoundTag readPlayerData(UUID uuid) {
        Path file = playerFile(uuid);
        if (!Files.exists(file)) return null;
        // A failed read throws here, where Minecraft logs a warning and goes on as if the player
        // had no saved data.
        try {
            return NbtIo.readCompressed(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Saves the player with the world: where it is, its level, and what it holds and is. */
    private void save(ServerPlayer player) {
        CompoundTag tag = new CompoundTag();
        player.saveWithoutId(new ValueOutput(tag));
        // A failed write throws here, where Minecraft logs a warning and the game carries on.
        try {
            Files.createDirectories(playerFile(player.getUUID()).getParent());
            // Writes straight to the file, with no temporary file or backup as Minecraft keeps.
            NbtIo.writeCompressed(tag, playerFile(player.getUUID()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) if (player.getUUID().equals(uuid)) return player;
        return null;
    }

    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        players.remove(player);
        player.level().removePlayer(player);
        player.connection.disconnect();
    }

    public void tick() {
        for (ServerPlayer player : List.copyOf(players)) player.connection.tick();
    }
}
