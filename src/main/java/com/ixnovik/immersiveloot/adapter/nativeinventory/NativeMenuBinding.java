/*
 * Checks how a menu's slot list lines up with one native container and a 36-slot player container,
 * matching slots by container identity and container-slot index rather than by menu position.
 * presentation starts from a given list of menu indexes for native logical slots 0..n-1. It checks
 * that they all reach one non-player container in order, then sorts every other slot into player
 * slots, ordered by player container slot, or auxiliary slots. map starts from a known native
 * container and accepts only menus made of exactly its slots plus the 36 player slots. Both return
 * empty on any mismatch rather than a partial result.
 */
package com.ixnovik.immersiveloot.adapter.nativeinventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;

/** Version-independent logical slot ownership. Position-only Slot.index is never trusted as identity. */
public final class NativeMenuBinding {
    private NativeMenuBinding() {}

    /**
     * Menu indexes grouped by role: nativeMenuSlots is indexed by native logical slot and
     * playerMenuSlots by player container slot 0..35.
     */
    public record Presentation(List<Integer> nativeMenuSlots, List<Integer> playerMenuSlots,
                               List<Integer> auxiliaryMenuSlots) {
        /**
         * The lists are copied, so later changes to the caller's lists do not reach the record.
         */
        public Presentation { nativeMenuSlots = List.copyOf(nativeMenuSlots); playerMenuSlots = List.copyOf(playerMenuSlots);
            auxiliaryMenuSlots = List.copyOf(auxiliaryMenuSlots); }
        /**
         * Both lookups scan the list, which holds at most 54 or 36 entries.
         */
        public boolean nativeSlot(int slot) { return nativeMenuSlots.contains(slot); }
        public boolean playerSlot(int slot) { return playerMenuSlots.contains(slot); }
    }

    public static Optional<Presentation> presentation(List<Slot> slots, List<Integer> nativeMenuSlots,
                                                      Container playerInventory, int nativeSlots) {
        // With 27 native slots the list needs 27 distinct entries; a list such as [0,1,1,...]
        // fails because its set shrinks to 26.
        if (nativeSlots < 1 || nativeSlots > 54 || nativeMenuSlots.size() != nativeSlots
                || new HashSet<>(nativeMenuSlots).size() != nativeSlots) return Optional.empty();
        // claimed marks menu indexes taken by native slots so the second pass skips them. The
        // first native slot fixes nativeInventory, and every later native slot must share it.
        var claimed = new boolean[slots.size()]; Container nativeInventory = null;
        for (int capacity = 0; capacity < nativeSlots; capacity++) {
            int index = nativeMenuSlots.get(capacity);
            if (index < 0 || index >= slots.size() || claimed[index]) return Optional.empty();
            Slot slot = slots.get(index);
            // The entry at list position capacity must point to a non-player slot holding exactly
            // that container slot, so position 5 pointing at a slot whose getContainerSlot is 4
            // rejects everything.
            if (slot.container == playerInventory || slot.getContainerSlot() != capacity) return Optional.empty();
            if (nativeInventory == null) nativeInventory = slot.container;
            else if (slot.container != nativeInventory) return Optional.empty();
            claimed[index] = true;
        }
        // players is indexed by player container slot, so its order follows that container, not
        // the menu; other unclaimed slots become auxiliary in menu order.
        var players = new Integer[36]; var auxiliary = new ArrayList<Integer>();
        for (int index = 0; index < slots.size(); index++) {
            if (claimed[index]) continue; Slot slot = slots.get(index);
            if (slot.container == playerInventory) {
                int inventorySlot = slot.getContainerSlot();
                // A player-container slot at 36 or above, or a second slot for the same player
                // slot, rejects the whole presentation.
                if (inventorySlot < 0 || inventorySlot >= 36 || players[inventorySlot] != null) return Optional.empty();
                players[inventorySlot] = index;
            } else auxiliary.add(index);
        }
        // All 36 player slots must be present, which also lets List.of accept the array without
        // nulls.
        if (Arrays.stream(players).anyMatch(Objects::isNull)) return Optional.empty();
        return Optional.of(new Presentation(nativeMenuSlots, List.of(players), auxiliary));
    }

    /**
     * Finds a complete, identity-exact native mapping. This binder verifies every native and player
     * logical slot.
     */
    public static Optional<List<Integer>> map(List<Slot> slots, Container nativeInventory,
                                              Container playerInventory, int nativeSlots) {
        // The menu must hold exactly nativeSlots + 36 slots, so a 27-slot container needs 63; with
        // no room for extras, every slot must be native or player.
        if (nativeInventory == playerInventory || nativeInventory.getContainerSize() != nativeSlots
                || nativeSlots < 1 || nativeSlots > 54 || slots.size() != nativeSlots + 36) return Optional.empty();
        // mapped[i] holds the menu index of native container slot i; player only records presence.
        var mapped = new Integer[nativeSlots]; var player = new boolean[36];
        for (int menuSlot = 0; menuSlot < slots.size(); menuSlot++) {
            Slot slot = slots.get(menuSlot); int inventorySlot = slot.getContainerSlot();
            if (slot.container == nativeInventory) {
                if (inventorySlot < 0 || inventorySlot >= nativeSlots || mapped[inventorySlot] != null) return Optional.empty();
                mapped[inventorySlot] = menuSlot;
            } else if (slot.container == playerInventory) {
                if (inventorySlot < 0 || inventorySlot >= 36 || player[inventorySlot]) return Optional.empty();
                player[inventorySlot] = true;
            } else return Optional.empty();
        }
        // Duplicates were rejected and the slot count is fixed, so these two checks confirm that
        // each logical slot appeared exactly once.
        if (Arrays.stream(mapped).anyMatch(Objects::isNull)) return Optional.empty();
        for (boolean present : player) if (!present) return Optional.empty();
        // The result lists menu indexes ordered by native container slot.
        return Optional.of(List.of(mapped));
    }
}
