package com.ixnovik.immersiveloot;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;

import org.slf4j.Logger;

/**
 * Sends item notices for loot taken from furniture menus and for items given
 * to a player.
 */
public final class LootNotices {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Set on the first failure and never reset, so only one warning is logged for the life of the
     * process.
     */
    private static boolean warned;

    /**
     * Ground pickups made while a furniture menu is open, keyed by player. They
     * are subtracted from the menu's inventory gain so they get no receipt.
     */
    private static final Map<UUID, List<ItemStack>> PICKED_UP =
            new HashMap<>();

    private LootNotices() {
    }

    /** Hangs the pickup listener off the game bus. */
    static void install(IEventBus gameBus) {
        gameBus.addListener(ItemEntityPickupEvent.Post.class, LootNotices::onPickup);
    }

    /**
     * Records the amount of a ground pickup made by a server player while a
     * furniture menu is open.
     */
    private static void onPickup(ItemEntityPickupEvent.Post event) {
        try {
            if (!(event.getPlayer() instanceof ServerPlayer player)) {
                return;
            }
            if (!(player.containerMenu instanceof FurnitureMenu)) {
                return;
            }
            // The amount that actually entered the inventory: an original of 16 with 4 left on the
            // ground gives 12.
            int delivered = event.getOriginalStack().getCount()
                    - event.getCurrentStack().getCount();
            // A pickup that moved nothing is not recorded, so it can never be subtracted later.
            if (delivered <= 0) {
                return;
            }
            // Several pickups of the same shape are kept as separate entries and are all
            // subtracted in finish.
            PICKED_UP.computeIfAbsent(player.getUUID(), ignored -> new ArrayList<>())
                    .add(event.getOriginalStack().copyWithCount(delivered));
        } catch (RuntimeException failure) {
            warn("recording a ground pickup failed", failure);
        }
    }

    /**
     * Counts the player's inventory by stack shape and clears the recorded
     * pickups; returns null when the inventory does not belong to a server
     * player or counting fails.
     */
    public static Object snapshot(Inventory inventory) {
        try {
            if (inventory == null
                    || !(inventory.player instanceof ServerPlayer player)) {
                return null;
            }
            // Drops pickups left from an earlier menu so that only pickups made after this
            // snapshot reduce the receipts.
            PICKED_UP.remove(player.getUUID());
            return Snapshot.of(inventory);
        } catch (LinkageError | RuntimeException failure) {
            warn("counting the inventory failed", failure);
            return null;
        }
    }

    /**
     * Compares a token with the current inventory and sends a receipt for every
     * stack shape whose count rose by more than the recorded ground pickups.
     */
    public static void finish(Object token, Player player) {
        // A null token from a failed snapshot sends nothing, so a counting failure never produces
        // a receipt.
        if (!(token instanceof Snapshot before)
                || !(player instanceof ServerPlayer server)) {
            return;
        }
        try {
            Snapshot after = Snapshot.of(server.getInventory());
            // Removing the list consumes it, so the same pickups are never subtracted twice.
            List<ItemStack> picked = PICKED_UP.remove(server.getUUID());
            // Only shapes present now are visited; a shape that left the inventory entirely is
            // never reported.
            for (Group entry : after.groups) {
                // Gain for this shape: 10 before and 25 after, with a 5-item ground pickup, gives
                // a receipt for 10.
                long delta = entry.count - before.count(entry.prototype);
                if (picked != null) {
                    for (ItemStack stack : picked) {
                        if (ItemStack.isSameItemSameComponents(stack, entry.prototype)) {
                            delta -= stack.getCount();
                        }
                    }
                }
                // Shapes that shrank, stayed the same or gained only through ground pickups get no
                // receipt.
                if (delta > 0L) {
                    // The total is a long, so it is capped to fit the receipt's int count.
                    ItemNoticeBridge.receipt(server, entry.prototype,
                            (int) Math.min(delta, Integer.MAX_VALUE));
                }
            }
        } catch (LinkageError | RuntimeException failure) {
            warn("sending the menu notices failed", failure);
        }
    }

    /**
     * A stack take was denied for want of room: sends the inventory-full notice
     * when {@code slot} is one of the menu's slots.
     */
    public static void noRoom(FurnitureMenu menu, Player player, int slot) {
        try {
            // Slot indexes outside the menu's own slots send no notice.
            if (player instanceof ServerPlayer server && slot >= 0
                    && slot < menu.slotCount()) {
                ItemNoticeBridge.inventoryFull(server);
            }
        } catch (LinkageError | RuntimeException failure) {
            warn("sending the inventory-full notice failed", failure);
        }
    }

    /**
     * A direct take: sends a receipt for the whole stack, or only the
     * inventory-full notice when the inventory has no room for it.
     */
    public static void taken(ServerPlayer player, ItemStack stack) {
        try {
            if (player == null || stack == null || stack.isEmpty()) {
                return;
            }
            // With no room anywhere, the player gets only the inventory-full notice and no
            // receipt.
            if (!hasRoom(player.getInventory(), stack)) {
                ItemNoticeBridge.inventoryFull(player);
                return;
            }
            ItemNoticeBridge.receipt(player, stack, stack.getCount());
        } catch (LinkageError | RuntimeException failure) {
            warn("sending the take notice failed", failure);
        }
    }

    /**
     * Whether the inventory has a free slot or a non-full stack of the same
     * item and components.
     */
    static boolean hasRoom(Inventory inventory, ItemStack stack) {
        // A non-negative index means an empty slot exists.
        if (inventory.getFreeSlot() >= 0) {
            return true;
        }

        // With no empty slot, room remains only in a non-full stack of the same item and
        // components.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack existing = inventory.getItem(slot);
            if (!existing.isEmpty()
                        && existing.getCount() < existing.getMaxStackSize()
                        && ItemStack.isSameItemSameComponents(existing, stack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds copies of the stacks to the inventory, sends a receipt for what fit,
     * drops the rest at the player and returns the number of items added.
     */
    public static int give(ServerPlayer player, List<ItemStack> item) {
        int gainable = 0;
        boolean rejectedAny = false;
        for (ItemStack stack : item) {
            if (stack.isEmpty()) {
                continue;
            }
            // Two copies leave the caller's stack unchanged; add shrinks delivered to the part
            // that did not fit, while reported keeps the full item for the receipt.
            ItemStack delivered = stack.copy();
            ItemStack reported = stack.copy();
            int originalCount = delivered.getCount();
            player.getInventory().add(delivered);

            // Items that fit: 64 offered with 40 left over gives 24.
            int offered = originalCount - delivered.getCount();
            if (offered > 0) {
                gainable += offered;
                ItemNoticeBridge.receipt(player, reported, offered);
            }
            if (!delivered.isEmpty()) {
                // The remainder that did not fit is dropped.
                rejectedAny = true;
                // The leftover is dropped at the player instead of being lost.
                player.drop(delivered, false, Prediction.SERVER_ONLY);
            }
        }
        // One inventory-full notice at most, however many stacks overflowed.
        if (rejectedAny) {
            ItemNoticeBridge.inventoryFull(player);
        }
        return gainable;
    }

    private static void warn(String context, Throwable cause) {
        if (!warned) {
            warned = true;
            LOGGER.warn("Block 7 Loot item notices: {}; further failures are not logged",
                    context, cause);
        }
    }

    /** One stack shape: its inventory-wide count at the moment it was seen. */
    private record Group(ItemStack prototype, long count) {
    }

    /** Per-shape inventory counts, stacking-aware by construction. */
    private static final class Snapshot {
        final List<Group> groups = new ArrayList<>();

        static Snapshot of(Inventory inventory) {
            Snapshot snapshot = new Snapshot();
            // Each slot adds at most one new shape, so slot-sized arrays cannot overflow.
            long[] counts = new long[inventory.getContainerSize()];
            List<ItemStack> prototypes = new ArrayList<>();
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                ItemStack item = inventory.getItem(slot);
                if (item.isEmpty()) {
                    continue;
                }
                int group = -1;
                // Linear search over the shapes seen so far; cost grows with slots times distinct
                // shapes.
                for (int k = 0; k < prototypes.size(); k++) {
                    if (ItemStack.isSameItemSameComponents(prototypes.get(k), item)) {
                        group = k;
                        break;
                    }
                }
                if (group < 0) {
                    // A one-item copy stands for the shape, so later changes to the slot's stack
                    // do not alter it.
                    prototypes.add(item.copyWithCount(1));
                    group = prototypes.size() - 1;
                }
                // Sums every slot of this shape; a long keeps large totals from overflowing.
                counts[group] += item.getCount();
            }
            for (int i = 0; i < prototypes.size(); i++) {
                snapshot.groups.add(new Group(prototypes.get(i), counts[i]));
            }
            return snapshot;
        }

        /** The counted total of one stack shape. */
        long count(ItemStack prototype) {
            for (Group entry : groups) {
                if (ItemStack.isSameItemSameComponents(entry.prototype, prototype)) {
                    return entry.count;
                }
            }
            // A shape absent before counts as 0, so its whole current count is a gain.
            return 0L;
        }
    }
}
