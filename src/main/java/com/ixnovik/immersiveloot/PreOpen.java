/*
 * Delays the opening of containers on the server so the opening animation can play first. An entry
 * point (use0, addon or the right-click listener) starts the visual opening at once and files a
 * Pending under the player's UUID. For a chest or barrel that is a block update, for a crate a
 * state packet, and for furniture or a machine a driver call. On each server tick every Pending is
 * checked against the player's health, position, menu, reach and line of sight: a failed check
 * runs its undo callback, and a due one runs its open callback, which repeats the real
 * interaction. While that callback runs, ThreadLocal flags let the sound listener cancel the
 * second open sound. Entry points file transactions only after confirming they run on the server
 * thread, because PENDING is a plain HashMap.
 */
package com.ixnovik.immersiveloot;

import com.ixnovik.immersiveloot.adapter.IntegrationRegistry;
import com.ixnovik.immersiveloot.adapter.doomsday.AcrateNativeAdapter;
import com.ixnovik.immersiveloot.client.GuiLeer;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delayed opening of containers: the opening animation starts at once, the
 * menu opens after a short delay if the player is still at the target;
 * otherwise the animation is undone.
 */
public final class PreOpen {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Boolean.getBoolean reads the system property once, at class load. When it is true, every
     * entry point skips the delay and opens at once, and no locked feedback is sent.
     */
    private static final boolean OFF = Boolean.getBoolean("b7.loot.preopen.off");
    /**
     * Enables the info-level lifecycle log in trace(); read once at class load.
     */
    private static final boolean TRACE = Boolean.getBoolean("b7.loot.trace");

    /** Delays in ticks per mechanism, overridable by system properties. */
    static final int T_DRAWER = Integer.getInteger("b7.loot.preopen.drawer", 6);
    /**
     * Integer.getInteger falls back to the shown default when the property is missing or not a
     * number. For example, the hinge default of 7 ticks is about 0.35 seconds at 20 ticks per
     * second.
     */
    static final int T_HINGE = Integer.getInteger("b7.loot.preopen.hinge", 7);
    static final int T_LID = Integer.getInteger("b7.loot.preopen.lid", 8);
    /** Delays in ticks for vanilla chests and barrels. */
    static final int T_CHEST = Integer.getInteger("b7.loot.preopen.chest", 6);
    /**
     * Barrels get the shortest default delay, 4 ticks.
     */
    static final int T_BARREL = Integer.getInteger("b7.loot.preopen.barrel", 4);

    /**
     * Holds at most one transaction per player, because a put replaces any earlier entry. Callers
     * therefore abort and remove a stale entry before begin() files a new one, or its animation
     * would never be undone.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    /** Set while the delayed interaction runs: suppresses the second chest/barrel open sound. */
    private static final ThreadLocal<Boolean> QUIET = new ThreadLocal<>();

    /** Set while a delayed Neu interaction runs: sounds near this position are suppressed. */
    private static final ThreadLocal<Vec3> QUIET_AT = new ThreadLocal<>();

    /** Counters for diagnostics. */
    public static volatile int started;
    /**
     * Incremented in complete() before the open callback runs, so it also counts openings whose
     * callback threw and was undone.
     */
    public static volatile int completed;
    public static volatile int aborted;
    /**
     * Holds the reason string of the latest abort, e.g. "moved away" or "other target", for
     * diagnostics.
     */
    public static volatile String lastAbort = "";
    public static volatile String lastKind = "";
    public static volatile int lastTicks;
    /**
     * acrOpenSent and acrCloseSent are bumped by acrateState for every crate state packet sent;
     * acrMapped is bumped when acrateSnapshot turns a closed flag into open.
     */
    public static volatile int acrOpenSent;
    public static volatile int acrCloseSent;
    public static volatile int acrMapped;

    /** Game time of the last locked message per player, for throttling. */
    private static final Map<UUID, Long> LOCK_MESSAGE = new HashMap<>();
    /** Number of locked messages sent. */
    public static int lockedFeedbackCount;

    /**
     * Holds only static state and helpers, so it cannot be instantiated.
     */
    private PreOpen() {
    }

    /**
     * Registers the tick, sound, shutdown and right-click listeners on the given bus. The sound
     * listener runs at HIGHEST priority, so its cancellation comes before other listeners. The
     * right-click listener runs at HIGH, so it can cancel the click before normal-priority
     * handlers act on it. The loot helpers are installed in the same call.
     */
    public static void install(IEventBus bus) {
        bus.addListener(PreOpen::tick);
        bus.addListener(EventPriority.HIGHEST, PreOpen::sound);
        bus.addListener(PreOpen::stopped);
        bus.addListener(PreOpen::stopping);
        bus.addListener(EventPriority.HIGH, PreOpen::rightClick);
        BookGrab.install();
        LootReset.install();

        WorldReset.install(bus);

        try {
            // The preview is installed only on a physical client, on the event bus of the b7_loot
            // mod container. A LinkageError from missing client classes, or any runtime failure,
            // is logged, and setup continues without the preview.
            if (FMLEnvironment.getDist().isClient()) {
                ModList.get().getModContainerById("b7_loot")
                    .map(ModContainer::getEventBus)
                    .ifPresent(GuiLeerInstall::install);
            }
        } catch (LinkageError | RuntimeException e) {
            LoggerFactory.getLogger(PreOpen.class).warn(
                "B7_LOOT window preview of empty compartments not installed ({})", e.toString());
        }
    }

    /**
     * True while the player has a transaction waiting for its delay to end.
     */
    public static boolean isPending(UUID uuid) {
        return PENDING.containsKey(uuid);
    }

    /** Number of pending transactions. */
    public static int pendingCount() {
        return PENDING.size();
    }

    /**
     * Delayed opening for addon compartments: the driver starts the
     * compartment's opening animation and the menu opens once the delay is
     * over. Without a usable driver the compartment opens at once.
     */
    public static void addon(ServerPlayer player, BlockPos pos, FurnitureProfile profile,
                             int addonCompartment, boolean scoped) {
        // Opens at once in three cases: the feature is off, the player already has a menu other
        // than the inventory, or the call is off the server thread, where PENDING must not be
        // touched.
        try {
            if (OFF || player.containerMenu != player.inventoryMenu
                    || !player.level().getServer().isSameThread()) {
                FurnitureService.openAuthorized(player, pos, profile, addonCompartment, scoped);
                return;
            }
            final ServerLevel level = player.level();
            final Pending stale = PENDING.get(player.getUUID());
            if (stale != null) {
                // Repeated requests for the same target are ignored;
                // a different target aborts the pending one.
                if (stale.addonSame(level, pos, profile.id(), addonCompartment)) {
                    return;
                }
                // A different target loses its pending animation first, so only the newest target
                // is animated.
                stale.abort("other target");
                PENDING.remove(player.getUUID());
            }
            // Driver.of chooses by block entity class. The machine driver is tried only when there
            // is no block entity at all, and Mach.of still returns null unless the block is a
            // machine.
            var be = level.getBlockEntity(pos);
            Driver driver = Driver.of(be);
            // Without a block entity, machine blocks get the machine driver.
            if (driver == null && be == null) {
                driver = Mach.of(level, pos, profile, addonCompartment);
            }
            if (driver == null) {
                // no driver: open at once
                FurnitureService.openAuthorized(player, pos, profile, addonCompartment, scoped);
                return;
            }
            final Driver drv = driver;
            // the presentation compartment may differ from the compartment index
            final int drvComp = profile.presentationCompartment(addonCompartment);
            // false means the driver moved nothing, e.g. the part was already open, so there is
            // nothing to wait for and the compartment opens at once.
            if (!drv.start(player, be, drvComp)) {
                FurnitureService.openAuthorized(player, pos, profile, addonCompartment, scoped);
                return;
            }
            final String mech = profile.compartments().get(addonCompartment).mechanism();
            // Mach.ticks depends on the fach chosen inside start, so it can only be read after
            // start succeeded. Other drivers derive the delay from the mechanism string, e.g.
            // "lid" gives T_LID and an unknown one gives T_HINGE.
            final int ticks = drv instanceof Mach mach ? mach.ticks() : ticksFor(mech);
            final Pending p = new Pending(player, level, pos, List.of(pos), ticks,
                    drv.name() + "/" + mech);
            p.addonId = profile.id();
            p.addonCompartment = addonCompartment;
            // Runs when the delay ends. If the profile no longer validates, or a different block
            // entity object now sits at pos, it only releases the pose. Otherwise it opens for
            // real and passes true to end() when a menu appeared, so drivers that keep the pose
            // for an open menu leave it alone.
            p.open = () -> {
                final var now = level.getBlockEntity(pos);
                if (!FurnitureService.valid(player, pos, profile) || now != be) {
                    drv.end(player, be, drvComp, false);
                    return;
                }
                // the actual opening, with all its checks
                FurnitureService.openAuthorized(player, pos, profile, addonCompartment, scoped);
                drv.end(player, be, drvComp, player.containerMenu != player.inventoryMenu);
            };
            // The undo callback releases the pose with otherMenu false, because no menu was
            // opened.
            p.undo = () -> drv.end(player, be, drvComp, false);
            begin(player, p);
        } catch (LinkageError | RuntimeException e) {
            // Any failure, including a missing optional class, drops this player's entry and opens
            // the compartment at once, so the click still takes effect.
            LOGGER.warn("B7_LOOT pre-open failed, opening at once: {}", e.toString());
            PENDING.remove(player.getUUID());
            FurnitureService.openAuthorized(player, pos, profile, addonCompartment, scoped);
        }
    }

    /**
     * Damage-lock gate for opening. When access is denied, the player gets
     * throttled locked feedback.
     */
    public static boolean allow(ServerPlayer player, BlockPos pos, FurnitureProfile profile) {
        // Asks the damage locks whether this profile may be opened at pos. Only a denial sends
        // feedback, and failures while sending feedback are logged without changing the result.
        boolean open = FurnitureDamageLocks.allowOpen(player, pos, profile);
        if (!open && !OFF) {
            try {
                lockedFeedback(player, pos, profile);
            } catch (LinkageError | RuntimeException e) {
                LOGGER.warn("B7_LOOT locked feedback failed: {}", e.toString());
            }
        }
        return open;
    }

    /** Throttled locked message and sound. */
    private static void lockedFeedback(ServerPlayer player, BlockPos pos, FurnitureProfile profile) {
        // Feedback is sent only for blocks whose lock threshold is exactly 1,000,000 milli-HP;
        // others are denied silently.
        if (FurnitureDamageLocks.thresholdMilliHp(profile.blockId()) != 1_000_000) {
            return;   // only blocks with this threshold give feedback
        }
        final ServerLevel level = player.level();
        // Throttling uses the level's game time in ticks, so a gap of 10 ticks is required between
        // two messages.
        final long now = level.getGameTime();
        final Long last = LOCK_MESSAGE.get(player.getUUID());
        if (last != null && now - last < 10) {
            return;   // at most two messages per second
        }
        // The timestamp is stored before the message is sent, so a message that fails still counts
        // for the throttle.
        LOCK_MESSAGE.put(player.getUUID(), now);
        final int damageGoal = 1_000_000;
        final int progress = FurnitureDamageLocks.damageProgressMilliHp(level, pos);
        // Remaining hits are the missing milli-HP divided by 1000, rounded up, with a minimum of
        // 1. For example, progress 250,500 leaves 749,500, and 749.5 rounds up to 750 hits.
        // Progress at or above the goal still shows 1.
        final int hits = Math.max(1, (int) Math.ceil((damageGoal - progress) / 1000.0));
        player.sendOverlayMessage(Component.translatable("message.b7_loot.vending_locked", hits));
        lockedFeedbackCount++;
        // The sound is looked up by id in the registry, so an absent entry plays nothing instead
        // of failing.
        BuiltInRegistries.SOUND_EVENT.getOptional(Identifier.parse("minecraft:block.chest.locked"))
                .ifPresent(s -> level.playSound(null, pos, s, SoundSource.BLOCKS, 0.6f, 1.1f));
    }

    /** Delayed opening for native interactions: furniture, chests, barrels and crates. */
    public static InteractionResult use(BlockState state, Level level, Player player, BlockHitResult hit) {
        // Not scoped: the vanilla opening of a chest or barrel runs without LootOpenGeometryScope.
        return use0(state, level, player, hit, false);
    }

    public static InteractionResult useScoped(BlockState state, Level level, Player player, BlockHitResult hit) {
        // Scoped: the later vanilla chest or barrel opening is wrapped in
        // LootOpenGeometryScope.run over the involved block positions.
        return use0(state, level, player, hit, true);
    }

    private static InteractionResult use0(BlockState state, Level level, Player player, BlockHitResult hit, boolean scoped) {
        // Falls back to the plain vanilla interaction for the client side, the feature being off,
        // an open foreign menu, or a call off the server thread.
        if (OFF || !(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel sl)
            || sp.containerMenu != sp.inventoryMenu || !sl.getServer().isSameThread()) {
            return state.useWithoutItem(level, player, hit);
        }
        try {
            final BlockPos pos = hit.getBlockPos();
            final Pending stale = PENDING.get(sp.getUUID());
            if (stale != null) {
                // nativeSame checks every target position, so a repeated click on the other half
                // of a double chest also counts as the same target.
                if (stale.nativeSame(sl, pos)) {
                    // During rapid repeat interactions, the existing open
                    // transaction must not restart or be reclassified.
                    return InteractionResult.SUCCESS_SERVER;
                }
                stale.abort("other target");
                PENDING.remove(sp.getUUID());
            }
            Block b = state.getBlock();
            BlockEntity be = sl.getBlockEntity(pos);
            Pending p = null;
            // Classification order matters: a furniture block entity wins, then a vanilla chest
            // with its chest block entity, then a barrel that has the OPEN property, then a native
            // crate. Anything else, or a starter returning null, goes through vanilla unchanged.
            Driver driver = Driver.furniture(be);
            if (driver != null) {
                p = startFurniture(sp, sl, state, pos, hit, be, driver);
            } else if (b instanceof net.minecraft.world.level.block.ChestBlock && be instanceof ChestBlockEntity) {
                p = startChest(sp, sl, state, pos, hit, scoped);
            } else if (b instanceof net.minecraft.world.level.block.BarrelBlock && state.hasProperty(net.minecraft.world.level.block.BarrelBlock.OPEN)) {
                p = startBarrel(sp, sl, state, pos, hit, scoped);
            } else if (AcrateNativeAdapter.isNative(be)) {
                // native crate
                p = startAcrate(sp, sl, state, pos, hit, be);
            }
            if (p == null) {
                return state.useWithoutItem(level, player, hit);
            }
            begin(sp, p);
            // Tells the caller the click was handled, even though the menu only opens after the
            // delay.
            return InteractionResult.SUCCESS_SERVER;
        } catch (LinkageError | RuntimeException e) {
            LOGGER.warn("B7_LOOT pre-open failed, opening at once: {}", e.toString());
            PENDING.remove(sp.getUUID());
            return state.useWithoutItem(level, player, hit);
        }
    }

    private static Pending startFurniture(ServerPlayer player, ServerLevel level, BlockState state,
                                          BlockPos pos, BlockHitResult hit, BlockEntity be, Driver driver) {
        // A negative part means no openable part was hit. A false start means the motion was
        // refused. Both return null, so the caller falls back to the plain interaction.
        int part = Driver.furniturePart(state, pos, hit, be);
        if (part < 0 || !driver.start(player, be, part)) {
            return null;
        }
        // Furniture always waits T_DRAWER, regardless of which part was hit.
        final Pending p = new Pending(player, level, pos, List.of(pos), T_DRAWER, driver.name());
        p.nativePos = pos;
        p.open = () -> {
            BlockState live = level.getBlockState(pos);
            // Aborts if the block entity object changed or the block type changed during the
            // delay, releasing the part without running the interaction.
            if (level.getBlockEntity(pos) != be || live.getBlock() != state.getBlock()) {
                driver.end(player, be, part, false);
                return;
            }
            // The real interaction opens the menu; while a menu is open
            // the part is not closed here.
            live.useWithoutItem(level, player, hit);
            driver.end(player, be, part, player.containerMenu != player.inventoryMenu);
        };
        p.undo = () -> driver.end(player, be, part, false);
        return p;
    }

    private static Pending startChest(ServerPlayer player, ServerLevel level, BlockState state,
                                      BlockPos pos, BlockHitResult hit, boolean scoped) {
        // Collects the clicked chest and, for a double chest, its partner half; every half must
        // pass the checks below before anything is animated.
        List<BlockPos> halves = new ArrayList<>(2);
        halves.add(pos);
        if (state.hasProperty(ChestBlock.TYPE)
            && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            BlockPos other = ChestBlock.getConnectedBlockPos(pos, state);
            BlockState os = level.getBlockState(other);
            // The partner counts only if it is the same block, is not SINGLE, has the opposite
            // type, and points back at pos. A half-matched pair is treated as a single chest.
            if (os.getBlock() == state.getBlock() && os.hasProperty(ChestBlock.TYPE)
                && os.getValue(ChestBlock.TYPE) != ChestType.SINGLE
                && os.getValue(ChestBlock.TYPE) != state.getValue(ChestBlock.TYPE)
                && ChestBlock.getConnectedBlockPos(other, os).equals(pos)) {
                halves.add(other);
            }
        }
        // Nothing has been animated yet, so returning null here leaves the chest fully to vanilla.
        for (BlockPos hp : halves) {
            var hbe = level.getBlockEntity(hp);
            if (!(hbe instanceof ChestBlockEntity)) {
                return null;   // not a vanilla chest block entity
            }
            // someone already has it open: no pre-open
            if (ChestBlockEntity.getOpenCount(level, hp) > 0) {
                return null;
            }
            // blocked (e.g. by a cat): left to vanilla
            if (ChestBlock.isChestBlockedAt(level, hp)) {
                return null;
            }
        }
        final Block chestBlock = state.getBlock();
        for (BlockPos hp : halves) {
            level.blockEvent(hp, chestBlock, 1, 1);   // event 1 = opener count: opens the lid
        }
        // The open sound is played now, at the middle of all halves. The vanilla open sound that
        // follows during the real interaction is cancelled through QUIET.
        soundAt(level, halves, SoundEvents.CHEST_OPEN, 0.5f);
        final Pending p = new Pending(player, level, pos, halves, T_CHEST, "VANILLA/chest");
        p.nativePos = pos;
        p.open = () -> {
            BlockState live = level.getBlockState(pos);
            if (live.getBlock() != chestBlock) {   // block changed in the meantime
                closeChest(level, halves, chestBlock, false);
                return;
            }
            // QUIET is set only for the duration of the real interaction, and the finally clears
            // it even when the interaction throws.
            QUIET.set(Boolean.TRUE);
            try {
                if (scoped) {
                    LootOpenGeometryScope.run(level, halves,
                        () -> live.useWithoutItem(level, player, hit));
                } else {
                    live.useWithoutItem(level, player, hit);
                }
            } finally {
                QUIET.remove();
            }
            // no menu opened: close the lid again
            if (player.containerMenu == player.inventoryMenu) {
                closeChest(level, halves, chestBlock, true);
            }
        };
        // Undo closes the lid, and the close sound plays only when no other viewer keeps the chest
        // open.
        p.undo = () -> closeChest(level, halves, chestBlock, true);
        return p;
    }

    /** Crates whose open state was sent ahead of the vanilla opening. */
    private static final Set<AKey> ACRATE_ANIM = new HashSet<>();

    /** Level-qualified crate key avoids collisions across dimensions. */
    private record AKey(ServerLevel level, long pos) {}

    /**
     * Open flag for a crate snapshot: for a crate announced as opening,
     * a closed flag is reported as open once.
     */
    public static boolean acrateSnapshot(ServerLevel level, BlockPos pos, boolean open, boolean callerOpen) {
        // Reports the caller's flag, except once per announced crate. For example, a crate in
        // ACRATE_ANIM with open true and callerOpen false returns true and drops the key, so a
        // second identical call returns false.
        if (open && !callerOpen && ACRATE_ANIM.remove(new AKey(level, pos.asLong()))) {
            acrMapped++;
            return true;
        }
        return callerOpen;
    }

    /** Sends the crate's open state to the players tracking its chunk. */
    private static void acrateState(ServerLevel level, BlockPos pos, String profileId, boolean open) {
        if (open) {
            acrOpenSent++;
        } else {
            acrCloseSent++;
        }
        // Broadcasts to every player tracking the chunk that contains pos, so all nearby clients
        // see the lid move, not only the opener.
        PacketDistributor.sendToPlayersTrackingChunk(level, ChunkPos.containing(pos),
            new FurnitureStatePayload(pos, profileId, 0, open, false));
    }

    /** true if some player has the crate open */
    private static boolean acrateViewed(ServerLevel level, BlockEntity be) {
        // Compares container identity, so only a ChestMenu opened on this very block entity counts
        // as viewing it.
        for (ServerPlayer other : level.players()) {
            if (other.containerMenu instanceof ChestMenu cm
                && cm.getContainer() == be) {
                return true;
            }
        }
        return false;
    }

    /** Crate pre-open: sends the open state at once, opens the crate after the delay. */
    private static Pending startAcrate(ServerPlayer player, ServerLevel level, BlockState state,
                                       BlockPos pos, BlockHitResult hit, BlockEntity be) {
        final FurnitureProfile profile = ProfileRegistry.forState(level, state);
        // Pre-open applies only to crates whose profile has exactly one compartment and passes the
        // service validation; otherwise vanilla handles the click.
        if (profile == null || profile.compartments().size() != 1
            || !FurnitureService.valid(player, pos, profile)) {
            return null;
        }
        final AKey ak = new AKey(level, pos.asLong());
        // already announced or open for someone: no pre-open
        if (ACRATE_ANIM.contains(ak) || acrateViewed(level, be)) {
            return null;
        }
        final String profileId = profile.id();
        // The key is added before the open packet goes out, so a snapshot taken in between already
        // reports the crate as open.
        ACRATE_ANIM.add(ak);
        acrateState(level, pos, profileId, true);
        final Pending p = new Pending(player, level, pos, List.of(pos), T_LID, "ACRATE/lid");
        p.nativePos = pos;
        p.open = () -> {
            BlockState latest = level.getBlockState(pos);
            // If the block or its block entity changed, the announced open state is withdrawn
            // instead of running the interaction.
            if (latest.getBlock() != state.getBlock() || level.getBlockEntity(pos) != be) {
                ACRATE_ANIM.remove(ak);   // block changed in the meantime: reset the open state
                acrateState(level, pos, profileId, false);
                return;
            }
            latest.useWithoutItem(level, player, hit);
            // After the real interaction the key is dropped either way. The closed state is sent
            // only when no menu opened; an open menu keeps the lid up.
            ACRATE_ANIM.remove(ak);
            if (player.containerMenu == player.inventoryMenu) {
                acrateState(level, pos, profileId, false);
            }
        };
        p.undo = () -> {
            ACRATE_ANIM.remove(ak);
            acrateState(level, pos, profileId, false);
        };
        return p;
    }

    /**
     * Block event 1 sets each half's lid to its actual opener count, so a half that someone else
     * opened meanwhile stays open. Halves whose block changed are skipped, and the close sound
     * plays only when the first half has no openers left.
     */
    private static void closeChest(ServerLevel level, List<BlockPos> halves, Block chestBlock, boolean sound) {
        for (BlockPos hp : halves) {
            if (level.getBlockState(hp).getBlock() == chestBlock) {
                level.blockEvent(hp, chestBlock, 1, ChestBlockEntity.getOpenCount(level, hp));
            }
        }
        if (sound && ChestBlockEntity.getOpenCount(level, halves.get(0)) == 0) {
            soundAt(level, halves, SoundEvents.CHEST_CLOSE, 0.5f);
        }
    }

    private static Pending startBarrel(ServerPlayer player, ServerLevel level, BlockState state,
                                       BlockPos pos, BlockHitResult hit, boolean scoped) {
        // A barrel that is already open is not animated; vanilla opens it directly.
        if (state.getValue(net.minecraft.world.level.block.BarrelBlock.OPEN)) {
            return null;   // already open: vanilla path
        }
        final Block barrelBlock = state.getBlock();
        // Flag 3 both notifies neighbours and sends the change to clients, so the open barrel
        // model appears immediately.
        level.setBlock(pos, state.setValue(net.minecraft.world.level.block.BarrelBlock.OPEN, true), 3);
        barrelSound(level, state, pos, SoundEvents.BARREL_OPEN);
        final Pending p = new Pending(player, level, pos, List.of(pos), T_BARREL, "VANILLA/barrel");
        p.nativePos = pos;
        p.open = () -> {
            BlockState live = level.getBlockState(pos);
            // If the block is no longer this barrel type, there is nothing to open or close.
            if (live.getBlock() != barrelBlock) {
                return;
            }
            QUIET.set(Boolean.TRUE);
            try {
                if (scoped) {
                    LootOpenGeometryScope.run(level, List.of(pos),
                        () -> live.useWithoutItem(level, player, hit));
                } else {
                    live.useWithoutItem(level, player, hit);
                }
            } finally {
                QUIET.remove();
            }
            // no menu opened: close the barrel again
            if (player.containerMenu == player.inventoryMenu) {
                closeBarrel(level, pos, barrelBlock);
            }
        };
        p.undo = () -> closeBarrel(level, pos, barrelBlock);
        return p;
    }

    /**
     * Only a barrel that is still this block and still open is closed, so running undo after a
     * failed open callback does nothing harmful.
     */
    private static void closeBarrel(ServerLevel level, BlockPos pos, Block barrelBlock) {
        BlockState now = level.getBlockState(pos);
        if (now.getBlock() == barrelBlock
            && now.hasProperty(net.minecraft.world.level.block.BarrelBlock.OPEN)
            && now.getValue(net.minecraft.world.level.block.BarrelBlock.OPEN)) {
            level.setBlock(pos, now.setValue(net.minecraft.world.level.block.BarrelBlock.OPEN, false), 3);
            barrelSound(level, now, pos, SoundEvents.BARREL_CLOSE);
        }
    }

    /** Plays the sound at the face the barrel points to. */
    private static void barrelSound(ServerLevel level, BlockState state, BlockPos pos, SoundEvent sound) {
        // Starts at the block centre and moves half a block along FACING. For example, a barrel
        // facing up at (4, 70, 9) plays at (4.5, 71.0, 9.5), on its top face. Pitch is random
        // between 0.9 and 1.0.
        double x = pos.getX() + 0.5D;
        double y = pos.getY() + 0.5D;
        double z = pos.getZ() + 0.5D;
        if (state.hasProperty(net.minecraft.world.level.block.BarrelBlock.FACING)) {
            x += state.getValue(net.minecraft.world.level.block.BarrelBlock.FACING).getStepX() / 2.0D;
            y += state.getValue(net.minecraft.world.level.block.BarrelBlock.FACING).getStepY() / 2.0D;
            z += state.getValue(net.minecraft.world.level.block.BarrelBlock.FACING).getStepZ() / 2.0D;
        }
        level.playSound(null, x, y, z, sound, SoundSource.BLOCKS, 0.5f,
            level.getRandom().nextFloat() * 0.1f + 0.9f);
    }

    /** Plays the sound at the center of the given block positions. */
    private static void soundAt(ServerLevel level, List<BlockPos> halves, SoundEvent sound, float volume) {
        // Averages the centres. For example, halves at (0, 64, 0) and (1, 64, 0) give x = (0.5 +
        // 1.5) / 2 = 1.0, between the two blocks. The list is never empty here, because callers
        // always pass the clicked position.
        double x = 0.0D;
        double y = 0.0D;
        double z = 0.0D;
        for (BlockPos hp : halves) {
            x += hp.getX() + 0.5D;
            y += hp.getY() + 0.5D;
            z += hp.getZ() + 0.5D;
        }
        final int n = halves.size();
        level.playSound(null, x / n, y / n, z / n, sound, SoundSource.BLOCKS, volume,
            level.getRandom().nextFloat() * 0.1f + 0.9f);
    }

    /** Right clicks on Neu containers, furniture and native crates that are not routed through use(). */
    private static void rightClick(PlayerInteractEvent.RightClickBlock event) {
        // Only main-hand clicks are handled, so the off-hand pass of the same click cannot start
        // or abort a transaction; already cancelled events are left alone.
        if (OFF || event.isCanceled() || event.getHand() != InteractionHand.MAIN_HAND
            || !(event.getEntity() instanceof ServerPlayer player)
            || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        BlockPos pos = event.getPos();
        BlockState state = level.getBlockState(pos);
        BlockEntity be = level.getBlockEntity(pos);
        // The Neu path needs both the block class and the opener method; after a failed lookup,
        // openers is null and Neu containers open normally. A locked one is left to its lock.
        boolean neu = Neu.BLOCK != null && Neu.openers != null && Neu.BLOCK.isInstance(state.getBlock())
            && !NativeSecureLocks.locked(level, pos);
        // Neu containers take precedence. The furniture driver is checked only for non-Neu blocks,
        // and a native crate only when neither matched.
        Driver driver = neu ? null : Driver.furniture(be);
        boolean acrate = !neu && driver == null && AcrateNativeAdapter.isNative(be);
        // Sneaking clicks, an open foreign menu, or a call off the server thread leave the event
        // untouched, so normal handling runs.
        if ((!neu && driver == null && !acrate) || player.isShiftKeyDown()
            || player.containerMenu != player.inventoryMenu || !level.getServer().isSameThread()) {
            return;
        }
        try {
            Pending stale = PENDING.get(player.getUUID());
            if (stale != null) {
                if (stale.nativeSame(level, pos)) {
                    // A repeated click on the pending target is swallowed, so the running
                    // transaction neither restarts nor falls through to an immediate open.
                    event.setCanceled(true);
                    event.setCancellationResult(InteractionResult.SUCCESS_SERVER);
                    return;
                }
                stale.abort("other target");
                PENDING.remove(player.getUUID());
            }
            // The same flags that passed the gate choose the starter; a null result leaves the
            // event uncancelled, so normal handling opens the block.
            Pending p = neu ? startNeu(player, level, state, pos, event.getHitVec())
                : acrate ? startAcrate(player, level, state, pos, event.getHitVec(), be)
                : startFurniture(player, level, state, pos, event.getHitVec(), be, driver);
            if (p != null) {
                begin(player, p);
                // Cancelling stops the normal interaction; the menu opens later from the open
                // callback.
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS_SERVER);
            }
        } catch (LinkageError | RuntimeException e) {
            // The event stays uncancelled on failure, so the normal interaction still opens the
            // container.
            LOGGER.warn("B7_LOOT pre-open (generic container) failed, opening at once: {}", e.toString());
            PENDING.remove(player.getUUID());
        }
    }

    /** Neu containers (b7_cities), accessed by reflection. */
    private static final class Neu {
        /**
         * Class.forName without initialisation yields null when the optional mod is absent; BLOCK
         * null disables the Neu path in rightClick.
         */
        static final Class<?> BLOCK = load("com.ixnovik.cities.deko.neu.NeuContainerBlock");
        static final Class<?> BE = load("com.ixnovik.cities.deko.neu.NeuContainerBlockEntity");
        static Method openers;
        static Method def;
        static Method playSound;
        static {
            // Each method is looked up once. Any failure leaves openers null, which rightClick
            // treats as "Neu path off". playSound may be non-public, hence getDeclaredMethod and
            // setAccessible.
            try {
                if (BE != null) {
                    openers = BE.getMethod("getEntitiesWithContainerOpen");
                    def = BE.getMethod("def");
                    playSound = BE.getDeclaredMethod("playSound", BlockState.class, boolean.class);
                    playSound.setAccessible(true);
                }
            } catch (RuntimeException | LinkageError | ReflectiveOperationException e) {
                LOGGER.warn("B7_LOOT pre-open: b7_cities container contract not available ({}); they open without the animation wait",
                    e.toString());
                openers = null;
            }
        }

        static int openCount(BlockEntity be) {
            try {
                // A failing call counts as zero openers, so a broken contract never blocks the
                // pre-open by itself.
                return ((java.util.List<?>) openers.invoke(be)).size();
            } catch (RuntimeException | ReflectiveOperationException e) {
                return 0;
            }
        }

        static int ticks(BlockEntity be) {
            try {
                Object def = Neu.def.invoke(be);
                // Reads openTicks from the container's def object and clamps it, e.g. 20 becomes
                // 12 and 2 becomes 4; any reflection failure falls back to T_LID.
                int t = ((Number) def.getClass().getMethod("openTicks").invoke(def)).intValue();
                return Math.max(4, Math.min(12, t));   // clamped to 4..12 ticks
            } catch (RuntimeException | ReflectiveOperationException e) {
                return T_LID;
            }
        }

        /** Plays the container's own open or close sound. */
        static void sound(BlockEntity be, BlockState state, boolean opening) {
            try {
                // Delegates to the container's own sound method, so the sound matches its normal
                // open or close sound.
                Neu.playSound.invoke(be, state, opening);
            } catch (RuntimeException | ReflectiveOperationException ignored) {
                // no sound if the call fails
            }
        }
    }

    private static Pending startNeu(ServerPlayer player, ServerLevel level, BlockState state,
                                    BlockPos pos, BlockHitResult hit) {
        BlockPos bePos = pos;
        BlockEntity be = level.getBlockEntity(pos);
        // Only when the clicked block carries no Neu block entity is the block below tried; if
        // neither holds one, nothing is started.
        if (!Neu.BE.isInstance(be)) {
            // the block entity may sit in the block below the clicked one
            bePos = pos.below();
            be = level.getBlockEntity(bePos);
            if (!Neu.BE.isInstance(be)) {
                return null;
            }
        }
        // someone already has it open: no pre-open
        if (Neu.openCount(be) > 0) {
            return null;
        }
        final BlockPos beAt = bePos;
        final BlockEntity beLoot = be;
        final Block neuBlock = level.getBlockState(bePos).getBlock();
        // open the lid and play the open sound now
        level.blockEvent(bePos, neuBlock, 1, 1);
        Neu.sound(be, level.getBlockState(bePos), true);
        // targets: the clicked block and, if different, the block holding the block entity
        List<BlockPos> neuHalves = new ArrayList<>(2);
        neuHalves.add(pos);
        if (!bePos.equals(pos)) {
            neuHalves.add(bePos);
        }
        // The delay comes from the container's own open time, clamped by Neu.ticks.
        Pending p = new Pending(player, level, pos, neuHalves, Neu.ticks(be), "NEU/lid");
        p.nativePos = pos;
        p.open = () -> {
            BlockState live = level.getBlockState(pos);
            // If the clicked block changed or the block entity at beAt was replaced, the lid is
            // reset to the real opener count without a sound.
            if (live.getBlock() != state.getBlock() || level.getBlockEntity(beAt) != beLoot) {
                closeNeu(level, beAt, neuBlock, beLoot, false);
                return;
            }
            // While the real interaction runs, every sound within three blocks of the block entity
            // centre is cancelled, including the container's second open sound.
            QUIET_AT.set(Vec3.atCenterOf(beAt));
            try {
                live.useWithoutItem(level, player, hit);
            } finally {
                QUIET_AT.remove();
            }
            // no menu opened: close the lid again
            if (player.containerMenu == player.inventoryMenu) {
                closeNeu(level, beAt, neuBlock, beLoot, true);
            }
        };
        p.undo = () -> closeNeu(level, beAt, neuBlock, beLoot, true);
        return p;
    }

    private static void closeNeu(ServerLevel level, BlockPos bePos, Block neuBlock, BlockEntity be, boolean sound) {
        // If the block at bePos changed type, nothing is reset.
        if (level.getBlockState(bePos).getBlock() != neuBlock) {
            return;
        }
        int remaining = Neu.openCount(be);
        // Sets the lid to the number of remaining openers, so another viewer keeps it open; the
        // close sound plays only at zero.
        level.blockEvent(bePos, neuBlock, 1, remaining);
        if (sound && remaining == 0) {
            Neu.sound(be, level.getBlockState(bePos), false);
        }
    }

    /**
     * Files the transaction and records kind and delay for diagnostics; the caller must have
     * removed any stale entry first, because put replaces it silently.
     */
    private static void begin(ServerPlayer player, Pending p) {
        PENDING.put(player.getUUID(), p);
        started++;
        lastKind = p.kind;
        lastTicks = p.ticks;
        trace("start " + p.describe());
    }

    private static int ticksFor(String mechanism) {
        // A null mechanism is mapped to the empty string, so it reaches the default branch. Any
        // unknown name, like null, gets the hinge delay.
        return switch (mechanism == null ? "" : mechanism) {
            case "drawer" -> T_DRAWER;
            case "lid" -> T_LID;
            case "hinge" -> T_HINGE;
            default -> T_HINGE;
        };
    }

    private static void tick(ServerTickEvent.Post event) {
        // Machine loot and fill syncing tick on every server tick, even when no transaction is
        // pending.
        MachineLoot.tick(PreOpen::pendingAt);
        FillSync.tick(event.getServer());
        if (PENDING.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Uses the server tick count, the same clock Pending stored as startTick.
        long now = server.getTickCount();
        Iterator<Map.Entry<UUID, Pending>> it = PENDING.entrySet().iterator();
        List<Pending> done = null;
        while (it.hasNext()) {
            Map.Entry<UUID, Pending> entry = it.next();
            Pending p = entry.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // A player who left the server aborts with "offline"; otherwise check() returns the
            // first failed condition, or null.
            String reason = player == null ? "offline" : p.check(player);
            if (reason != null) {
                // The entry is removed through the iterator before abort runs, so undo never finds
                // its own transaction still filed.
                it.remove();
                p.abort(reason);
                continue;
            }
            // Due once the tick count reaches startTick plus ticks. For example, a start at tick
            // 1000 with 6 ticks completes on the check at tick 1006.
            if (now >= p.dueTick(now)) {
                it.remove();
                if (done == null) {
                    done = new ArrayList<>();
                }
                done.add(p);
            }
        }
        // Open callbacks run after the loop, so code they call can touch PENDING without
        // disturbing the live iterator.
        if (done != null) {
            for (Pending p : done) {
                p.complete();
            }
        }
    }

    /** true if a pending transaction is anchored at the position */
    private static boolean pendingAt(ServerLevel level, BlockPos pos) {
        // Compares the level by identity and the anchor by value; used by MachineLoot to know
        // which machines are held by a pending transaction.
        for (Pending p : PENDING.values()) {
            if (p.level == level && p.anchor.equals(pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A profile reload aborts only the addon transactions of the given
     * server; vanilla and furniture transactions stay.
     */
    static void cancelAddonForProfileReload(MinecraftServer server) {
        // Matches are collected first and aborted after the loop, so undo callbacks run outside
        // the iteration. Only entries with an addonId and a level on the given server are touched.
        List<Pending> removed = new ArrayList<>();
        Iterator<Pending> entries = PENDING.values().iterator();
        while (entries.hasNext()) {
            Pending pending = entries.next();
            if (pending.addonId != null && pending.level.getServer() == server) {
                entries.remove();
                removed.add(pending);
            }
        }
        for (Pending pending : removed) {
            pending.abort("profile reload");
        }
    }

    private static void stopped(ServerStoppedEvent event) {
        // The server is gone, so pending entries are dropped without running undo.
        PENDING.clear();
        FillSync.clear();
    }

    /** Closes all machines on shutdown; a failure is only logged. */
    private static void stopping(ServerStoppingEvent event) {
        try {
            // Runs before the server has stopped, while levels still exist, so machines can still
            // be closed.
            MachineLoot.closeAll();
        } catch (LinkageError | RuntimeException e) {
            LOGGER.warn("B7_LOOT machines: closing on shutdown failed: {}", e.toString());
        }
    }

    /**
     * Suppresses sounds of a delayed opening: every sound within 3 blocks of
     * QUIET_AT, and chest/barrel open sounds while QUIET is set.
     */
    private static void sound(PlayLevelSoundEvent.AtPosition event) {
        Vec3 qa = QUIET_AT.get();
        // Squared distance below 9 means closer than 3 blocks. Events without a position are never
        // cancelled here.
        if (qa != null && event.getPosition() != null
            && qa.distanceToSqr(event.getPosition()) < 9.0) {
            event.setCanceled(true);
            return;
        }
        // QUIET cancels only the chest and barrel open sounds; close sounds and all other sounds
        // still play.
        if (QUIET.get() != null) {
            final Identifier key = event.getSound().value().location();
            if (key.equals(SoundEvents.CHEST_OPEN.location())
                || key.equals(SoundEvents.BARREL_OPEN.location())) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * One delayed opening: what to wait for, how long, and the two callbacks. The constructor
     * captures the player's start position, health and tick for later checks.
     */
    private static final class Pending {

        /**
         * Only the UUID is kept, so tick() looks the player up again and treats a missing player
         * as offline.
         */
        final UUID player;
        final ServerLevel level;
        final BlockPos anchor;
        final List<BlockPos> targets;
        final int ticks;
        final String kind;
        final Vec3 startPos;
        final float health;
        final long startTick;
        /** Profile id of addon transactions; null otherwise. */
        String addonId;
        /**
         * Stays -1 unless addon() sets it; compared by addonSame.
         */
        int addonCompartment = -1;
        /** Clicked position of native transactions; null otherwise. */
        BlockPos nativePos;
        /**
         * Set by the starting code after construction. complete() and abort() run them, so every
         * filed Pending must have both.
         */
        Runnable open;
        Runnable undo;

        Pending(ServerPlayer player, ServerLevel level, BlockPos anchor, List<BlockPos> targets,
                int ticks, String kind) {
            this.player = player.getUUID();
            this.level = level;
            this.anchor = anchor.immutable();
            // Stored as an immutable copy, so later changes to the caller's list do not affect
            // contains checks.
            this.targets = List.copyOf(targets);
            this.ticks = ticks;
            this.kind = kind;
            this.startPos = player.position();
            this.health = player.getHealth();
            this.startTick = level.getServer().getTickCount();
        }

        /**
         * The argument is not used; the due tick depends only on the start tick and the delay.
         */
        long dueTick(long now) {
            return this.startTick + this.ticks;
        }

        boolean addonSame(ServerLevel level, BlockPos pos, String profileId, int compartment) {
            // Requires an addon transaction on the same level, anchor, profile id and compartment;
            // any difference counts as a new target.
            return this.addonId != null && level == this.level && pos.equals(this.anchor)
                && profileId.equals(this.addonId) && compartment == this.addonCompartment;
        }

        boolean nativeSame(ServerLevel level, BlockPos pos) {
            // A non-null nativePos marks native transactions; addon transactions never match here.
            return this.nativePos != null && level == this.level && this.targets.contains(pos);
        }

        String describe() {
            return this.kind + " at " + this.anchor.toShortString() + " ticks=" + this.ticks;
        }

        /**
         * Checks run in this order, and the first failure names the abort reason; null means keep
         * waiting.
         */
        String check(ServerPlayer sp) {
            if (sp.isRemoved() || !sp.isAlive() || sp.isSpectator()) {
                return "dead";
            }
            if (sp.level() != this.level) {
                return "dimension";
            }
            if (sp.containerMenu != sp.inventoryMenu) {
                return "other menu";
            }
            // A tolerance of 0.01 absorbs rounding. For example, health 20 at start aborts at
            // 19.5, while healing never aborts.
            if (sp.getHealth() < this.health - 0.01F) {
                return "damage";
            }
            if (!this.level.hasChunkAt(this.anchor)) {
                return "unloaded";
            }
            Vec3 now = sp.position();
            double dx = now.x - this.startPos.x;
            double dz = now.z - this.startPos.z;
            // Horizontal drift is limited to a 1.5-block radius, and vertical drift to 1.5
            // separately. For example, dx 1.0 and dz 1.2 give 2.44 > 2.25, so the player has moved
            // away.
            if (dx * dx + dz * dz > 1.5 * 1.5 || Math.abs(now.y - this.startPos.y) > 1.5) {
                return "moved away";
            }
            if (!Reach.block(sp, this.anchor, 0.75)) {
                return "out of reach";
            }
            // the player must still look at the target (or one of its blocks),
            // not only stand close to it
            if (!looksAt(sp)) {
                return "looked away";
            }
            return null;
        }

        /**
         * true if the look ray hits the anchor or one of the targets, hits
         * the machine at the anchor, or passes close to a target's center.
         */
        private boolean looksAt(ServerPlayer sp) {
            // Casts along the look direction up to the player's block reach plus 0.25, against
            // block outlines and ignoring fluids.
            Vec3 eye = sp.getEyePosition();
            Vec3 look = sp.getLookAngle();
            Vec3 end = eye.add(look.scale(sp.blockInteractionRange() + 0.25));
            BlockHitResult hit = this.level.clip(new ClipContext(eye, end,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, sp));
            // MachineLoot may replace the hit result, e.g. for machine shapes the plain clip
            // misses.
            hit = MachineLoot.extend(this.level, eye, end, hit);
            if (hit.getType() == HitResult.Type.BLOCK) {
                BlockPos hp = hit.getBlockPos();
                // A hit counts if it lands on a target, or on any block that the integration
                // registry maps to the same anchor.
                if (this.targets.contains(hp)
                    || IntegrationRegistry.anchor(this.level, hp).equals(this.anchor)) {
                    return true;
                }
            }
            // machines: MachineLoot decides whether the ray hits the machine
            if (MachineLoot.looksAtMachine(this.level, eye, end, this.anchor)) {
                return true;
            }
            // otherwise: the ray passes within 1.1 blocks of a target's center
            for (BlockPos pos : this.targets) {
                Vec3 delta = Vec3.atCenterOf(pos).subtract(eye);
                double along = delta.dot(look);
                if (along > 0.0 && delta.subtract(look.scale(along)).length() <= 1.1) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Counts and traces the abort, then undoes the animation; a failing undo is only logged,
         * so the tick loop continues.
         */
        void abort(String reason) {
            aborted++;
            lastAbort = reason;
            trace("abort " + reason + " " + this.describe());
            try {
                this.undo.run();
            } catch (LinkageError | RuntimeException e) {
                LOGGER.warn("B7_LOOT pre-open undo failed: {}", e.toString());
            }
        }

        /**
         * A failing open callback is logged and followed by undo; an error inside that undo is
         * swallowed.
         */
        void complete() {
            trace("open " + this.describe());
            completed++;
            try {
                // a failed opening is undone
                this.open.run();
            } catch (LinkageError | RuntimeException e) {
                LOGGER.warn("B7_LOOT pre-open completion failed: {}", e.toString());
                try {
                    this.undo.run();
                } catch (LinkageError | RuntimeException ignored) {
                }
            }
        }
    }

    /** Optional trace of the open lifecycle (-Db7.loot.trace=true). */
    private static void trace(String event) {
        // Logs at info level only when the trace property was set at startup.
        if (TRACE) {
            LOGGER.info("B7TRACE preopen {}", event);
        }
    }

    private static Class<?> load(String name) {
        try {
            // The class is loaded without running its static initialiser. A missing class or a
            // linkage problem returns null, which every caller treats as "integration absent".
            return Class.forName(name, false, PreOpen.class.getClassLoader());
        } catch (LinkageError | ClassNotFoundException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------
    // Drivers: addon mechanisms for the opening animation.
    // Optional dependencies, loaded by reflection.
    // ------------------------------------------------------------------

    private abstract static class Driver {

        /**
         * The name becomes the first part of the Pending kind, e.g. "DEC/drawer".
         */
        abstract String name();

        /** false: no delay, the caller opens at once. */
        abstract boolean start(ServerPlayer player, BlockEntity be, int presentationCompartment);

        /** Releases the pose; otherMenu is true when a menu was opened. */
        abstract void end(ServerPlayer player, BlockEntity be, int presentationCompartment, boolean otherMenu);

        /**
         * A null block entity has no driver. Class checks run in a fixed order, and a class that
         * failed to load never matches.
         */
        static Driver of(BlockEntity be) {
            if (be == null) {
                return null;
            }
            if (Dec.CLS != null && Dec.CLS.isInstance(be)) {
                return Dec.INSTANCE;
            }
            if (Rui.CLS != null && Rui.CLS.isInstance(be)) {
                return Rui.INSTANCE;
            }
            return null;
        }

        /** Driver for b7_furniture storage block entities, or null. */
        static Driver furniture(BlockEntity be) {
            // Furniture storage is detected separately from Driver.of, because it is used by the
            // native click paths instead of addon().
            return be != null && Fur.CLS != null && Fur.CLS.isInstance(be)
                ? Fur.INSTANCE : null;
        }

        /** Clicked part, or -1 if nothing can be opened there. */
        static int furniturePart(BlockState state, BlockPos pos, BlockHitResult hit, BlockEntity be) {
            // Delegates to Fur.part; -1 means no openable part.
            return Fur.part(state, pos, hit, be);
        }
    }

    /**
     * Driver for one furniture block entity class; all state lives in the block entity, so one
     * shared instance serves every transaction.
     */
    private static final class Dec extends Driver {

        static final Class<?> CLS = load("de.morau.dtcdecor.furniture.FurnitureBlockEntity");
        static final Dec INSTANCE = new Dec();
        static Method openness;
        static Method opened;
        static Method closed;
        static {
            // A failed lookup clears openness, which start checks, so the driver then always
            // refuses and the caller opens at once.
            try {
                if (CLS != null) {
                    openness = CLS.getMethod("openness", int.class);
                    opened = CLS.getMethod("viewOpened", ServerPlayer.class, int.class);
                    closed = CLS.getMethod("viewClosed", ServerPlayer.class, int.class);
                }
            } catch (LinkageError | ReflectiveOperationException e) {
                openness = null;
            }
        }

        @Override
        String name() {
            return "DEC";
        }

        @Override
        boolean start(ServerPlayer player, BlockEntity be, int part) {
            if (openness == null) {
                return false;
            }
            try {
                // Values of 85 or more count as already open, so no animation is started.
                int before = (int) openness.invoke(be, part);
                if (before >= 85) {
                    return false;   // already open
                }
                opened.invoke(be, player, part);
                // The view counts as started only if openness changed after viewOpened; otherwise
                // viewClosed releases it again and no delay happens.
                if ((int) openness.invoke(be, part) != before) {
                    return true;
                }
                // nothing moved: release the view again
                closed.invoke(be, player, part);
                return false;
            } catch (ReflectiveOperationException e) {
                return false;
            }
        }

        @Override
        void end(ServerPlayer player, BlockEntity be, int part, boolean otherMenu) {
            try {
                // Unlike Fur and Rui, this driver calls viewClosed even when a menu opened,
                // because otherMenu is not checked.
                closed.invoke(be, player, part);
            } catch (ReflectiveOperationException e) {
                LOGGER.warn("B7_LOOT pre-open DEC release failed: {}", e.toString());
            }
        }
    }

    // ------------------------------------------------------------------
    // b7_furniture storage furniture (StorageBlockEntity + applyMotion).
    // ------------------------------------------------------------------

    private static final class Fur extends Driver {

        /**
         * Driver for storage furniture; the reflection handles below are filled once by the static
         * block.
         */
        static final Class<?> CLS = load("de.morau.dtcfurniture.blockentity.StorageBlockEntity");
        static final Fur INSTANCE = new Fur();
        static Method openness;
        static Method apply;
        static Method specs;
        static Method spec;
        static Method partAt;
        static Method toModel;
        static Field menuOpened;
        static Field slots;
        static Field kind;
        static {
            // partAt and toModel are chosen by name and parameter count from the block class; if
            // several methods match, the last one wins. Any failure clears openness, so part and
            // start then refuse.
            try {
                if (CLS != null) {
                    openness = CLS.getMethod("openness", int.class);
                    apply = CLS.getMethod("applyMotion", ServerPlayer.class, int.class, int.class,
                        float.class, boolean.class);
                    specs = CLS.getMethod("partSpecs");
                    spec = CLS.getMethod("spec");
                    menuOpened = CLS.getDeclaredField("menuOpened");
                    menuOpened.setAccessible(true);
                    Class<?> spc = spec.getReturnType();
                    slots = spc.getField("slots");
                    kind = spc.getField("kind");
                    Class<?> block = Class.forName("de.morau.dtcfurniture.block.StorageBlock",
                        false, PreOpen.class.getClassLoader());
                    for (Method m : block.getMethods()) {
                        if (m.getName().equals("partAt") && m.getParameterCount() == 5) {
                            partAt = m;
                        }
                        if (m.getName().equals("toModel") && m.getParameterCount() == 2) {
                            toModel = m;
                        }
                    }
                }
            } catch (RuntimeException | LinkageError | ReflectiveOperationException e) {
                LOGGER.warn("B7_LOOT pre-open: b7_furniture contract not available ({}); drawers open without the animation wait",
                    e.toString());
                openness = null;
            }
        }

        @Override
        String name() {
            return "FUR";
        }

        static int part(BlockState state, BlockPos pos, BlockHitResult hit, BlockEntity be) {
            if (openness == null || partAt == null) {
                return -1;
            }
            try {
                Object spc = spec.invoke(be);
                // A spec with no slots has nothing to open, so -1.
                if ((int) slots.get(spc) <= 0) {
                    return -1;
                }
                // stoves: hits within this strip of the model open nothing
                if ("stove".equals(kind.get(spc)) && toModel != null) {
                    Vec3 local = hit.getLocation().subtract(pos.getX(), pos.getY(), pos.getZ());
                    Vec3 m = (Vec3) toModel.invoke(null, state, local);
                    // Hits whose model-space y lies between 0.7375 and 0.8875 and whose z is at
                    // least 0.84375 return -1. For example, y 0.8 with z 0.9 is rejected, while y
                    // 0.5 is passed to partAt.
                    if (!(m.y < 0.7375) && !(m.y > 0.8875) && !(m.z < 0.84375)) {
                        return -1;
                    }
                }
                // partAt receives the state, all part specs, the position, the exact hit location
                // and the block entity, and returns the part index.
                return (int) partAt.invoke(null, state, specs.invoke(be), pos, hit.getLocation(), be);
            } catch (RuntimeException | ReflectiveOperationException e) {
                return -1;
            }
        }

        @Override
        boolean start(ServerPlayer player, BlockEntity be, int part) {
            try {
                // Refuses an index outside the entity's menuOpened array, or a part whose openness
                // is not zero.
                boolean[] opened = (boolean[]) menuOpened.get(be);
                if (part < 0 || part >= opened.length
                    || (int) openness.invoke(be, part) != 0) {
                    return false;   // invalid part or already open
                }
                // If openness is still zero after the motion call, the motion was refused; only a
                // moved part is marked in menuOpened.
                apply.invoke(be, player, part, 255, 1.6F, true);
                if ((int) openness.invoke(be, part) == 0) {
                    return false;   // motion refused
                }
                opened[part] = true;
                return true;
            } catch (RuntimeException | ReflectiveOperationException e) {
                return false;
            }
        }

        @Override
        void end(ServerPlayer player, BlockEntity be, int part, boolean otherMenu) {
            // When a menu opened, the part keeps its motion and its menuOpened flag.
            if (otherMenu) {
                return;
            }
            try {
                // Clears the flag, then runs the reverse motion call; errors are logged.
                boolean[] opened = (boolean[]) menuOpened.get(be);
                if (part >= 0 && part < opened.length) {
                    opened[part] = false;
                }
                apply.invoke(be, player, part, 0, -1.2F, true);
            } catch (RuntimeException | ReflectiveOperationException e) {
                LOGGER.warn("B7_LOOT pre-open FUR release failed: {}", e.toString());
            }
        }
    }

    /** Installs the client preview on the mod event bus. */
    private static final class GuiLeerInstall {
        static void install(IEventBus bus) {
            // A missing mod event bus leaves the preview uninstalled.
            if (bus != null) {
                GuiLeer.install(bus);
            }
        }
    }

    private static final class Rui extends Driver {

        /**
         * Driver for motion block entities; parts without a motion are refused before anything
         * moves.
         */
        static final Class<?> CLS = load("de.morau.dtcruinwerk.motion.MotionBlockEntity");
        static final Rui INSTANCE = new Rui();
        static Method amount;
        static Method motion;
        static Method opened;
        static Method closed;
        static {
            try {
                if (CLS != null) {
                    amount = CLS.getMethod("amount", int.class);
                    motion = CLS.getMethod("motion", int.class);
                    opened = CLS.getMethod("screenOpened", ServerPlayer.class, int.class);
                    closed = CLS.getMethod("screenClosed", int.class);
                }
            } catch (LinkageError | ReflectiveOperationException e) {
                amount = null;   // contract not available
            }
        }

        @Override
        String name() {
            return "RUI";
        }

        @Override
        boolean start(ServerPlayer player, BlockEntity be, int part) {
            if (amount == null) {
                return false;
            }
            try {
                if (motion.invoke(be, part) == null) {
                    return false;   // no motion for this part
                }
                // As in Dec, 85 or more counts as already open. The start succeeds only if
                // screenOpened changed the amount.
                int before = (int) amount.invoke(be, part);
                if (before >= 85) {
                    return false;   // already open
                }
                opened.invoke(be, player, part);
                return (int) amount.invoke(be, part) != before;
            } catch (ReflectiveOperationException e) {
                return false;
            }
        }

        @Override
        void end(ServerPlayer player, BlockEntity be, int part, boolean otherMenu) {
            // While a menu is open the screen stays open; only an aborted or menu-less opening
            // calls screenClosed.
            if (otherMenu) {
                return;
            }
            try {
                closed.invoke(be, part);
            } catch (ReflectiveOperationException e) {
                LOGGER.warn("B7_LOOT pre-open RUI release failed: {}", e.toString());
            }
        }
    }

    /**
     * Unlike the shared drivers, one instance is created per transaction, because start stores the
     * chosen fach for ticks() and end().
     */
    private static final class Mach extends Driver {

        final ServerLevel level;
        final BlockPos anchor;
        final FurnitureProfile profile;
        final int comp;
        /**
         * Null until start picks the compartment's fach from the machine info.
         */
        MachineLoot.Fach fach;

        Mach(ServerLevel level, BlockPos anchor, FurnitureProfile profile, int comp) {
            this.level = level;
            this.anchor = anchor;
            this.profile = profile;
            this.comp = comp;
        }

        static Driver of(ServerLevel level, BlockPos pos, FurnitureProfile profile, int comp) {
            // Returns a driver only for blocks that MachineLoot recognises as machines.
            return MachineLoot.machine(level.getBlockState(pos).getBlock())
                ? new Mach(level, pos, profile, comp) : null;
        }

        @Override
        String name() {
            return "MACHINE";
        }

        /** Drawer compartments use the drawer delay, all others the hinge delay. */
        int ticks() {
            // Before start has run, fach is null and the hinge delay applies.
            return this.fach != null && "drawer".equals(this.fach.mechanism())
                ? T_DRAWER : T_HINGE;
        }

        @Override
        boolean start(ServerPlayer player, BlockEntity be, int presentationCompartment) {
            BlockState startState = level.getBlockState(anchor);
            MachineLoot.Info i = MachineLoot.info(startState);
            // Refuses when the block has no machine info or the compartment index is outside its
            // list.
            if (i == null || this.comp < 0 || this.comp >= i.faecher().size()) {
                return false;
            }
            this.fach = i.faecher().get(this.comp);
            int value = MachineLoot.state(startState);
            // Compares the block's current state value with the fach's offen() and zu() values. An
            // already open machine only has its hold renewed, and any third value gets no delay.
            if (value == this.fach.offen()) {
                // already open: renew the hold
                MachineLoot.hold(this.level, this.anchor, profile, this.fach);
                return false;   // no delay; opens the menu at once
            }
            if (value != this.fach.zu()) {
                return false;   // neither open nor closed: no delay
            }
            // The state is switched first, then the sound and hold follow; a failed switch starts
            // nothing.
            if (!MachineLoot.setState(this.level, this.anchor, this.fach.offen())) {
                return false;   // state change failed
            }
            MachineLoot.sound(this.level, this.anchor, i, true);
            MachineLoot.hold(this.level, this.anchor, profile, this.fach);
            return true;
        }

        @Override
        void end(ServerPlayer player, BlockEntity be, int presentationCompartment, boolean otherMenu) {
            // Renews the hold instead of closing, whatever otherMenu says; without a fach, start
            // never reached the state change.
            if (this.fach != null) {
                MachineLoot.hold(this.level, this.anchor, profile, this.fach);
            }
        }
    }
}
