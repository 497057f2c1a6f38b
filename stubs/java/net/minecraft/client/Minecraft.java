// Stand-in for the host's Minecraft, written from the project's calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.SDLEventHandler;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelExtractor;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.server.WorldStem;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import standin.ClasspathResources;

/**
 * The game client, without a window on screen: it ticks its level, screens, overlay, sounds and toasts, and
 * renders each frame through the level renderer, the GUI layers, the open screen and the overlay, none of
 * which draw anything. Its game folder holds {@code options.txt}, {@code resourcepacks/} and the worlds, each
 * in its own folder. A singleplayer world is entered through {@link #doWorldLoad}, which starts the integrated
 * server behind the level loading screen and joins it.
 */
public class Minecraft {
    private static final Logger LOGGER = LoggerFactory.getLogger("Client");
    /** The resource pack built into the game, always selected first. */
    private static final String BUILT_IN_PACK = "vanilla";
    private static final int WINDOW_WIDTH = 854;
    private static final int WINDOW_HEIGHT = 480;
    /** How long a loading frame waits before the next one. */
    private static final long LOADING_FRAME_NANOS = TimeUnit.MILLISECONDS.toNanos(10);
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public final Options options;
    public final Font font = new Font();
    public final Gui gui;
    public final LevelRenderer levelRenderer;
    /** Turns the level into what a frame draws; it keeps the level's render sections. */
    public final LevelExtractor levelExtractor = new LevelExtractor();
    public final GameRenderer gameRenderer = new GameRenderer();
    private final ModelManager modelManager = new ModelManager();
    /** What the player looks at, found at the start of each tick; null without a player in a level. */
    public HitResult hitResult;
    private final String playerName;
    private final Window window = new Window(WINDOW_WIDTH, WINDOW_HEIGHT);
    private final MouseHandler mouseHandler;
    private final SDLEventHandler sdlEventHandler;
    private final ToastManager toastManager = new ToastManager();
    private final PackRepository resourcePackRepository;
    private final LevelStorageSource levelSource;
    private final DeltaTracker deltaTracker = new DeltaTracker() {
    };
    private ClientPacketListener connection;
    /** The connection to a server while it is being joined, before the game's packet listener takes it over. */
    private Connection pendingConnection;
    private IntegratedServer singleplayerServer;
    private float partialTick = 1.0F;
    private final SoundManager soundManager = new SoundManager();
    private final Path resourcePackFolder;
    /** The folders of the selected resource packs at the last reload, in selection order. */
    private volatile List<Path> loadedResourcePacks = List.of();
    private final ResourceManager resourceManager = new ClasspathResources("assets", () -> loadedResourcePacks);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final Thread thread;
    private GuiGraphicsExtractor lastFrame;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft(Path gameDirectory, String playerName) {
        instance = this;
        thread = Thread.currentThread();
        this.playerName = playerName;
        this.options = new Options(gameDirectory.resolve("options.txt"));
        this.gui = new Gui(this);
        this.levelRenderer = new LevelRenderer(this);
        this.mouseHandler = new MouseHandler(this);
        this.sdlEventHandler = new SDLEventHandler(window, mouseHandler, new KeyboardHandler(this));
        this.resourcePackFolder = gameDirectory.resolve("resourcepacks");
        this.resourcePackRepository = new PackRepository(findResourcePacks(resourcePackFolder));
        resourcePackRepository.setSelected(selectedResourcePacks());
        this.levelSource = new LevelStorageSource(gameDirectory);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** The built-in pack and every pack in the resource pack folder, as {@code file/<name>}. */
    private static List<String> findResourcePacks(Path folder) {
        List<String> ids = new ArrayList<>();
        ids.add(BUILT_IN_PACK);
        if (Files.isDirectory(folder)) {
            try (Stream<Path> packs = Files.list(folder)) {
                packs.map(pack -> "file/" + pack.getFileName()).sorted().forEach(ids::add);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return ids;
    }

    /** The built-in pack, then the packs the options enable, in their order, where they still exist. */
    private List<String> selectedResourcePacks() {
        List<String> selected = new ArrayList<>();
        selected.add(BUILT_IN_PACK);
        for (String id : options.resourcePacks) {
            if (!selected.contains(id) && resourcePackRepository.getAvailableIds().contains(id)) selected.add(id);
        }
        return selected;
    }

    /** The folders of the selected folder packs, in selection order; the built-in pack is the classpath's. */
    private List<Path> selectedPackFolders() {
        List<Path> folders = new ArrayList<>();
        for (String id : resourcePackRepository.getSelectedIds()) {
            if (!id.startsWith("file/")) continue;
            Path folder = resourcePackFolder.resolve(id.substring("file/".length()));
            if (Files.isDirectory(folder)) folders.add(folder);
        }
        return folders;
    }

    /**
     * Loads the client's resources, the selected packs' assets over the classpath's (later selected over earlier):
     * the block and standalone models are baked, the entity models and renderers made.
     */
    public void reloadResources() {
        loadedResourcePacks = List.copyOf(selectedPackFolders());
        modelManager.onResourceManagerReload(resourceManager);
        entityRenderDispatcher.onResourceManagerReload(resourceManager);
    }

    /**
     * Reloads the resources with the selected packs behind the loading overlay. The reload runs on the client's
     * next tick; the overlay finishes it on its tick, and the returned future completes then, exceptionally if
     * the reload failed.
     */
    public CompletableFuture<Void> reloadResourcePacks() {
        LOGGER.info("Reloading resources with the packs {}", resourcePackRepository.getSelectedIds());
        CompletableFuture<Void> work = new CompletableFuture<>();
        execute(() -> {
            try {
                reloadResources();
                work.complete(null);
            } catch (RuntimeException e) {
                work.completeExceptionally(e);
            }
        });
        CompletableFuture<Void> finished = new CompletableFuture<>();
        gui.setOverlay(new LoadingOverlay(this, new ResourceReload(work), error -> {
            if (error.isPresent()) {
                LOGGER.warn("The resource reload failed", error.get());
                finished.completeExceptionally(error.get());
            } else {
                finished.complete(null);
            }
        }, true));
        return finished;
    }

    /** The reload of the client's resources, done once its work has run. */
    private record ResourceReload(CompletableFuture<Void> work) implements ReloadInstance {
        @Override
        public boolean isDone() {
            return work.isDone();
        }

        @Override
        public void checkExceptions() {
            if (!work.isCompletedExceptionally()) return;
            try {
                work.join();
            } catch (CompletionException e) {
                if (e.getCause() instanceof RuntimeException cause) throw cause;
                throw e;
            }
        }
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public void connect(Connection connection) {
        this.connection = new ClientPacketListener(this, connection);
        this.gameMode = new MultiPlayerGameMode(this.connection);
        this.pendingConnection = null;
    }

    /** Called when the server has placed this client's player: the creative tabs are built for it. */
    public void onLogin() {
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB.values()) {
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false));
        }
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this, levelSource);
    }

    public LevelStorageSource getLevelSource() {
        return levelSource;
    }

    /**
     * Enters a singleplayer world: shows the level loading screen, starts the integrated server over the world
     * folder, shows loading frames until the server is ready, then joins it. {@code worldCreation} tells a world
     * just created from one loaded from its folder.
     */
    public void doWorldLoad(LevelStorageSource.LevelStorageAccess storage, PackRepository packs, WorldStem stem,
            Optional<GameRules> newWorldGameRules, boolean worldCreation) {
        LOGGER.info("{} the world in {}", worldCreation ? "Creating" : "Loading", storage.getLevelPath());
        LevelLoadingScreen loadingScreen = new LevelLoadingScreen();
        setScreen(loadingScreen);
        IntegratedServer server = new IntegratedServer(storage, playerName);
        singleplayerServer = server;
        server.start();
        while (!server.isReady()) {
            loadingScreen.tick();
            renderFrame(false);
            LockSupport.parkNanos(LOADING_FRAME_NANOS);
        }
        Connection[] link = Connection.pair();
        pendingConnection = link[0];
        connect(pendingConnection);
        server.getPlayerList().placeNewPlayer(link[1], playerName);
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** Leaves the world: the player logs out, the integrated server stops, the title screen shows. */
    public void disconnect() {
        if (connection != null) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            connection.getConnection().disconnect();
        }
        connection = null;
        pendingConnection = null;
        gameMode = null;
        player = null;
        level = null;
        hitResult = null;
        if (singleplayerServer != null) {
            singleplayerServer.stopServer();
            singleplayerServer = null;
        }
        setScreen(new TitleScreen());
    }

    /** The last frame's GUI: what it would have shown. */
    public GuiGraphicsExtractor lastFrame() {
        return lastFrame;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setScreen(Screen screen) {
        gui.setScreen(screen);
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ToastManager getToastManager() {
        return toastManager;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public boolean isPaused() {
        return false;
    }

    /** Runs the task now on the client's own thread; from another thread, on the client's next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    /**
     * One round of the client's loop: a tick, the window's input events, a frame. The input comes after the tick,
     * so what was pressed for a world load that a tick starts (and that waits for input itself) reaches it.
     */
    public void runTick(boolean renderLevel) {
        tick();
        RenderSystem.pollEvents(sdlEventHandler);
        renderFrame(renderLevel);
    }

    public void tick() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) task.run();
        pick();
        if (connection != null) connection.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        Overlay overlay = gui.overlay();
        if (overlay != null) overlay.tick();
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
        if (overlay == null && screen == null && player != null && gameMode != null) handleKeybinds();
        if (level != null) level.tick();
        soundManager.tick();
        toastManager.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * Finds what the player looks at along the line of sight from its eyes: the nearest pickable entity, its box
     * grown by its pick radius, when it is nearer than the first block, else that block; a hit beyond the reach for
     * its kind (entities or blocks) is a miss at the hit, and nothing hit a miss at the line's end.
     */
    private void pick() {
        if (player == null || level == null) {
            hitResult = null;
            return;
        }
        double blockReach = player.blockInteractionRange();
        double entityReach = player.entityInteractionRange();
        double reach = Math.max(blockReach, entityReach);
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(reach));
        HitResult block = level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE,
                player));
        double blockDistance = block.getType() == HitResult.Type.MISS ? reach * reach
                : eye.distanceToSqr(block.getLocation());
        EntityHitResult entity = pickEntity(eye, end);
        if (entity != null && eye.distanceToSqr(entity.getLocation()) < blockDistance) {
            hitResult = withinReach(entity, eye, entityReach);
        } else {
            hitResult = withinReach(block, eye, blockReach);
        }
    }

    /**
     * The nearest pickable entity (spectators are not) that the line from the eyes passes through, with where it
     * enters its grown box; one whose box holds the eyes, or that the player rides with, only when no other is hit.
     */
    private EntityHitResult pickEntity(Vec3 eye, Vec3 end) {
        AABB area = player.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0);
        EntityHitResult nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        EntityHitResult fallback = null;
        for (Entity entity : level.getEntities(player, area, e -> !e.isSpectator() && e.isPickable())) {
            AABB box = entity.getBoundingBox().inflate(entity.getPickRadius());
            BlockHitResult enter = Shapes.box(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ)
                    .clip(eye, end, BlockPos.ZERO);
            if (box.contains(eye) || entity.isPassengerOfSameVehicle(player)) {
                if (fallback == null && enter != null) fallback = new EntityHitResult(entity, enter.getLocation());
            } else if (enter != null && eye.distanceToSqr(enter.getLocation()) < nearestDistance) {
                nearestDistance = eye.distanceToSqr(enter.getLocation());
                nearest = new EntityHitResult(entity, enter.getLocation());
            }
        }
        return nearest != null ? nearest : fallback;
    }

    /** The hit, or a miss at its place when it lies beyond the reach. */
    private HitResult withinReach(HitResult hit, Vec3 eye, double reach) {
        if (hit.getType() == HitResult.Type.MISS || eye.distanceToSqr(hit.getLocation()) <= reach * reach) return hit;
        Vec3 at = hit.getLocation();
        Vec3 back = eye.subtract(at);
        Direction side = Direction.getApproximateNearest(back.x, back.y, back.z);
        return BlockHitResult.miss(at, side, BlockPos.containing(at));
    }

    /** The attack and use keys' presses since the last tick, each acted on what the player looks at now. */
    private void handleKeybinds() {
        while (options.keyAttack.consumeClick()) startAttack();
        while (options.keyUse.consumeClick()) startUseItem();
    }

    /** The attack key hits the entity looked at; a block is not dug by it in the stand-in, a miss does nothing. */
    private void startAttack() {
        if (hitResult instanceof EntityHitResult hit) gameMode.attack(player, hit.getEntity());
    }

    /**
     * The use key, for the main hand then the off hand: the entity or block looked at is clicked with it, then the
     * held item is used; the first of these that does not pass ends it.
     */
    private void startUseItem() {
        for (InteractionHand hand : InteractionHand.values()) {
            InteractionResult result = InteractionResult.PASS;
            if (hitResult instanceof EntityHitResult hit) {
                result = gameMode.interact(player, hit, hand);
            } else if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
                result = gameMode.useItemOn(player, hand, hit);
            }
            if (!(result instanceof InteractionResult.Pass)) return;
            if (player.getItemInHand(hand).isEmpty()) continue;
            if (!(gameMode.useItem(player, hand) instanceof InteractionResult.Pass)) return;
        }
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public void render(float partialTick) {
        this.partialTick = partialTick;
        renderFrame(true);
    }

    /** One frame: the level when asked and one is loaded, then the GUI layers, the screen, the overlay. */
    public void renderFrame(boolean renderLevel) {
        if (renderLevel) levelRenderer.renderLevel(partialTick);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        lastFrame = graphics;
        if (renderLevel && level != null) gui.extractRenderState(graphics, deltaTracker);
        int mouseX = (int) mouseHandler.guiX();
        int mouseY = (int) mouseHandler.guiY();
        Screen screen = gui.screen();
        if (screen != null) {
            graphics.nextStratum();
            screen.extractRenderState(graphics, mouseX, mouseY, partialTick);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics));
        }
        Overlay overlay = gui.overlay();
        if (overlay != null) {
            graphics.nextStratum();
            overlay.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }
}
