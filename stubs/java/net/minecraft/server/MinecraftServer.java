// Stand-in for the host's MinecraftServer, written from the project's calls.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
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
    private final ResourceManager resourceManager;
    private final Commands commands = new Commands();
    private Thread serverThread;
    private volatile boolean running;
    private int tickCount;
    /** Ticks of a sprint still to run, each without waiting for its time. */
    private int sprintTicks;
    private final List<TickTask> scheduled = new ArrayList<>();
    private ReloadableServerRegistries.Holder reloadableRegistries;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        this.resourceManager = new ClasspathResources("data", worldDir.resolve("datapacks"));
    }

    /**
     * Loads the synced configs from the world and the data (tags, loot tables, the reload listeners mods add), makes the overworld and every dimension the data declares, loads what was saved of
     * them, and starts. In a new world the overworld's spawn is then set up.
     */
    public void start() {
        serverThread = Thread.currentThread();
        ModLoader.loadConfigs(ModConfig.Type.SYNCED, worldDir.resolve("serverconfig"));
        ServerLifecycleHooks.setCurrentServer(this);
        loadData();
        boolean fresh = !Files.exists(worldDir.resolve("level.dat"));
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, null, worldDir));
        resourceManager.listResources("dimension", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(),
                    file.getPath().substring("dimension/".length(), file.getPath().length() - ".json".length()));
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
            Path folder = worldDir.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath());
            levels.put(key, new ServerLevel(this, key, generator(id, resource), folder));
            LOGGER.info("Created level {}", id);
        });
        for (ServerLevel level : levels.values()) {
            Path file = folder(level).resolve("level.dat");
            if (!Files.exists(file)) continue;
            try {
                level.load(NbtIo.readCompressed(file));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        if (fresh) {
            NeoForge.EVENT_BUS.post(new LevelEvent.CreateSpawnPosition(overworld()));
        } else {
            LOGGER.info("Loaded the world from {}", worldDir);
        }
        commands.getDispatcher().register(Commands.literal("stop").requires(Commands.hasPermission(4)).executes(context -> {
            context.getSource().sendSuccess(() -> Component.literal("Stopping the server"), true);
            tasks.add(this::stopServer);
            return 1;
        }));
        commands.getDispatcher().register(Commands.literal("reload").requires(Commands.hasPermission(2)).executes(context -> {
            context.getSource().sendSuccess(() -> Component.literal("Reloading!"), true);
            // The reload runs at once on the command's thread, while the game's server reloads in
            // the background and hands back a future.
            reloadResources();
            return 1;
        }));
        commands.getDispatcher().register(Commands.literal("tick").requires(Commands.hasPermission(3))
                .then(Commands.literal("sprint").then(Commands.argument("time", IntegerArgumentType.integer(1)).executes(context -> {
                    // The game's tick sprint argument is a time that may carry a unit such as 1d,
                    // while here it is a plain count of ticks that tickServer counts down.
                    sprintTicks = IntegerArgumentType.getInteger(context, "time");
                    context.getSource().sendSuccess(() -> Component.literal("Sprinting " + sprintTicks + " ticks"), true);
                    return 1;
                }))));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        LOGGER.info("Registered commands: {}", commands.getDispatcher().rootLiterals());
        running = true;
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
        LOGGER.info("Server started");
    }

    /** Reads the data: tags, loot tables, and what the reload listeners that mods add make of it. */
    private void loadData() {
        TagLoader.loadAll(resourceManager);
        reloadableRegistries = ReloadableServerRegistries.load(resourceManager);
        NeoForge.EVENT_BUS.post(new AddServerReloadListenersEvent()).getListeners().values()
                .forEach(listener -> listener.reload(resourceManager));
    }

    /** Reads the data again, the world's data packs with it, and sends it to every player. */
    public void reloadResources() {
        loadData();
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(playerList, null));
        LOGGER.info("Reloaded the data");
    }

    /** A dimension file names its generator's type; the generator is read from the rest with that type's codec. */
    private static ChunkGenerator generator(Identifier dimension, Resource resource) {
        JsonObject settings;
        try (Reader reader = resource.openAsReader()) {
            settings = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("generator");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Identifier type = Identifier.parse(settings.get("type").getAsString());
        MapCodec<? extends ChunkGenerator> codec = BuiltInRegistries.CHUNK_GENERATOR.getOptional(type)
                .orElseThrow(() -> new IllegalStateException("dimension " + dimension + " names unknown generator " + type));
        return codec.codec().parse(JsonOps.INSTANCE, settings).getOrThrow();
    }

    private Path folder(ServerLevel level) {
        if (level.dimension() == Level.OVERWORLD) return worldDir;
        Identifier id = level.dimension().location();
        return worldDir.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath());
    }

    public void tickServer() {
        tickCount++;
        if (sprintTicks > 0) sprintTicks--;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        // Every queued task runs at the start of each tick here, while the game's server runs them
        // in the time left between ticks.
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) task.run();
        for (TickTask task : List.copyOf(scheduled)) {
            if (task.tick() <= tickCount) {
                scheduled.remove(task);
                task.run();
            }
        }
        playerList.tick();
        for (ServerLevel level : levels.values()) level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Stops the server: the stopping event, the save, the players leave, the stopped event. */
    public void stopServer() {
        if (!running) return;
        LOGGER.info("Stopping server");
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerPlayer player : playerList.getPlayers()) playerList.remove(player);
        try {
            for (ServerLevel level : levels.values()) {
                Files.createDirectories(folder(level));
                // Each level's blocks, entities and chunk data go into one compressed level.dat in
                // that level's folder, while the game keeps chunks in region files and uses the
                // root level.dat for world settings.
                NbtIo.writeCompressed(level.save(), folder(level).resolve("level.dat"));
                level.getDataStorage().saveAndJoin();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        running = false;
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        ServerLifecycleHooks.setCurrentServer(null);
        LOGGER.info("Saved the world to {} and stopped", worldDir);
    }

    /** Runs a line typed at the console as a command of the console. */
    public void handleConsoleInput(String command) {
        String line = command.strip();
        if (line.startsWith("/")) line = line.substring(1);
        if (!line.isEmpty()) commands.performCommand(createCommandSourceStack(), line);
    }

    /** The console as a command source: no entity, in the overworld, with every permission. */
    public CommandSourceStack createCommandSourceStack() {
        return CommandSourceStack.console(this);
    }

    public Commands getCommands() {
        return commands;
    }

    /** Whether a sprint ({@code tick sprint}) has ticks left: the game then runs them as fast as it can. */
    public boolean isSprinting() {
        return sprintTicks > 0;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs the task once the server has reached the task's tick. */
    public void schedule(TickTask task) {
        scheduled.add(task);
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    /** Whether spawn protection keeps the player from changing the block; the stand-in protects no spawn. */
    public boolean isUnderSpawnProtection(ServerLevel level, BlockPos pos, Player player) {
        return false;
    }

    /** Runs the task now on the server's own thread; from another thread, on the server's next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    public int getTickCount() {
        return tickCount;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    /** A server started on its own serves players on other machines; the client's own server says otherwise. */
    public boolean isDedicatedServer() {
        return true;
    }

    public boolean isSingleplayer() {
        return false;
    }

    public boolean isPublished() {
        return false;
    }

    /** Whether the player owns the client's own server, where it may use every command. */
    public boolean isSingleplayerOwner(String name) {
        return false;
    }
}
