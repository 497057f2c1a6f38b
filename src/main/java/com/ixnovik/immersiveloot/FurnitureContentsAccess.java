/*
 * Guards outside access to stored furniture compartments. target maps a requested position to an
 * anchor and profile, but only on the server thread, for loaded chunks, for profiles whose
 * integration keeps a saved inventory, when the anchor block matches and is not blacklisted. view,
 * peek and take add validity, generation and damage-lock checks on top of target before copying or
 * removing stacks, while prepareNative serves native containers. Two FurnitureService methods are
 * reached by reflection and cached in static fields. Loot-key handlers live in a copy-on-write
 * list so registration and dispatch can overlap.
 */
package com.ixnovik.immersiveloot;

import com.ixnovik.immersiveloot.adapter.IntegrationRegistry;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Boundary for other runtime components: exposes copies of furniture compartment contents and
 * server-side withdrawals from them.
 */
public final class FurnitureContentsAccess {
    /**
     * Filled lazily on first use; each lookup happens after target has confirmed the server
     * thread.
     */
    private static Method hasAnyViewer;
    private static Method hasUnresolvedCursor;
    // Handlers for the loot-window key, registered by addons.
    private static final List<Predicate<ServerPlayer>> LOOT_KEY = new CopyOnWriteArrayList<>();

    private FurnitureContentsAccess() {
    }

    /**
     * True exactly when target resolves, with no validity or generation checks.
     */
    public static boolean handles(ServerLevel level, BlockPos requestedPosition) {
        return target(level, requestedPosition) != null;
    }


    private static Target target(ServerLevel level, BlockPos requestedPosition) {
        if (level == null || requestedPosition == null || !level.getServer().isSameThread()
                || !level.hasChunkAt(requestedPosition)) {
            return null;
        }
        // Maps the requested position, possibly a part, to its anchor; the immutable copy is kept
        // in Target.
        BlockPos anchor = IntegrationRegistry.anchor(level, requestedPosition).immutable();
        BlockState state = level.getBlockState(anchor);
        FurnitureProfile profile = ProfileRegistry.forState(level, state);
        if (profile == null) {
            return null;
        }
        var block = Identifier.parse(profile.blockId());
        // Requires both that the integration stores inventories itself and that the block at the
        // anchor is really the profile's block.
        if (!IntegrationRegistry.savedInventory(block)
                || !BuiltInRegistries.BLOCK.getKey(state.getBlock()).equals(block)) {
            return null;
        }
        // Blacklisted blocks are never handled.
        if (ImmersiveLootMod.BLACKLIST.get().contains(profile.blockId())) {
            return null;
        }
        return new Target(level, anchor, profile);
    }

    /** Returns a copy of each stack in the compartment. */
    public static List<ItemStack> view(ServerPlayer player, BlockPos requestedPosition, int index) {
        // Each refusal returns null rather than an empty list, so callers can tell refusal apart
        // from an empty compartment.
        if (player == null || !(player.level() instanceof ServerLevel level)) {
            return null;
        }
        Target target = target(level, requestedPosition);
        if (target == null || index < 0 || index >= target.profile.compartments().size()) {
            return null;
        }
        if (!FurnitureService.valid(player, target.anchor, target.profile)) {
            return null;
        }
        // Supported blocks can only be viewed once their contents have been generated.
        FurnitureSavedData.Entry preview = FurnitureSavedData.get(level).find(target.anchor);
        if (FurnitureSearchRules.supported(target.profile.blockId())
                && (preview == null || !anyGenerated(preview))) {
            return null;
        }
        if (!FurnitureDamageLocks.allowOpen(player, target.anchor, target.profile)) {
            return null;
        }

        // Contents are created or finalized only after every check above has passed.
        FurnitureService.finalizePendingPlacement(level, target.anchor, target.profile);
        FurnitureSavedData.Entry entry = FurnitureSavedData.get(level)
                .getOrCreate(target.anchor, target.profile, false);
        if (!entry.matches(target.profile)) {
            return null;
        }
        // The last argument is true only when the viewer query succeeds and reports no viewer,
        // because call answers true on failure.
        FurnitureLootService.prepareAccess(player, level, target.anchor, target.profile,
                entry, !call(hasAnyViewer(), level, target.anchor, target.profile.id()));
        return copy(entry.compartments.get(index));
    }

    /** Pure inspection: never creates contents and never changes viewer state. */
    public static List<ItemStack> peek(ServerLevel level, BlockPos requestedPosition, int index) {
        // Uses find only, so unlike view it never creates an entry or calls prepareAccess.
        Target target = target(level, requestedPosition);
        if (target == null || index < 0 || index >= target.profile.compartments().size()) {
            return null;
        }
        FurnitureSavedData.Entry entry = FurnitureSavedData.get(level).find(target.anchor);
        if (entry == null || !entry.matches(target.profile) || !anyGenerated(entry)) {
            return null;
        }
        if (FurnitureDamageLocks.isDamageLocked(target.profile) && !entry.damageUnlocked()) {
            return null;
        }
        return copy(entry.compartments.get(index));
    }

    /** Removes the stack in one compartment slot on the server and returns it. */
    public static ItemStack take(ServerPlayer player, BlockPos requestedPosition, int index, int slot) {
        // Spectators and dead players get an empty stack, as does every refusal below.
        if (player == null || !(player.level() instanceof ServerLevel level)
                || player.isSpectator() || !player.isAlive()) {
            return ItemStack.EMPTY;
        }
        Target target = target(level, requestedPosition);
        if (target == null || index < 0 || index >= target.profile.compartments().size()) {
            return ItemStack.EMPTY;
        }
        if (!FurnitureService.valid(player, target.anchor, target.profile)) {
            return ItemStack.EMPTY;
        }
        FurnitureSavedData.Entry entry = FurnitureSavedData.get(level).find(target.anchor);
        if (entry == null || !entry.matches(target.profile)
                || !anyGenerated(entry)
                || !FurnitureDamageLocks.allowOpen(player, target.anchor, target.profile)) {
            return ItemStack.EMPTY;
        }

        FurnitureSavedData.CompartmentData socket = entry.compartments.get(index);
        // Invalid slot indexes and empty slots both return EMPTY, so the method never returns an
        // empty stack it removed.
        if (slot < 0 || slot >= socket.getContainerSize() || socket.getItem(slot).isEmpty()) {
            return ItemStack.EMPTY;
        }
        // removeItemNoUpdate does not mark the container, hence the explicit setChanged after the
        // notice.
        ItemStack result = socket.removeItemNoUpdate(slot);
        LootNotices.taken(player, result);
        socket.setChanged();
        // A failed reflective query also answers true here, which skips observe.
        if (!call(hasUnresolvedCursor(), level, target.anchor, target.profile.id())) {
            FurnitureLootService.observe(level, entry);
        }
        return result;
    }

    /**
     * Makes sure the loot of a native container is generated before another mod reads or changes it.
     */
    public static boolean prepareNative(ServerPlayer player, BlockPos anchor,
            Container inventory) {
        // The given position is used as the anchor directly, without the part-to-anchor mapping
        // that target applies.
        if (player == null || inventory == null
                || !(player.level() instanceof ServerLevel level)
                || !level.getServer().isSameThread()) {
            return false;
        }
        FurnitureProfile profile = ProfileRegistry.forState(level, level.getBlockState(anchor));
        if (profile == null || !IntegrationRegistry.nativeInventory(Identifier.parse(profile.blockId()))) {
            return false;
        }
        if (!FurnitureService.valid(player, anchor, profile)) {
            return false;
        }
        NativeLootService.ensureGenerated(player, anchor.immutable(), profile, inventory);
        return true;
    }

    /**
     * Registers a hook for the loot-window key. A handler returns {@code true} only when it consumed
     * the key. Duplicate registrations are ignored.
     */
    public static void registerLootKeyHandler(Predicate<ServerPlayer> handler) {
        // contains compares with equals, so an equal handler is stored once and null is ignored.
        if (handler != null && !LOOT_KEY.contains(handler)) {
            LOOT_KEY.add(handler);
        }
    }

    /**
     * Dispatches a loot-key press to the registered handlers. A handler that throws is logged and
     * skipped.
     */
    static boolean lootKeyHandled(ServerPlayer player) {
        // Handlers run in registration order and the first true stops dispatch; iteration walks a
        // snapshot, so handlers added meanwhile join only the next press.
        for (Predicate<ServerPlayer> handler : LOOT_KEY) {
            try {
                if (handler.test(player)) {
                    return true;
                }
            } catch (LinkageError | RuntimeException ex) {
                LogUtils.getLogger().warn(
                        "DTC Immersive Loot: furniture loot-key handler failed", ex);
            }
        }
        return false;
    }

    /**
     * A list with no compartments counts as not generated.
     */
    private static boolean anyGenerated(FurnitureSavedData.Entry entry) {
        for (FurnitureSavedData.CompartmentData data : entry.compartments) {
            if (data.generated()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies each slot, including empty ones, so the result length equals the container size and
     * callers cannot alter stored stacks.
     */
    private static List<ItemStack> copy(Container source) {
        List<ItemStack> result = new ArrayList<>(source.getContainerSize());
        for (int i = 0; i < source.getContainerSize(); i++) {
            result.add(source.getItem(i).copy());
        }
        return result;
    }

    private static Method hasAnyViewer() {
        if (hasAnyViewer == null) {
            hasAnyViewer = find("hasAnyViewer");
        }
        return hasAnyViewer;
    }

    private static Method hasUnresolvedCursor() {
        if (hasUnresolvedCursor == null) {
            hasUnresolvedCursor = find("hasUnresolvedCursor");
        }
        return hasUnresolvedCursor;
    }


    /**
     * Expects a method taking (ServerLevel, BlockPos, String); a failed lookup throws
     * IllegalStateException from the getters, before call is entered.
     */
    private static Method find(String name) {
        try {
            Method method = FurnitureService.class.getDeclaredMethod(name,
                    ServerLevel.class, BlockPos.class, String.class);
            method.setAccessible(true);
            return method;
        } catch (RuntimeException | ReflectiveOperationException ex) {
            throw new IllegalStateException("FurnitureService." + name + " missing", ex);
        }
    }

    /**
     * Invokes with a null receiver, so the target must be static; any failure, including an
     * unexpected result type, yields true.
     */
    private static boolean call(Method method, ServerLevel level, BlockPos anchor, String profile) {
        try {
            return (boolean) method.invoke(null, level, anchor, profile);
        } catch (RuntimeException | ReflectiveOperationException ex) {
            // If the state cannot be inspected, answer true.
            return true;
        }
    }

    private record Target(ServerLevel level, BlockPos anchor, FurnitureProfile profile) {
    }
}
