/*
 * Lets the crate of whichever decoration provider is loaded keep its own nine-slot storage, while
 * this code generates loot into that storage and drives the profile's lid state. install checks
 * the crate class by reflection and registers the event handlers. When a player opens the crate's
 * one-row chest menu, opened checks the menu, container and profile, maps the slots, fills loot,
 * records the viewer in VIEWERS, and sends the open state plus a NativeContextPayload. closed,
 * tick and removed end viewing and broadcast the closed state, and watch and syncOpenTo replay the
 * open state to players who start seeing the chunk. VIEWERS, keyed by level, position and profile
 * id, is the state these handlers share.
 */
package com.ixnovik.immersiveloot.adapter.doomsday;

import com.ixnovik.immersiveloot.ClientCompatibility;
import com.ixnovik.immersiveloot.FurnitureProfile;
import com.ixnovik.immersiveloot.FurnitureService;
import com.ixnovik.immersiveloot.FurnitureStatePayload;
import com.ixnovik.immersiveloot.NativeLootService;
import com.ixnovik.immersiveloot.PreOpen;
import com.ixnovik.immersiveloot.ProfileRegistry;
import com.ixnovik.immersiveloot.adapter.nativeinventory.NativeMenuBinding;
import com.ixnovik.immersiveloot.adapter.nativeinventory.NativeViewerTracker;
import com.ixnovik.immersiveloot.adapter.refurbished.NativeContextPayload;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Own the Doomsday crate mechanism while retaining Doomsday's matching nine-slot storage. */
public final class AcrateNativeAdapter {
    /**
     * isCrateId accepts both ids regardless of which provider is loaded, while activeId holds the
     * single id the handlers work with.
     */
    public static final String BLOCK_ID = "doomsday_decoration:acrate";
    public static final String DTC_DECOR_BLOCK_ID = "b7_decor:acrate";
    /**
     * Defaults to the doomsday id; install switches to the b7_decor id when that mod is loaded,
     * including when both are.
     */
    private static volatile String activeId = BLOCK_ID;
    private static volatile Identifier activeKey = Identifier.parse(BLOCK_ID);
    /**
     * Stays null until install validates the class, so isNative answers false and removed returns
     * at once before that.
     */
    private static Class<?> nativeType;
    private static Block nativeBlock;
    /**
     * Set only after validation succeeds, so a failed install leaves it false and a later call
     * tries again.
     */
    private static boolean installed;
    /**
     * When opened reports true for a key, the open state is broadcast to every chunk tracker
     * through transition; otherwise only the opening player is told. Each key returned by closed
     * or removeIf gets a closed transition.
     */
    private static final NativeViewerTracker<Key, UUID, AbstractContainerMenu> VIEWERS = new NativeViewerTracker<>();

    private AcrateNativeAdapter() {
    }

    public static boolean isCrateId(String id) {
        return BLOCK_ID.equals(id) || DTC_DECOR_BLOCK_ID.equals(id);
    }

    /** Validate the compatible crate contract once and register the event listeners. */
    public static void install() {
        if (installed) {
            return;
        }
        // b7_decor takes precedence: with both mods loaded, dtc is true and its crate class is
        // used.
        boolean dtc = ModList.get().isLoaded("b7_decor");
        if (!dtc && !ModList.get().isLoaded("doomsday_decoration")) {
            return;
        }
        try {
            // Passing false loads the class without running its static initializer, so the check
            // does not initialize provider code.
            Class<?> type = Class.forName(
                    dtc
                            ? "de.morau.dtcdecor.block.CrateBlockEntity"
                            : "net.mcreator.doomsdaydecoration.block.entity.AcrateBlockEntity",
                    false,
                    AcrateNativeAdapter.class.getClassLoader());
            // A missing getContainerSize makes getMethod throw NoSuchMethodException, which the
            // catch below handles like a failed contract.
            if (!RandomizableContainerBlockEntity.class.isAssignableFrom(type)
                    || !WorldlyContainer.class.isAssignableFrom(type)
                    || type.getMethod("getContainerSize").getReturnType() != int.class) {
                throw new IllegalStateException("Unsupported native crate contract");
            }
            // These fields are set before the listeners are registered, so no handler can run with
            // the old id or a null type.
            nativeType = type;
            installed = true;
            activeId = dtc ? DTC_DECOR_BLOCK_ID : BLOCK_ID;
            activeKey = Identifier.parse(activeId);
            NeoForge.EVENT_BUS.addListener(AcrateNativeAdapter::opened);
            NeoForge.EVENT_BUS.addListener(AcrateNativeAdapter::closed);
            NeoForge.EVENT_BUS.addListener(AcrateNativeAdapter::tick);
            NeoForge.EVENT_BUS.addListener(AcrateNativeAdapter::watch);
            // Viewer keys hold ServerLevel references, so clearing them on stop keeps them from
            // outliving their server.
            NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> VIEWERS.clear());
            LogUtils.getLogger().info(
                    "DTC Immersive Loot: native {} crate with profile lid mechanism available; all nine slots remain provider-owned",
                    activeId);
        } catch (RuntimeException | LinkageError | ReflectiveOperationException e) {
            LogUtils.getLogger().warn("DTC Immersive Loot: acrate presentation unavailable; original native inventory retained ({})", e.toString());
        }
    }

    /** Resolve and cache the active provider block on first use. */
    private static Block nativeBlock() {
        Block cached = nativeBlock;
        if (cached != null) {
            return cached;
        }
        Identifier id = activeKey;
        Block resolved = BuiltInRegistries.BLOCK.getValue(id);
        // A defaulted registry returns a fallback entry for an unknown id, and that entry's key
        // differs from the id. Null is returned uncached, so a later call resolves again.
        if (resolved == null || !id.equals(BuiltInRegistries.BLOCK.getKey(resolved))) {
            return null;
        }
        nativeBlock = resolved;
        return resolved;
    }

    public static boolean isNative(BlockEntity blockEntity) {
        Block block = nativeBlock();
        // Both checks are needed: the block entity must have the validated class and must sit in
        // the active crate block, not merely any block using that class.
        return blockEntity != null && nativeType != null && block != null
                && nativeType.isInstance(blockEntity)
                && blockEntity.getBlockState().is(block);
    }

    private static FurnitureProfile supportedProfile(ServerPlayer player, BlockEntity blockEntity) {
        if (!isNative(blockEntity) || blockEntity.isRemoved() || blockEntity.getLevel() != player.level()) {
            return null;
        }
        FurnitureProfile profile = ProfileRegistry.forState(player.level(), blockEntity.getBlockState());
        // The profile must belong to the active block id and have exactly one compartment of nine
        // slots. For example, a profile with two compartments or with 18 slots yields null and the
        // crate is left to the provider alone.
        return profile != null && profile.blockId().equals(activeId)
                && profile.compartments().size() == 1
                && profile.compartments().getFirst().slots() == 9
                && FurnitureService.valid(player, blockEntity.getBlockPos(), profile)
                ? profile
                : null;
    }

    /** Map the crate's nine storage slots and announce the open state. */
    private static void opened(PlayerContainerEvent.Open event) {
        // Only a server player in a one-row GENERIC_9x1 ChestMenu whose container is a live native
        // crate in the player's own level goes on.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getContainer() instanceof ChestMenu menu)
                || menu.getType() != MenuType.GENERIC_9x1 || menu.getRowCount() != 1
                || !(menu.getContainer() instanceof BlockEntity blockEntity)
                || !isNative(blockEntity) || blockEntity.isRemoved()
                || blockEntity.getLevel() != player.level()) {
            return;
        }
        Container storage = menu.getContainer();
        if (storage.getContainerSize() != 9) {
            return;
        }
        FurnitureProfile profile = supportedProfile(player, blockEntity);
        if (profile == null || !menu.stillValid(player)) {
            return;
        }
        // An empty result means the nine storage slots could not be bound to the menu, and nothing
        // is tracked or sent.
        var mappings = NativeMenuBinding.map(
                menu.slots,
                storage,
                player.getInventory(),
                9);
        if (mappings.isEmpty()) {
            return;
        }
        ServerLevel owner = player.level();
        // When this fills the storage it returns true, and the full menu state is resent so the
        // client sees the new items at once.
        if (NativeLootService.ensureGenerated(player, blockEntity.getBlockPos(), profile, storage)) {
            menu.broadcastFullState();
        }
        // immutable() keeps a mutable position from changing the key after it is stored.
        Key key = new Key(owner, blockEntity.getBlockPos().immutable(), profile.id());
        if (VIEWERS.opened(key, player.getUUID(), menu)) {
            transition(key, true, false);
        } else {
            PacketDistributor.sendToPlayer(player, state(key, true, true));
        }
        NativeLootService.track(player, blockEntity.getBlockPos(), profile, storage, menu);
        // Tells the opening client which menu id, position and profile the mapped slots belong to.
        PacketDistributor.sendToPlayer(player, new NativeContextPayload(
                menu.containerId,
                blockEntity.getBlockPos(),
                profile.id(),
                mappings.get(),
                -1));
    }

    private static FurnitureStatePayload state(Key key, boolean open, boolean alive) {
        // Compartment index is always 0 because supportedProfile allows exactly one compartment.
        return new FurnitureStatePayload(key.position, key.profile, 0, open, alive);
    }

    private static void transition(Key key, boolean open, boolean storageMapped) {
        // The snapshot result becomes the alive flag broadcast to every player tracking the
        // crate's chunk.
        boolean mapped = PreOpen.acrateSnapshot(key.level, key.position, open, storageMapped);
        PacketDistributor.sendToPlayersTrackingChunk(key.level, ChunkPos.containing(key.position),
                state(key, open, mapped));
    }

    private static void closed(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Runs for every container a server player closes, before and independent of whether
        // VIEWERS tracked that menu.
        NativeLootService.closed(event.getContainer());
        for (Key key : VIEWERS.closed(player.getUUID(), event.getContainer())) {
            transition(key, false, false);
        }
    }

    public static boolean tracks(ServerPlayer player, AbstractContainerMenu menu) {
        return VIEWERS.tracks(player.getUUID(), menu);
    }

    /** Accept only the exact live Doomsday storage occupying one of the nine mapped chest slots. */
    public static boolean nativeStorageSlot(ServerPlayer player, AbstractContainerMenu menu, Slot slot) {
        // All checks must hold. For example, a slot at menu index 3 qualifies only if menu.slots
        // holds that exact Slot at 3, its container is a native crate with nine slots, and its
        // container slot lies in 0 to 8.
        return player.containerMenu == menu
                && VIEWERS.tracks(player.getUUID(), menu)
                && slot.index >= 0 && slot.index < menu.slots.size()
                && menu.slots.get(slot.index) == slot
                && slot.container instanceof BlockEntity blockEntity
                && isNative(blockEntity)
                && slot.getContainerSlot() >= 0 && slot.getContainerSlot() < 9
                && slot.container.getContainerSize() == 9;
    }

    /** Close open crate menus at this position when the crate block is replaced by a different block. */
    public static void removed(ServerLevel level, BlockPos position, BlockState previous, BlockState replacement) {
        // A replacement by the same block, such as a state change, keeps menus open.
        if (nativeType == null || previous.is(replacement.getBlock())) {
            return;
        }
        Block block = nativeBlock();
        if (block == null || !previous.is(block)) {
            return;
        }
        for (ServerPlayer player : new ArrayList<>(level.players())) {
            // 45 slots is the nine crate slots plus the 36 player inventory and hotbar slots of a
            // one-row ChestMenu. The block state is not checked here because the block has already
            // been replaced.
            if (!(player.containerMenu instanceof ChestMenu menu)
                    || menu.getType() != MenuType.GENERIC_9x1 || menu.getRowCount() != 1
                    || menu.slots.size() != 45
                    || !(menu.getContainer() instanceof BlockEntity blockEntity)
                    || !nativeType.isInstance(blockEntity)
                    || blockEntity.getLevel() != level
                    || !blockEntity.getBlockPos().equals(position)
                    || menu.getContainer().getContainerSize() != 9) {
                continue;
            }
            player.closeContainer();
        }
    }

    /** Drop viewers whose menu or block no longer matches and announce the closed state. */
    private static void tick(ServerTickEvent.Post event) {
        // Runs after every server tick; each viewer the predicate drops yields a key that is
        // announced closed.
        for (Key key : VIEWERS.removeIf(viewer -> {
            Key originalKey = viewer.key();
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(viewer.player());
            // A viewer is dropped if the player is offline, has changed level or menu, the chunk
            // is no longer loaded, or the menu is no longer valid.
            if (player == null || player.level() != originalKey.level || player.containerMenu != viewer.menu()
                    || !originalKey.level.hasChunkAt(originalKey.position) || !viewer.menu().stillValid(player)) {
                return true;
            }
            // The block entity must still pass supportedProfile and give the same profile id as
            // when opened; a changed profile counts as closed.
            FurnitureProfile profile = supportedProfile(player, originalKey.level.getBlockEntity(originalKey.position));
            return profile == null || !profile.id().equals(originalKey.profile);
        })) {
            transition(key, false, false);
        }
    }

    private static void watch(ChunkWatchEvent.Sent event) {
        // When a chunk is sent to a player, each tracked crate in that chunk is resent as open and
        // alive.
        for (Key key : VIEWERS.keys()) {
            if (key.level == event.getLevel() && ChunkPos.containing(key.position).equals(event.getPos())) {
                PacketDistributor.sendToPlayer(event.getPlayer(), state(key, true, true));
            }
        }
    }

    public static void syncOpenTo(ServerPlayer player) {
        for (Key key : VIEWERS.keys()) {
            // Unlike watch, this also requires the client to support the profile and the chunk to
            // be in the player's current tracking view.
            if (key.level == player.level()
                    && ClientCompatibility.supports(player, key.profile)
                    && player.getChunkTrackingView().contains(ChunkPos.containing(key.position))) {
                PacketDistributor.sendToPlayer(player, state(key, true, true));
            }
        }
    }

    /**
     * Viewers are grouped by level, position and profile id, so the same position under another
     * profile is a separate key.
     */
    private record Key(ServerLevel level, BlockPos position, String profile) {
    }
}
