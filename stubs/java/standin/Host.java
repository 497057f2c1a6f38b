// Stand-in for the host's game start (the loader and the main loops), written from the project's calls.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import standin.mods.B7Cities;
import standin.mods.B7Core;
import standin.mods.B7Decor;
import standin.mods.B7Furniture;
import standin.mods.B7Settlements;
import standin.mods.B7Survival;
import standin.mods.DoomsdayDecoration;

/**
 * The running game: mods loaded once per JVM, a server over a world folder, and on a client start the
 * client, which enters the world in the folder as player "Dev" and runs its own server. {@link #tick()} runs
 * one round, paced at 20 rounds a second: the client's tick and frame, then the server's tick.
 */
public final class Host {
    private static final Logger LOGGER = LoggerFactory.getLogger("Loader");
    private static final long TICK_NANOS = 50_000_000L;
    private static Dist loaded;

    private final Dist dist;
    private final Path worldDir;
    private final Minecraft client;
    private MinecraftServer server;
    private long nextTick;

    private Host(Dist dist, Path worldDir, Minecraft client) {
        this.dist = dist;
        this.worldDir = worldDir;
        this.client = client;
    }

    /** Loads the mods for the side, then starts the server and, on a client, joins it. */
    public static synchronized Host start(Dist dist, Path worldDir) {
        if (loaded != null) throw new IllegalStateException("the game was already started as " + loaded);
        if (!MixinLoader.started(dist == Dist.CLIENT)) {
            throw new IllegalStateException("Mixin was not started for the " + dist + " side: start the game with the "
                    + "stand-in's agent, as the README's commands do");
        }
        loaded = dist;
        FMLEnvironment.setDist(dist);
        // The game runs in the folder that holds the world, and its logging makes the logs folder there.
        Path gameDir = worldDir.toAbsolutePath().getParent();
        FMLPaths.setGameDir(gameDir);
        try {
            Files.createDirectories(gameDir.resolve("logs"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        bootstrap();
        loadMods(dist);
        MixinLoader.applyAll();
        Minecraft client = null;
        if (dist == Dist.CLIENT) {
            client = new Minecraft(gameDir, "Dev");
            B7Settlements.registerClient(client);
            for (ModContainer mod : ModLoader.mods()) {
                mod.getEventBus().post(new EntityRenderersEvent.RegisterLayerDefinitions());
                mod.getEventBus().post(new EntityRenderersEvent.RegisterRenderers());
                mod.getEventBus().post(new RegisterGuiLayersEvent());
                mod.getEventBus().post(new RegisterRenderStateModifiersEvent());
                mod.getEventBus().post(new RegisterClientPayloadHandlersEvent());
                mod.getEventBus().post(new RegisterMenuScreensEvent());
                mod.getEventBus().post(new RegisterPictureInPictureRenderersEvent());
            }
            client.reloadResources();
        }
        Host host = new Host(dist, worldDir, client);
        host.startServer();
        return host;
    }

    private static void bootstrap() {
        for (String name : List.of("net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
                "net.minecraft.world.entity.EntityType", "net.minecraft.world.entity.EntityTypes",
                "net.minecraft.world.effect.MobEffects", "net.minecraft.world.entity.ai.attributes.DefaultAttributes",
                "net.neoforged.neoforge.common.NeoForgeMod")) {
            try {
                Class.forName(name);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // The other mods that b7_loot's jobs run through, standing in for their own jars.
        DoomsdayDecoration.register();
        B7Decor.register();
        B7Furniture.register();
        B7Core.register();
        B7Survival.register();
        B7Cities.register();
        B7Settlements.register();
        ModList.addLoaded(DoomsdayDecoration.MOD_ID, B7Decor.MOD_ID, B7Furniture.MOD_ID, B7Core.MOD_ID,
                B7Settlements.MOD_ID);
    }

    private static void loadMods(Dist dist) {
        ModScan.Descriptor descriptor = ModScan.scan();
        for (String modId : descriptor.modIds()) {
            ModContainer container = new ModContainer(modId);
            ModLoader.add(container);
            List<ModScan.ModClass> classes = new ArrayList<>();
            for (ModScan.ModClass mod : descriptor.classes()) {
                if (mod.modId().equals(modId) && mod.dists().size() > 1) classes.add(mod);
            }
            for (ModScan.ModClass mod : descriptor.classes()) {
                if (mod.modId().equals(modId) && mod.dists().size() == 1 && mod.dists().contains(dist)) classes.add(mod);
            }
            for (ModScan.ModClass mod : classes) construct(mod, container, dist);
        }
        for (String subscriber : descriptor.subscribers()) {
            if (ModLoader.registerSubscriber(subscriber, dist)) LOGGER.info("Registered event subscriber {}", subscriber);
        }
        for (Registry<?> registry : BuiltInRegistries.all()) {
            Set<Identifier> before = Set.copyOf(registry.keySet());
            ModLoader.postEvent(new RegisterEvent(registry));
            registry.freeze();
            List<Identifier> added = registry.keySet().stream().filter(id -> !before.contains(id)).toList();
            if (!added.isEmpty()) LOGGER.info("Registered in {}: {}", registry.key().location(), added);
        }
        // NeoForge then also posts EntityAttributeModificationEvent, which is never posted here.
        ModLoader.postEvent(new EntityAttributeCreationEvent()).getAttributes().forEach((type, attributes) -> {
            DefaultAttributes.put(type, attributes);
            LOGGER.info("Attributes for {}", type);
        });
        for (ModContainer mod : ModLoader.mods()) mod.getEventBus().post(new RegisterPayloadHandlersEvent(mod.getModId()));
        // NeoForge goes on to post the side's setup event (FMLClientSetupEvent or
        // FMLDedicatedServerSetupEvent), the inter-mod events and FMLLoadCompleteEvent; none of
        // them is posted here.
        ModLoader.postEvent(new FMLCommonSetupEvent());
    }

    private static void construct(ModScan.ModClass mod, ModContainer container, Dist dist) {
        LOGGER.info("Constructing mod {}: {}", mod.modId(), mod.className());
        try {
            // FML requires a mod class to have exactly one public constructor and fails otherwise;
            // here the first declared constructor is taken, whatever its access, and made
            // accessible.
            Constructor<?> constructor = Class.forName(mod.className()).getDeclaredConstructors()[0];
            Class<?>[] types = constructor.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (types[i] == IEventBus.class) args[i] = container.getEventBus();
                else if (types[i] == ModContainer.class) args[i] = container;
                else if (types[i] == Dist.class) args[i] = dist;
                else throw new IllegalStateException(mod.className() + " asks for a " + types[i]);
            }
            constructor.setAccessible(true);
            constructor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot construct " + mod.className(), e);
        }
    }

    /**
     * A server start runs the world alone. A client enters it the way the game does: a world saved in the
     * folder is opened; otherwise the create-world screen creates it, which the client goes on with on its
     * next ticks.
     */
    private void startServer() {
        nextTick = System.nanoTime();
        if (client == null) {
            server = new MinecraftServer(worldDir);
            server.start();
            return;
        }
        String id = worldDir.getFileName().toString();
        if (client.getLevelSource().levelExists(id)) {
            client.createWorldOpenFlows().openWorld(id, () -> {
            });
        } else {
            CreateWorldScreen screen = new CreateWorldScreen(new TitleScreen(), id);
            client.setScreen(screen);
            screen.onCreate();
        }
    }

    /** Stops the server, saving the world, and starts it again from the save; a client leaves and enters again. */
    public void restartServer() {
        if (client != null) client.disconnect();
        else server.stopServer();
        startServer();
    }

    /** Whether the game goes on: a server until it stops; a client until its world is left. */
    public boolean running() {
        MinecraftServer running = server();
        return running == null ? client != null : running.isRunning();
    }

    public Dist dist() {
        return dist;
    }

    public MinecraftServer server() {
        return client != null ? client.getSingleplayerServer() : server;
    }

    public Minecraft client() {
        return client;
    }

    /** The server's player of this client. */
    public ServerPlayer player() {
        return server().getPlayerList().getPlayers().getFirst();
    }

    /**
     * One round at the 20-per-second pace: the client's input, tick and frame, then the server's tick (and the rest of
     * a sprint the server was asked for). Late rounds are not made up.
     */
    public void tick() {
        long wait = nextTick - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // The game's server catches up a short lag by ticking without sleeping and only drops
        // ticks once it falls far behind; here lost time is never made up.
        nextTick = Math.max(nextTick, System.nanoTime()) + TICK_NANOS;
        if (client != null) client.runTick(true);
        MinecraftServer running = server();
        // In the game the integrated server ticks on its own thread, apart from the client; here
        // the client and the server run in turn on the calling thread.
        if (running != null && running.isRunning()) running.tickServer();
        // A sprint runs the server's ticks one after another, without the client and without waiting.
        while (running != null && running.isRunning() && running.isSprinting()) running.tickServer();
    }

    public void tick(int rounds) {
        for (int i = 0; i < rounds; i++) tick();
    }
}
