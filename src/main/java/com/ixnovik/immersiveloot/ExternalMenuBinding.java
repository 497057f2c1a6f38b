/*
 * Checks that a menu's slots are exactly one external storage container plus the 36 player
 * inventory slots, with each slot at its own menu index. From that layout it builds the
 * storage-to-menu and inventory-to-menu index lists. Any other layout yields an empty Optional,
 * which attach treats as a rejection.
 */
package com.ixnovik.immersiveloot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;

final class ExternalMenuBinding {
    private ExternalMenuBinding() {
    }

    static Optional<Slots> map(List<Slot> slots, Container inventory) {
        // 37 is the smallest valid menu: one storage slot and 36 inventory slots.
        if (slots == null || inventory == null || slots.size() < 37) {
            return Optional.empty();
        }
        // Entry i holds the menu slot that shows inventory slot i, or -1 while that slot is
        // unseen; a second slot for the same inventory index fails as a duplicate.
        int[] playerToMenu = new int[36];
        Arrays.fill(playerToMenu, -1);
        Container storage = null;
        int[] storageToMenu = null;
        for (int menuSlot = 0; menuSlot < slots.size(); menuSlot++) {
            Slot slot = slots.get(menuSlot);
            if (slot == null || slot.index != menuSlot) {
                // Every slot must sit at its own menu index.
                return Optional.empty();
            }
            int containerSlot = slot.getContainerSlot();
            if (slot.container == inventory) {
                if (containerSlot < 0 || containerSlot >= playerToMenu.length || playerToMenu[containerSlot] != -1) {
                    return Optional.empty();
                }
                playerToMenu[containerSlot] = menuSlot;
            } else if (storage == null) {
                // The first non-inventory slot fixes the storage container, whose size must be 1
                // to 54 and sets the size of the storage table.
                storage = slot.container;
                if (storage == null || storage.getContainerSize() < 1 || storage.getContainerSize() > 54) {
                    return Optional.empty();
                }
                storageToMenu = new int[storage.getContainerSize()];
                Arrays.fill(storageToMenu, -1);
                if (containerSlot < 0 || containerSlot >= storageToMenu.length) {
                    return Optional.empty();
                }
                storageToMenu[containerSlot] = menuSlot;
            } else {
                // Every later non-inventory slot must use that same container and fill a distinct
                // index.
                if (slot.container != storage || containerSlot < 0 || containerSlot >= storageToMenu.length
                        || storageToMenu[containerSlot] != -1) {
                    return Optional.empty();
                }
                storageToMenu[containerSlot] = menuSlot;
            }
        }
        // Totals must match exactly and no entry may remain -1, so each storage and inventory
        // index is covered once; a 27-slot container menu needs exactly 63 slots.
        if (storage == null || storageToMenu == null
                || slots.size() != storageToMenu.length + playerToMenu.length
                || Arrays.stream(storageToMenu).anyMatch(index -> index < 0)
                || Arrays.stream(playerToMenu).anyMatch(index -> index < 0)) {
            return Optional.empty();
        }
        List<Integer> storageSlots = new ArrayList<>(storageToMenu.length);
        for (int slot : storageToMenu) {
            storageSlots.add(slot);
        }
        List<Integer> playerSlots = new ArrayList<>(playerToMenu.length);
        for (int slot : playerToMenu) {
            playerSlots.add(slot);
        }
        return Optional.of(new Slots(storage, storageSlots, playerSlots));
    }

    record Slots(Container storage, List<Integer> storageMenuSlots, List<Integer> playerMenuSlots) {
        Slots(Container storage, List<Integer> storageMenuSlots, List<Integer> playerMenuSlots) {
            if (storage == null) {
                throw new IllegalArgumentException("Missing external storage identity");
            }
            this.storage = storage;
            // Copies the lists into unmodifiable ones, so later changes to the caller's lists do
            // not reach the binding.
            this.storageMenuSlots = List.copyOf(storageMenuSlots);
            this.playerMenuSlots = List.copyOf(playerMenuSlots);
        }
    }
}
