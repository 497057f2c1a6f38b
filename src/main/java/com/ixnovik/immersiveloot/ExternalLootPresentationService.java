/*
 * Tracks a server-side session for each player and each open menu, tying an external container
 * menu to at most one furniture compartment that should animate. attach checks the player, the
 * menu and the block hit, then maps the menu's slots through ExternalMenuBinding. It resolves a
 * target, records a View in both static maps, and sends either a context payload or a decline
 * payload to the client. track, detach and failOpen keep each View reachable from both its menu
 * and its player, and they add or remove the FurnitureService presentation viewer whenever the key
 * changes. Close events, the post-tick check and blockChanged end or downgrade sessions; a
 * downgraded View keeps its menu and slot mapping with a null key.
 */
package com.ixnovik.immersiveloot;

import com.ixnovik.immersiveloot.adapter.IntegrationRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server authority for live external-furniture menu sessions. It binds exact menu slots to the opened
 * container and fails the presentation open when its target stops being valid. Each session either
 * animates one component or animates no component.
 */
public final class ExternalLootPresentationService {
    /**
     * Largest Manhattan distance, in blocks, between the hit block and an authored component that
     * can still be chosen; a hit at (0,64,0) reaches a component at (5,64,7), distance 12, but not
     * one at (6,64,7), distance 13.
     */
    static final int MAX_COMPONENT_DISTANCE = 12;
    /**
     * A positions array longer than this makes resolve return null before any chunk lookup, so
     * attach tracks the menu without a key and declines.
     */
    private static final int MAX_AUTHORED_COMPONENTS = 64;
    /**
     * Keyed by menu identity rather than equals, so each open menu instance maps to its own View.
     */
    private static final Map<AbstractContainerMenu, View> BY_MENU = new IdentityHashMap<>();
    /**
     * Holds at most one View per player; track replaces the old View and cleans it up.
     */
    private static final Map<UUID, View> BY_PLAYER = new HashMap<>();

    private ExternalLootPresentationService() {
    }

    /**
     * Registers the close, tick and server-stop listeners; stopping the server drops all sessions.
     */
    static void install(IEventBus bus) {
        bus.addListener(ExternalLootPresentationService::closed);
        bus.addListener(ExternalLootPresentationService::tick);
        // Clears both maps directly, without removing presentation viewers through
        // FurnitureService as detach does.
        bus.addListener((ServerStoppedEvent event) -> {
            BY_MENU.clear();
            BY_PLAYER.clear();
        });
    }

    /**
     * Returns true only when a target was resolved and the context payload was sent. The first
     * guard returns false without a decline, because the menu is not the player's open container.
     * Later failures go through reject, which also drops any stale session. A valid menu with no
     * animatable target is still tracked with a null key, so its storage slots stay recognised.
     */
    public static boolean attach(ServerPlayer player, AbstractContainerMenu menu, BlockHitResult result, long[] positions) {
        if (player == null || menu == null || player.containerMenu != menu || menu == player.inventoryMenu) {
            return false;
        }
        if (!currentExternalMenu(player, menu)) {
            reject(player, menu);
            return false;
        }
        // The hit must be a block hit with a finite location inside the player's interaction
        // range, because that location later becomes an offset inside the block.
        if (result == null || result.getType() != HitResult.Type.BLOCK || !finite(result.getLocation())
                || !player.isWithinBlockInteractionRange(result.getBlockPos(), 0.0D)) {
            reject(player, menu);
            return false;
        }
        // The slot mapping must succeed before any target search, since the View keeps it for
        // storageSlot.
        Optional<ExternalMenuBinding.Slots> bound = ExternalMenuBinding.map(menu.slots, player.getInventory());
        if (bound.isEmpty()) {
            reject(player, menu);
            return false;
        }
        ExternalMenuBinding.Slots slots = bound.get();
        Target target = resolve(player, result, positions);
        if (target == null) {
            // Tracking without a key still replaces any older session for this player and releases
            // that session's viewer.
            track(new View(null, player.getUUID(), menu, slots));
            sendDecline(player, menu);
            return false;
        }
        track(new View(target.key, player.getUUID(), menu, slots));
        // The payload carries the selected compartment, which can differ from the presentation
        // compartment stored in the key.
        PacketDistributor.sendToPlayer(player,
                new ExternalFurnitureContextPayload(menu.containerId, target.key.position, target.profile.id(),
                        target.selectedCompartment, slots.storageMenuSlots(), slots.playerMenuSlots()));
        return true;
    }

    /**
     * Repeats the open-menu test from the start of attach, and adds checks that the player is
     * alive, not removed and not a spectator, and that the menu still accepts the player.
     */
    private static boolean currentExternalMenu(ServerPlayer player, AbstractContainerMenu menu) {
        return player != null && menu != null && player.containerMenu == menu && menu != player.inventoryMenu
                && player.isAlive() && !player.isRemoved() && !player.isSpectator() && menu.stillValid(player);
    }

    private static Target resolve(ServerPlayer player, BlockHitResult result, long[] positions) {
        // The hit compartment wins; then the authored perimeter; the hit anchor without hit selection
        // is tried last, and only when the perimeter listed it.
        ServerLevel level = player.level();
        if (positions != null && positions.length > MAX_AUTHORED_COMPONENTS) {
            return null;
        }
        // Normalises the hit block through IntegrationRegistry.anchor and makes it immutable,
        // since it is stored in keys and compared with equals.
        BlockPos base = IntegrationRegistry.anchor(level, result.getBlockPos()).immutable();
        // The offset is the hit location relative to the base's lower corner; a hit at (10.5,
        // 64.25, 3.9) on base (10,64,3) gives (0.5, 0.25, 0.9).
        Target local = target(player, base, result.getLocation().subtract(Vec3.atLowerCornerOf(base)), true,
                result.getBlockPos());
        if (local != null) {
            return local;
        }
        // LinkedHashSet keeps the client's order while merging positions that share one anchor.
        Set<BlockPos> anchors = new LinkedHashSet<>();
        boolean localCandidate = false;
        if (positions != null) {
            for (long packed : positions) {
                BlockPos pos = BlockPos.of(packed);
                // Positions whose chunk is not loaded are skipped rather than read.
                if (!level.hasChunkAt(pos)) {
                    continue;
                }
                BlockPos anchor = IntegrationRegistry.anchor(level, pos).immutable();
                anchors.add(anchor);
                if (anchor.equals(base)) {
                    localCandidate = true;
                }
            }
        }
        // The base was already tried with the hit offset, so it is removed here and tried again
        // only at the end, in its non-hit form.
        anchors.remove(base);
        for (BlockPos anchor : anchors) {
            Target found = target(player, anchor, null, false, result.getBlockPos());
            if (found != null) {
                return found;
            }
        }
        return localCandidate ? target(player, base, null, false, result.getBlockPos()) : null;
    }

    /**
     * Returns a Target when pos holds a profiled block whose mechanism IntegrationRegistry owns.
     * It must also pass the check for its path: FurnitureService.valid on the hit path, or the
     * distance limit plus presentationCompatible on the authored path. The hit path picks the
     * compartment under the offset, falls back to the nearest one, and accepts it only if it
     * moves. The authored path takes the first compartment that moves. The key stores the
     * presentation compartment, so compartments that share a presentation share one key.
     */
    private static Target target(ServerPlayer player, BlockPos pos, Vec3 offset, boolean fromHit, BlockPos hitPos) {
        if (!player.level().hasChunkAt(pos)) {
            return null;
        }
        FurnitureProfile profile = ProfileRegistry.forState(player.level(), player.level().getBlockState(pos));
        if (profile == null || !IntegrationRegistry.ownMechanism(Identifier.parse(profile.blockId()))
                || !(fromHit ? FurnitureService.valid(player, pos, profile)
                : withinAuthoredComponentDistance(hitPos, pos)
                && FurnitureService.presentationCompatible(player, pos, profile))) {
            return null;
        }
        int index = -1;
        if (!fromHit) {
            for (int i = 0; i < profile.compartments().size(); i++) {
                if (moves(profile, i)) {
                    index = i;
                    break;
                }
            }
            if (index < 0) {
                return null;
            }
        } else {
            index = FurnitureService.select(profile, player.level().getBlockState(pos), offset);
            if (index < 0) {
                index = FurnitureService.nearest(profile, player.level().getBlockState(pos), offset);
            }
            if (index < 0 || !moves(profile, index)) {
                return null;
            }
        }
        int presentation = profile.presentationCompartment(index);
        return new Target(new Key(player.level(), pos, profile.id(), presentation), profile, index);
    }

    static boolean moves(FurnitureProfile profile, int index) {
        // A compartment moves when it has a model, is not open/shared, and its open pose differs from rest.
        int presentation = profile.presentationCompartment(index);
        // Compartments are judged by their presentation compartment's model, mechanism and pose.
        FurnitureProfile.Compartment compartment = profile.compartments().get(presentation);
        if (compartment.model().isBlank() || compartment.mechanism().equals("open")
                || compartment.mechanism().equals("shared")) {
            return false;
        }
        // Any non-zero angle or translation component, on the compartment or on any of its joints,
        // counts as movement; all zeros means the open pose equals rest.
        if (compartment.angle() != 0.0D || Arrays.stream(compartment.translation()).anyMatch(value -> value != 0.0D)) {
            return true;
        }
        return compartment.joints().stream().anyMatch(joint ->
                joint.angle() != 0.0D || Arrays.stream(joint.translation()).anyMatch(value -> value != 0.0D));
    }

    static boolean withinAuthoredComponentDistance(BlockPos hitPos, BlockPos componentPos) {
        // A null position on either side counts as out of range.
        return hitPos != null && componentPos != null && hitPos.distManhattan(componentPos) <= MAX_COMPONENT_DISTANCE;
    }

    private static boolean finite(Vec3 vec) {
        return Double.isFinite(vec.x) && Double.isFinite(vec.y) && Double.isFinite(vec.z);
    }

    /**
     * Makes view the player's only session. The old View's menu entry is removed even when the
     * menu is the same, and the new one is put back below. Viewers are removed and added only when
     * the key actually changes, so re-tracking an equal key leaves FurnitureService alone. A null
     * key on either side means there is no viewer to touch.
     */
    private static void track(View view) {
        View old = BY_PLAYER.put(view.player, view);
        if (old != null) {
            BY_MENU.remove(old.menu);
            if (old.key != null && !old.key.equals(view.key)) {
                FurnitureService.removePresentationViewer(old.key.level, old.key.position, old.key.profile,
                        old.key.presentationCompartment, old.player);
            }
        }
        BY_MENU.put(view.menu, view);
        if (view.key != null && (old == null || !view.key.equals(old.key))) {
            FurnitureService.addPresentationViewer(view.key.level, view.key.position, view.key.profile,
                    view.key.presentationCompartment, view.player);
        }
    }

    /**
     * Drops any session on this menu, then any other session the player still holds, and always
     * sends a decline for this menu.
     */
    private static void reject(ServerPlayer player, AbstractContainerMenu menu) {
        detach(player.getUUID(), menu);
        View stale = BY_PLAYER.get(player.getUUID());
        if (stale != null && stale.menu != menu) {
            detach(stale.player, stale.menu);
        }
        sendDecline(player, menu);
    }

    private static void sendDecline(ServerPlayer player, AbstractContainerMenu menu) {
        PacketDistributor.sendToPlayer(player, new ExternalFurnitureDeclinePayload(menu.containerId));
    }

    /**
     * Clear only an untracked currently-open menu.
     */
    public static boolean declineUntracked(ServerPlayer player, AbstractContainerMenu menu) {
        if (player == null || menu == null || player.containerMenu != menu || menu == player.inventoryMenu
                || tracks(player, menu)) {
            return false;
        }
        sendDecline(player, menu);
        return true;
    }

    /**
     * Sends a decline with the -1 sentinel id, only while the player's open menu is the inventory menu.
     */
    public static boolean declineNoMenu(ServerPlayer player) {
        if (player == null || player.containerMenu != player.inventoryMenu) {
            return false;
        }
        PacketDistributor.sendToPlayer(player, new ExternalFurnitureDeclinePayload(-1));
        return true;
    }

    /**
     * True only when the menu is the player's open one and the View found by menu is also the
     * player's current View, which rules out a menu entry left by a replaced session.
     */
    public static boolean tracks(ServerPlayer player, AbstractContainerMenu menu) {
        if (player == null || menu == null || player.containerMenu != menu) {
            return false;
        }
        View view = BY_MENU.get(menu);
        return view != null && view.player.equals(player.getUUID()) && BY_PLAYER.get(view.player) == view;
    }

    /**
     * Accepts a slot only if it really sits at its index in this menu, is not from the player
     * inventory, belongs to the storage container recorded at attach, and has its index in the
     * mapped storage list. In a 27-slot chest menu, slot 5 passes and slot 30, a player inventory
     * slot, fails.
     */
    public static boolean storageSlot(ServerPlayer player, AbstractContainerMenu menu, Slot slot) {
        if (!tracks(player, menu) || slot == null || slot.index < 0 || slot.index >= menu.slots.size()
                || menu.slots.get(slot.index) != slot || slot.container == player.getInventory()) {
            return false;
        }
        View view = BY_MENU.get(menu);
        return slot.container == view.slots.storage() && view.slots.storageMenuSlots().contains(slot.index);
    }

    private static void closed(PlayerContainerEvent.Close event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            detach(player.getUUID(), event.getContainer());
        }
    }

    /**
     * Does nothing unless the menu's View belongs to this player. The player entry is removed only
     * while it still points to this View, so closing an older menu cannot end a newer session.
     */
    private static void detach(UUID player, AbstractContainerMenu menu) {
        View view = BY_MENU.get(menu);
        if (view == null || !view.player.equals(player)) {
            return;
        }
        BY_MENU.remove(menu);
        if (BY_PLAYER.get(player) == view) {
            BY_PLAYER.remove(player);
        }
        if (view.key != null) {
            FurnitureService.removePresentationViewer(view.key.level, view.key.position, view.key.profile,
                    view.key.presentationCompartment, view.player);
        }
    }

    private static void tick(ServerTickEvent.Post event) {
        // Iterates over a copy because detach and failOpen change BY_MENU; the identity check
        // skips Views already replaced earlier in the same pass.
        for (View view : new ArrayList<>(BY_MENU.values())) {
            if (BY_MENU.get(view.menu) != view) {
                continue;
            }
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(view.player);
            // The session ends when the player is gone, has another menu open, or is no longer in
            // the key's level.
            boolean current = player != null && player.containerMenu == view.menu
                    && view.menu != player.inventoryMenu && (view.key == null || player.level() == view.key.level);
            if (!current) {
                detach(view.player, view.menu);
                continue;
            }
            if (view.key == null) {
                if (!view.menu.stillValid(player)) {
                    detach(view.player, view.menu);
                }
                continue;
            }
            FurnitureProfile profile = ProfileRegistry.get(view.key.profile);
            // A keyed session is downgraded rather than ended when the menu validity, profile,
            // compatibility, ownership or movement check fails.
            boolean still = view.menu.stillValid(player) && profile != null
                    && FurnitureService.presentationCompatible(player, view.key.position, profile)
                    && IntegrationRegistry.ownMechanism(Identifier.parse(profile.blockId()))
                    && moves(profile, view.key.presentationCompartment);
            if (!still) {
                failOpen(view, player);
            }
        }
    }

    /**
     * Downgrades every keyed session in this level whose target block changed. For a profile with
     * assembly parts, it also downgrades when the change is within 48 blocks, Manhattan distance,
     * of the target and the assembly is no longer valid.
     */
    static void blockChanged(ServerLevel level, BlockPos pos) {
        for (View view : new ArrayList<>(BY_MENU.values())) {
            if (view.key == null || view.key.level != level || BY_MENU.get(view.menu) != view) {
                continue;
            }
            FurnitureProfile profile = ProfileRegistry.get(view.key.profile);
            boolean affectsTarget = pos.equals(view.key.position)
                    || profile != null && !profile.assembly().parts().isEmpty()
                    && pos.distManhattan(view.key.position) <= 48
                    && !FurnitureAssembly.valid(level, view.key.position, profile);
            if (!affectsTarget) {
                continue;
            }
            // The player may not be found; failOpen then only detaches.
            failOpen(view, level.getServer().getPlayerList().getPlayer(view.player));
        }
    }

    private static void failOpen(View view, ServerPlayer player) {
        // When the menu is no longer open, there is nothing to decline, so the session is simply
        // removed.
        if (player == null || player.containerMenu != view.menu || view.menu == player.inventoryMenu) {
            detach(view.player, view.menu);
            return;
        }
        // Keep tracking the same menu without a presentation key, then tell the client to decline.
        track(new View(null, view.player, view.menu, view.slots));
        sendDecline(player, view.menu);
    }

    /**
     * Identifies one animated presentation; equality over level, position, profile id and
     * presentation compartment decides when track changes viewers.
     */
    private record Key(ServerLevel level, BlockPos position, String profile, int presentationCompartment) {
    }

    /**
     * selectedCompartment is the compartment sent to the client, while key holds its presentation
     * compartment.
     */
    private record Target(Key key, FurnitureProfile profile, int selectedCompartment) {
    }

    /**
     * A null key marks a session that animates nothing but still tracks the menu and its slot
     * mapping.
     */
    private record View(Key key, UUID player, AbstractContainerMenu menu,
                        ExternalMenuBinding.Slots slots) {
    }
}
