/*
 * Serves furniture compartment menus on the server: it picks a compartment from a hit point in
 * rotated model space, runs the opening checks, then opens the menu or switches its compartment,
 * and tracks which players view which compartment. Viewer sets live in a shared tracker keyed by
 * level, position, profile id and presentation compartment. Each open menu is mapped to the key it
 * holds so it can be released when it closes, moves or goes stale, and tracker changes send a
 * state payload to players watching the chunk. Player block placements are queued and completed on
 * the next tick, or earlier when an open or a committed change finds them. Block changes close
 * affected menus and, when the block type changes, drop and remove the saved contents; all static
 * state is cleared when the server stops.
 */
package com.ixnovik.immersiveloot;

import com.ixnovik.immersiveloot.adapter.IntegrationRegistry;
import com.ixnovik.immersiveloot.adapter.doomsday.AcrateNativeAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side opening, viewer tracking and block lifecycle of furniture compartment menus.
 */
public final class FurnitureService {
    /**
     * Viewer sets per compartment key, filled both by tracked menus and by addPresentationViewer
     * callers; a true result from retain or release is what triggers a state payload.
     */
    private static final PresentationViewerTracker<Key, UUID> ACTIVE = new PresentationViewerTracker<>();
    /**
     * Keyed by menu identity, not equals; each menu holds at most one View, and track replaces it.
     */
    private static final Map<FurnitureMenu, View> ACTIVE_MENUS = new IdentityHashMap<>();
    /**
     * Player placements waiting to be completed; record equality on level, position and expected
     * state collapses duplicate queueing of the same placement.
     */
    private static final Set<Placement> PLACEMENTS = new HashSet<>();

    private FurnitureService() {
    }

    /**
     * Placement and death/logout listeners run at LOWEST priority, after handlers registered at
     * higher priorities.
     */
    public static void install(IEventBus gameBus) {
        gameBus.addListener(EventPriority.LOWEST, FurnitureService::placed);
        gameBus.addListener(FurnitureService::tick);
        gameBus.addListener(FurnitureService::watch);
        ExternalLootPresentationService.install(gameBus);
        FurnitureDamageLocks.install(gameBus);
        ServerProfileReload.install(gameBus);
        gameBus.addListener(EventPriority.LOWEST, TrackedMenuLifecycle::died);
        gameBus.addListener(EventPriority.LOWEST, TrackedMenuLifecycle::loggedOut);
        // Static maps outlive a server instance in the same JVM, so they are emptied here to keep
        // nothing for the next server.
        gameBus.addListener((ServerStoppedEvent event) -> {
            ACTIVE.clear();
            ACTIVE_MENUS.clear();
            PLACEMENTS.clear();
            ClientCompatibility.clear();
            FurnitureLootService.clear();
            NativeLootService.clear();
        });
        ConsumeRules.install(gameBus);
        Scavenge.install(gameBus);
        LootNotices.install(gameBus);
        PreOpen.install(gameBus);
    }

    /**
     * Zero extra reach is allowed; the compatibility checks follow only when the reach gate
     * passes.
     */
    public static boolean valid(Player player, BlockPos pos, FurnitureProfile profile) {
        return ReachGate.within(player, pos, 0) && presentationCompatible(player, pos, profile);
    }

    static boolean presentationCompatible(Player player, BlockPos pos, FurnitureProfile profile) {
        // Removed, dead or spectating players and unloaded positions fail before the block state
        // is read.
        if (player.isRemoved() || !player.isAlive() || player.isSpectator() || !player.level().hasChunkAt(pos))
            return false;
        // The block at the position must still resolve to the same profile.
        var current = ProfileRegistry.forState(player.level(), player.level().getBlockState(pos));
        // Both the profile id and the block id must match, and the assembly must still be valid;
        // players that are not ServerPlayer skip the compatibility and blacklist checks, and the
        // blacklist is checked against the block id and its legacy form.
        return current != null && current.id().equals(profile.id()) && current.blockId().equals(profile.blockId())
                && FurnitureAssembly.valid(player.level(), pos, profile)
                // Server players additionally need server and client support and a non-blacklisted block.
                && (!(player instanceof ServerPlayer serverPlayer) || ServerCompatibility.supports(profile.id())
                        && ClientCompatibility.supports(serverPlayer, profile.id()) && !ImmersiveLootMod.BLACKLIST.get().contains(profile.blockId())
                        && !ImmersiveLootMod.BLACKLIST.get().contains(DecorProviders.legacy(profile.blockId())));
    }

    /**
     * Returns the y rotation of the first variant whose properties all match the state by value
     * name; a property the block lacks fails the variant, an empty property map matches any state,
     * and no match gives 0. Example: a variant {facing: east, y: 90} on a state with facing=east
     * returns 90.
     */
    public static int rotation(FurnitureProfile profile, BlockState state) {
        for (FurnitureProfile.Variant variant : profile.variants()) {
            var matches = true;
            for (var p : variant.properties().entrySet()) {
                var property = state.getBlock().getStateDefinition().getProperty(p.getKey());
                if (property == null || !name(state, property).equals(p.getValue())) {
                    matches = false;
                    break;
                }
            }
            if (matches) return variant.y();
        }
        return 0;
    }

    /**
     * Binds the property's value type so getName receives a correctly typed value.
     */
    private static <T extends Comparable<T>> String name(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    public static int select(FurnitureProfile profile, BlockState state, Vec3 local) {
        return select(profile, rotation(profile, state), local);
    }

    /**
     * A hit outside every padded box (distance above 0) gives -1 unless there is exactly one
     * compartment and no selector is required. Example: one compartment, distance 4.0 → 0; two
     * compartments, same distance → -1; no compartments always gives -1.
     */
    static int select(FurnitureProfile profile, int rotation, Vec3 local) {
        var selection = selection(profile, rotation, local);
        if (selection.distance != 0 && (profile.selectorRequired() || profile.compartments().size() != 1)) return -1;
        return selection.index;
    }

    static int nearest(FurnitureProfile profile, BlockState state, Vec3 local) {
        return nearest(profile, rotation(profile, state), local);
    }

    /**
     * Ignores distance entirely; with no compartments this returns 0.
     */
    static int nearest(FurnitureProfile profile, int rotation, Vec3 local) {
        return selection(profile, rotation, local).index;
    }

    static int within(FurnitureProfile profile, BlockState state, Vec3 local, double maximumDistance) {
        return within(profile, rotation(profile, state), local, maximumDistance);
    }

    /**
     * The empty check guards the default index 0; the squared distance is compared to the squared
     * limit, e.g. limit 0.5 gives 0.25, so distance 0.2 returns the index.
     */
    static int within(FurnitureProfile profile, int rotation, Vec3 local, double maximumDistance) {
        if (profile.compartments().isEmpty()) return -1;
        var selection = selection(profile, rotation, local);
        return selection.distance <= maximumDistance * maximumDistance ? selection.index : -1;
    }

    private static Selection selection(FurnitureProfile profile, int rotation, Vec3 local) {
        // Rotate the hit back into the unrotated 0-16 model space of the profile.
        var radians = Math.toRadians(rotation);
        // Block-local 0-1 coordinates are scaled to 0-16 and shifted so the rotation turns about
        // the block centre. Example: rotation 90, local x 1, z 0.5 gives localX 8, localZ 0, then
        // x = 0 + 0 + 8 = 8 and z = -8 + 0 + 8 = 0.
        var localX = local.x * 16 - 8;
        var localZ = local.z * 16 - 8;
        var x = Math.cos(radians) * localX + Math.sin(radians) * localZ + 8;
        var z = -Math.sin(radians) * localX + Math.cos(radians) * localZ + 8;
        // Height is not rotated, only scaled.
        var y = local.y * 16;

        // Squared distance to each slightly enlarged selector box; the closest compartment wins.
        var best = 0;
        var bestDistance = Double.MAX_VALUE;
        for (var index = 0; index < profile.compartments().size(); index++) {
            var box = profile.compartments().get(index).selectorBounds();
            // Bounds hold min x, y, z at 0-2 and max at 3-5; each axis gap is 0 inside the box
            // padded by .05 and otherwise the distance to the nearer face. Example: min 2, max 6,
            // x 7 gives max(max(-5.05, 0), 0.95) = 0.95.
            var dx = Math.max(Math.max(box[0] - .05 - x, 0), x - box[3] - .05);
            var dy = Math.max(Math.max(box[1] - .05 - y, 0), y - box[4] - .05);
            var dz = Math.max(Math.max(box[2] - .05 - z, 0), z - box[5] - .05);
            var distance = dx * dx + dy * dy + dz * dz;
            // Strict less-than keeps the lower index on ties, so a point inside two boxes picks
            // the earlier compartment.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = index;
            }
        }
        return new Selection(best, bestDistance);
    }

    /**
     * Checks run in order: B7Saecke.vorOeffnen returning true stops first, then the
     * saved-inventory integration, validity and index range, then PreOpen.allow; PreOpen.addon
     * gets true here where openSearched passes false.
     */
    public static void open(ServerPlayer player, BlockPos pos, FurnitureProfile profile, int index) {
        if (B7Saecke.vorOeffnen(player, pos, profile)) return;
        if (!IntegrationRegistry.savedInventory(Identifier.parse(profile.blockId())) || !valid(player, pos, profile)
                || index < 0 || index >= profile.compartments().size()) return;
        if (!PreOpen.allow(player, pos, profile)) return;
        PreOpen.addon(player, pos, profile, index, true);
    }

    /// Opens the compartment once the given search permit has been claimed for this player and target.
    static void openSearched(ServerPlayer player, BlockPos pos, FurnitureProfile profile, int index,
                             FurnitureSearchService.OpenPermit permit) {
        // Nothing opens unless the permit's claim succeeds for this exact player, position,
        // profile and index.
        if (permit.claim(player, pos, profile, index))
            PreOpen.addon(player, pos, profile, index, false);
    }

    /// Opens the compartment menu after the caller's checks have passed, or switches the compartment if the player
    /// already views this furniture.
    static void openAuthorized(ServerPlayer player, BlockPos pos, FurnitureProfile profile, int compartment,
                               boolean preOpenObservation) {
        // A player already viewing this furniture keeps the same menu; only the compartment
        // changes, or nothing when it is already selected.
        if (player.containerMenu instanceof FurnitureMenu menu && menu.position().equals(pos)
                && menu.profileId().equals(profile.id()) && menu.stillValid(player)) {
            if (menu.compartment() != compartment) switchCompartment(player, menu, compartment);
            return;
        }
        var level = player.level();
        // Queued placements are completed before contents are prepared, so the entry is marked
        // player placed before loot access runs.
        if (preOpenObservation) {
            finalizePendingPlacement(level, pos, profile);
        }
        // A new session is one where no key for this position and profile has viewers in any
        // compartment, checked before this player is tracked.
        var contents = contents(player, level, pos, profile, compartment, !hasAnyViewer(level, pos, profile.id()));
        // Null means the saved entry no longer matches the profile; the player has already been
        // told.
        if (contents == null) return;
        // The menu title is the block's name; the extra data is written in this order, with UTF
        // limits of 128 and 64, and must be read back in the same order.
        var result = player.openMenu(new SimpleMenuProvider((id, inventory, menuPlayer)
            -> new FurnitureMenu(id, inventory, pos, profile, compartment, contents), level.getBlockState(pos).getBlock().getName()),
            buf -> {
                buf.writeBlockPos(pos);
                buf.writeUtf(profile.id(), 128);
                buf.writeVarInt(compartment);
                buf.writeVarInt(profile.compartments().get(compartment).slots());
                buf.writeVarInt(FurnitureMenu.slotCapacity(profile));
                buf.writeUtf(ClientCompatibility.fingerprint(profile), 64);
            });
        // Tracking happens only when openMenu reports success and the open container is a
        // FurnitureMenu; the key uses the presentation compartment, which may differ from the
        // opened index.
        if (result.isPresent() && player.containerMenu instanceof FurnitureMenu menu) {
            track(menu, new Key(level, pos.immutable(), profile.id(), profile.presentationCompartment(compartment)), player.getUUID());
        }
    }

    /**
     * Returns the compartment's data after preparing loot access and consume rules, or null with a
     * message when the stored entry no longer matches the profile.
     */
    private static FurnitureSavedData.CompartmentData contents(ServerPlayer player, ServerLevel level, BlockPos pos,
                                                              FurnitureProfile profile, int compartment, boolean newSession) {
        var data = FurnitureSavedData.get(level);
        // Uses the same getOrCreate flag as every open path; only markCompletedPlacement passes
        // true.
        var entry = data.getOrCreate(pos, profile, false);
        if (!entry.matches(profile)) {
            player.sendSystemMessage(Component.translatable("message.b7_loot.profile_changed"), true);
            return null;
        }
        FurnitureLootService.prepareAccess(player, level, pos, profile, entry, newSession);
        ConsumeRules.onOpen(player, entry);
        return entry.compartments.get(compartment);
    }

    /**
     * Guard failures return false silently; only a contents failure sends a rejected switch
     * payload.
     */
    static boolean switchCompartment(ServerPlayer player, FurnitureMenu menu, int target) {
        var profile = menu.profile();
        var pos = menu.position();
        if (player.containerMenu != menu || !menu.stillValid(player) || target < 0 || target >= profile.compartments().size()
                || target == menu.compartment()) return false;
        var level = player.level();
        var data = contents(player, level, pos, profile, target, false);
        if (data == null) {
            sendSwitchResult(player, menu, false);
            return false;
        }
        // The old presentation index is read before the menu switches, because moveViewer needs
        // both old and new values.
        var presentationIndex = menu.presentationCompartment();
        moveViewer(player, menu, level, pos, profile.id(), presentationIndex, profile.presentationCompartment(target));
        menu.switchCompartment(target, data);
        sendSwitchResult(player, menu, true);
        // The full state is broadcast after the accepted result so the client has the new slot
        // layout first.
        menu.broadcastFullState();
        return true;
    }

    private static void sendSwitchResult(ServerPlayer player, FurnitureMenu menu, boolean accepted) {
        PacketDistributor.sendToPlayer(player, new FurnitureSwitchPayload(menu.containerId, menu.position(), menu.profileId(), menu.compartment(), menu.slotCount(), ClientCompatibility.fingerprint(menu.profile()), accepted));
    }

    /**
     * The previous key is released before the new one is retained, so moving within the same key
     * calls release and then retain.
     */
    private static void track(FurnitureMenu menu, Key key, UUID player) {
        var previous = ACTIVE_MENUS.put(menu, new View(key, player, menu));
        if (previous != null) release(previous.key, previous.player);
        retain(key, player);
    }

    /**
     * Only a true result from the tracker sends a present state to chunk watchers.
     */
    private static void retain(Key key, UUID player) {
        if (ACTIVE.retain(key, player))
            transition(key, true, false);
    }

    private static void release(Key key, UUID player) {
        if (ACTIVE.release(key, player))
            transition(key, false, false);
    }

    /// Adds a presentation viewer that is not tracked through `ACTIVE_MENUS`.
    static void addPresentationViewer(ServerLevel level, BlockPos pos, String profile, int compartment, UUID player) {
        // Keys added here are not in ACTIVE_MENUS, so tick never releases them; a matching
        // removePresentationViewer call with the same arguments is needed.
        retain(new Key(level, pos.immutable(), profile, compartment), player);
    }

    static void removePresentationViewer(ServerLevel level, BlockPos pos, String profile, int compartment, UUID player) {
        release(new Key(level, pos.immutable(), profile, compartment), player);
    }

    /**
     * Equal presentation compartments mean the viewer stays on the same key and nothing is sent.
     */
    private static void moveViewer(ServerPlayer player, FurnitureMenu menu, ServerLevel level, BlockPos pos, String profile, int oldCompartment, int newCompartment) {
        if (oldCompartment == newCompartment) return;
        var view = ACTIVE_MENUS.remove(menu);
        // The stored key is preferred; the argument-built key is used only when the menu was not
        // tracked.
        release(view == null ? new Key(level, pos.immutable(), profile, oldCompartment) : view.key, player.getUUID());
        track(menu, new Key(level, pos.immutable(), profile, newCompartment), player.getUUID());
    }

    /**
     * Linear scan over all active keys, ignoring the compartment.
     */
    private static boolean hasAnyViewer(ServerLevel level, BlockPos pos, String profile) {
        for (var key : ACTIVE.keys()) {
            if (key.level == level && key.pos.equals(pos) && key.profile.equals(profile)) return true;
        }
        return false;
    }

    public static boolean blocked(ServerLevel level, BlockPos anchor, FurnitureProfile profile, int compartment) {
        // Clearance is checked against the presentation compartment, not the raw index.
        return ServerMovementClearance.blocked(level, anchor, profile, profile.presentationCompartment(compartment));
    }

    /**
     * An untracked menu is released under a key rebuilt from its current data and the closing
     * player's UUID.
     */
    public static void close(ServerPlayer player, FurnitureMenu menu) {
        var view = ACTIVE_MENUS.remove(menu);
        if (view != null) release(view.key, view.player);
        else if (menu.ownerLevel() instanceof ServerLevel level) release(new Key(level, menu.position(), menu.profileId(), menu.presentationCompartment()), player.getUUID());
    }

    static void observeAfterClose(FurnitureMenu menu) {
        // Observation is skipped while any tracked menu on this furniture still has an item on its cursor.
        if (menu.ownerLevel() instanceof ServerLevel level && !hasUnresolvedCursor(level, menu.position(), menu.profileId())) {
            // find does not create an entry; observation needs an existing entry that still
            // matches the menu's profile.
            FurnitureSavedData.Entry entry = FurnitureSavedData.get(level).find(menu.position());
            if (entry != null && entry.matches(menu.profile())) FurnitureLootService.observe(level, entry);
        }
        // Called even when observation was skipped.
        B7Saecke.geschlossen(menu);
    }

    /**
     * Looks at every tracked menu on the same level, position and profile; the closing menu counts
     * only while it is still tracked.
     */
    private static boolean hasUnresolvedCursor(ServerLevel level, BlockPos pos, String profile) {
        return ACTIVE_MENUS.values().stream().map(View::menu).anyMatch(menu -> menu.ownerLevel() == level
                && menu.position().equals(pos) && menu.profileId().equals(profile) && !menu.getCarried().isEmpty());
    }

    /**
     * Block coordinates shift right by 4 to give the chunk, e.g. x = -1 gives chunk -1 and x = 17
     * gives 1; every call in this class passes force false, while syncOpenTo and watch send true.
     */
    private static void transition(Key key, boolean present, boolean force) {
        PacketDistributor.sendToPlayersTrackingChunk(key.level, new ChunkPos(key.pos.getX() >> 4, key.pos.getZ() >> 4),
                new FurnitureStatePayload(key.pos, key.profile, key.compartment, present, force));
    }

    private static void tick(ServerTickEvent.Post event) {
        // B7Abwurf.takt and the native loot tick run every tick, before the early return below.
        B7Abwurf.takt(event);
        NativeLootService.tick(event.getServer());
        // States are compared by identity; a placement whose block changed since the event is
        // dropped by the clear below instead of completed.
        for (var placement : PLACEMENTS) if (placement.level.getBlockState(placement.pos) == placement.expected) markCompletedPlacement(placement.level, placement.pos);
        PLACEMENTS.clear();
        // With no tracked menus there is nothing to release or sample.
        if (ACTIVE_MENUS.isEmpty()) return;
        var sample = FurnitureLootService.sampleDue(event.getServer());
        // One node per saved entry, keyed by entry identity, so each furniture is observed once
        // per sample.
        var samples = sample ? new IdentityHashMap<FurnitureSavedData.Entry, Node>() : null;
        Set<Node> unresolvedCursors = null;
        ArrayList<View> released = null;
        for (var iterator = ACTIVE_MENUS.entrySet().iterator(); iterator.hasNext();) {
            var view = iterator.next().getValue();
            var player = event.getServer().getPlayerList().getPlayer(view.player);
            var menu = view.menu;
            var node = new Node(view.key.level, view.key.pos, view.key.profile);
            // Cursor-holding furniture is collected across all views before any release decides on
            // observation.
            if (!menu.getCarried().isEmpty()) (unresolvedCursors == null ? unresolvedCursors = new HashSet<>() : unresolvedCursors).add(node);
            // Stale when the player is offline, in another level, on another container, or when
            // the menu's compartment, position or profile no longer match the key or it is no
            // longer valid.
            if (player == null || player.level() != view.key.level || player.containerMenu != menu || menu.presentationCompartment() != view.key.compartment
                || !menu.position().equals(view.key.pos) || !menu.profileId().equals(view.key.profile) || !menu.stillValid(player)) {
                // The menu is no longer viewed as tracked; release it and observe later unless a cursor is held.
                if (menu.getCarried().isEmpty()) (released == null ? released = new ArrayList<>() : released).add(view);
                // Removing through the iterator is required to delete during iteration without
                // ConcurrentModificationException.
                iterator.remove();
                release(view.key, view.player);
            } else {
                if (sample) {
                    var entry = FurnitureSavedData.get(view.key.level).find(menu.position());
                    if (entry != null) samples.putIfAbsent(entry, node);
                }
            }
        }
        // Effectively final copy so the lambdas below can use it.
        Set<Node> cursors = unresolvedCursors;
        if (released != null) for (var view : released) {
            var node = new Node(view.key.level, view.key.pos, view.key.profile);
            // A released menu is observed only when no view on the same furniture still holds an
            // item on its cursor.
            if (cursors == null || !cursors.contains(node)) {
                var entry = FurnitureSavedData.get(node.level).find(node.pos);
                if (entry != null && entry.matches(view.menu.profile())) FurnitureLootService.observe(node.level, entry);
            }
        }
        if (sample) {
            // Sampled entries whose furniture has a held cursor are skipped this round.
            if (cursors != null) samples.entrySet().removeIf(entry -> cursors.contains(entry.getValue()));
            samples.forEach((entry, node) -> FurnitureLootService.observe(node.level, entry));
        }
    }

    /**
     * Replays, with force true, every active key on the player's level whose profile the client
     * supports and whose chunk the player tracks, after the Acrate adapter has synced its own
     * state.
     */
    static void syncOpenTo(ServerPlayer player) {
        AcrateNativeAdapter.syncOpenTo(player);
        for (var key : ACTIVE.keys()) {
            if (key.level == player.level() && ClientCompatibility.supports(player, key.profile) && player.getChunkTrackingView().contains(new ChunkPos(key.pos.getX() >> 4, key.pos.getZ() >> 4))) {
                PacketDistributor.sendToPlayer(player, new FurnitureStatePayload(key.pos, key.profile, key.compartment, true, true));
            }
        }
    }

    /**
     * When a chunk is sent to a player, every active key inside that chunk is replayed to that
     * player as present with force true.
     */
    private static void watch(ChunkWatchEvent.Sent event) {
        for (var key : ACTIVE.keys()) {
            if (key.level == event.getLevel() && new ChunkPos(key.pos.getX() >> 4, key.pos.getZ() >> 4).equals(event.getPos())) {
                PacketDistributor.sendToPlayer(event.getPlayer(), new FurnitureStatePayload(key.pos, key.profile, key.compartment, true, true));
            }
        }
    }

    private static void placed(BlockEvent.EntityPlaceEvent event) {
        // Only player placements are queued; they are completed on the next server tick.
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof Player) {
            // A multi-place marks each replaced snapshot position, not only the event position.
            if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
                for (var snapshot : multi.getReplacedBlockSnapshots()) {
                    markPlaced(level, snapshot.getPos());
                }
            } else markPlaced(level, event.getPos());
        }
    }

    /**
     * Salvage origins are invalidated for every player placement; only blocks with a profile or
     * listed as assembly parts are queued, with the state current at event time as the expected
     * state.
     */
    private static void markPlaced(ServerLevel level, BlockPos pos) {
        SalvageOrigins.invalidate(level, pos);
        if (ProfileRegistry.forState(level.getBlockState(pos)) != null
            || ProfileRegistry.serverSnapshot().assemblyParts().containsKey(BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).toString()))
            PLACEMENTS.add(new Placement(level, pos.immutable(), level.getBlockState(pos)));
    }

    /// Completes queued placements at the anchor and at every part of its resolved assembly right away.
    static void finalizePendingPlacement(ServerLevel level, BlockPos anchor, FurnitureProfile profile) {
        // A resolved assembly counts only when it belongs to the same profile id.
        var resolved = FurnitureAssembly.resolve(level, anchor)
            .filter(match -> match.profile().id().equals(profile.id()));
        ArrayList<Placement> completed = new ArrayList<>();
        // Matches are collected first and removed afterwards so the set is not changed while
        // iterating.
        for (var placement : PLACEMENTS)
            if (placement.level == level && level.getBlockState(placement.pos) == placement.expected
                && (placement.pos.equals(anchor) || resolved.isPresent()
                    && resolved.get().positions().contains(placement.pos))) completed.add(placement);
        for (var placement : completed) { markCompletedPlacement(level, placement.pos); PLACEMENTS.remove(placement); }
    }

    /// Handles a committed block change and completes a matching queued placement immediately.
    public static void committed(ServerLevel level, BlockPos pos, BlockState previous, BlockState current) {
        // A change already overwritten at this position is ignored.
        if (level.getBlockState(pos) != current) return;
        removed(level, pos, previous, current);
        // Record equality means only a placement queued with exactly this state is completed.
        if (PLACEMENTS.remove(new Placement(level, pos, current))) markCompletedPlacement(level, pos);
    }

    /// Marks the furniture at the assembly anchor (or the placed position itself) as player placed.
    private static void markCompletedPlacement(ServerLevel level, BlockPos placed) {
        // A position inside a resolved assembly is redirected to its anchor; otherwise the placed
        // position itself is used.
        BlockPos manager = FurnitureAssembly.resolve(level, placed).map(FurnitureAssembly.Match::anchor).orElse(placed);
        FurnitureProfile profile = ProfileRegistry.forState(level.getBlockState(manager));
        if (profile == null) return;
        // The native inventory integration is checked first; a block with neither integration is
        // left unmarked.
        if (IntegrationRegistry.nativeInventory(Identifier.parse(profile.blockId()))) {
            NativeLootSavedData.get(level).markPlayerPlaced(manager, profile.blockId());
        } else if (IntegrationRegistry.savedInventory(Identifier.parse(profile.blockId()))) {
            // The player-placed flag is set only when the entry matches the profile.
            var entry = FurnitureSavedData.get(level).getOrCreate(manager, profile, true);
            if (entry.matches(profile)) entry.markPlayerPlaced();
        }
    }

    public static void removed(ServerLevel level, BlockPos pos, BlockState before, BlockState after) {
        // Block states are compared by identity, so any property change counts as a change.
        if (before != after) SalvageOrigins.invalidate(level, pos);
        AcrateNativeAdapter.removed(level, pos, before, after);

        if (before != after) ExternalLootPresentationService.blockChanged(level, pos);
        // Native loot is cleared only when the block type itself changed.
        if (!before.is(after.getBlock())) {
            FurnitureProfile profile = ProfileRegistry.forState(before);
            if (profile != null && IntegrationRegistry.nativeInventory(Identifier.parse(profile.blockId()))) NativeLootService.removed(level, pos);
        }

        // Close assembly menus whose anchor state changed or whose nearby assembly is no longer valid.
        if (before != after) for (View view : new ArrayList<>(ACTIVE_MENUS.values())) {
            if (view.key.level != level) continue;
            FurnitureMenu menu = view.menu;
            FurnitureProfile profile = ProfileRegistry.get(menu.profileId());
            // Only known profiles with assembly parts are checked here.
            if (profile == null || profile.assembly().parts().isEmpty()) continue;
            boolean anchorChanged = pos.equals(menu.position()) && !FurnitureAssembly.state(before).equals(FurnitureAssembly.state(after));
            // Changes more than 48 Manhattan blocks away skip revalidation, e.g. offsets 30 and 20
            // give 50; the anchor check still applies.
            boolean affectsAssembly = pos.distManhattan(menu.position()) <= 48;
            if (anchorChanged || affectsAssembly && !FurnitureAssembly.valid(level, menu.position(), profile)) closeTracked(view);
        }

        // Only a change to another block removes the saved inventory and drops its contents.
        if (before.is(after.getBlock())) return;
        // Only block types with the saved-inventory integration keep contents that need removal.
        if (!IntegrationRegistry.savedInventory(BuiltInRegistries.BLOCK.getKey(before.getBlock()))) return;
        var data = FurnitureSavedData.get(level);
        var entry = data.find(pos);
        // An entry saved for a different block id is left untouched.
        if (entry != null && !entry.block.equals(BuiltInRegistries.BLOCK.getKey(before.getBlock()).toString())) return;
        // The entry is removed before menus close and items drop.
        if (entry != null) data.remove(pos);
        if (entry != null) for (View view : new ArrayList<>(ACTIVE_MENUS.values())) {
            if (view.key.level != level || !view.menu.position().equals(pos)) continue;
            closeTracked(view);
        }
        // Each container is cleared after dropping, so containers still referenced elsewhere, such
        // as by the closed menus, hold nothing.
        if (entry != null) for (var slots : entry.compartments) { Containers.dropContents(level, pos, slots); slots.clearContent(); }
    }

    /**
     * When the viewer still has this menu open it is closed through the player and nothing is
     * released here; otherwise the view is removed and released directly.
     */
    private static void closeTracked(View view) {
        ServerPlayer viewer = view.key.level.getServer().getPlayerList().getPlayer(view.player);
        if (viewer != null && viewer.containerMenu == view.menu) { viewer.closeContainer(); return; }
        View removed = ACTIVE_MENUS.remove(view.menu);
        if (removed != null) release(removed.key, removed.player);
    }

    public static int activeCompartments() {
        // Counts keys in the tracker, not viewers.
        return ACTIVE.keyCount();
    }

    public static int activeViewers(ServerLevel level, BlockPos pos, String profile, int compartment) {
        // Counts viewers for one exact key, with the compartment taken as a presentation
        // compartment.
        return ACTIVE.viewerCount(new Key(level, pos, profile, compartment));
    }

    /**
     * The compartment stored here is always the presentation compartment.
     */
    private record Key(ServerLevel level, BlockPos pos, String profile, int compartment) {
    }
    private record View(Key key, UUID player, FurnitureMenu menu) {
    }

    private record Placement(ServerLevel level, BlockPos pos, BlockState expected) {
    }
    /**
     * Distance is squared, in model units of 1/16 block.
     */
    private record Selection(int index, double distance) {
    }
    /**
     * Ignores the compartment so every view on one furniture maps to the same node.
     */
    private record Node(ServerLevel level, BlockPos pos, String profile) {
    }
}
