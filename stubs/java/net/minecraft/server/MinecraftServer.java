// Stand-in for the host's MinecraftServer, written from the project's calls.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import standin.ClasspathResources;

/**
 * The game server: its levels, its players, the data from the classpath. Each tick runs the queued
 * tasks, handles what the clients sent, then ticks the levels. The world is saved under its folder.
 */
public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("Server");

    private final Path worldDir;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final GameRules gameRules = new GameRules();
    private final PlayerList playerList = new PlayerList(this);
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final ResourceManager resourceManager = new ClasspathResources("data");
    private Thread serverThread;
    private volatile boolean running;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
    }

    public void start() {
        serverThread = Thread.currentThread();
        TagLoader.loadAll(resourceManager);
        ServerLevel overworld = new ServerLevel(this);
        levels.put(Level.OVERWORLD, overworld);
        Path file = worldDir.resolve("level.dat");
        if (Files.exists(file)) {
            try {
                overworld.load(NbtIo.readCompressed(file));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            LOGGER.info("Loaded the world from {}", worldDir);
        }
        running = true;
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
        LOGGER.info("Server started");
    }

    public void tickServer() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) task.run();
        playerList.tick();
        for (ServerLevel level : levels.values()) level.tick();
    }

    /** Stops the server: the stopping event, the save, the players leave, the stopped event. */
    public void stopServer() {
        if (!running) return;
        LOGGER.info("Stopping server");
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        try {
            NbtIo.writeCompressed(overworld().save(), worldDir.resolve("level.dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (ServerPlayer player : playerList.getPlayers()) playerList.remove(player);
        running = false;
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        LOGGER.info("Saved the world to {} and stopped", worldDir);
    }

    /** Runs a console command. The stand-in's server knows "stop". */
    public void handleConsoleInput(String command) {
        String line = command.strip();
        if (line.startsWith("/")) line = line.substring(1);
        if (line.equals("stop")) {
            stopServer();
        } else if (!line.isEmpty()) {
            LOGGER.info("Unknown command: {}", line);
        }
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameRules getGameRules() {
        return gameRules;
    }
}
