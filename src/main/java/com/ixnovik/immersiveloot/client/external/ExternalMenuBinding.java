/*
 * Checks that the given storage and player menu-slot index lists cover the menu's slots exactly
 * once each and match the containers' own slot order. When they do, it returns reverse lookups
 * from menu index to storage or player index.
 */
package com.ixnovik.immersiveloot.client.external;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;

final class ExternalMenuBinding {
    private ExternalMenuBinding() { }

    static Optional<Presentation> validate(List<Slot> menuSlots, List<Integer> storage,
            List<Integer> player, Container playerContainer) {
        // Rejects a request outright when storage is empty, the player list is not exactly 36
        // long, the two sizes do not add up to the menu size, or either list repeats an index.
        if (storage.isEmpty() || player.size() != 36
                || storage.size() + player.size() != menuSlots.size()
                || new HashSet<>(storage).size() != storage.size()
                || new HashSet<>(player).size() != player.size())
            return Optional.empty();
        int[] storageByMenu = new int[menuSlots.size()];
        int[] playerByMenu = new int[menuSlots.size()];
        Arrays.fill(storageByMenu, -1);
        Arrays.fill(playerByMenu, -1);
        boolean[] used = new boolean[menuSlots.size()];
        Container container = null;
        // Storage entry i must name a menu slot whose container slot is i, drawn from one shared
        // non-player container. For example, storage [2, 0, 1] means menu slot 2 holds container
        // slot 0.
        for (int i = 0; i < storage.size(); i++) {
            int menu = storage.get(i);
            if (!valid(menu, menuSlots.size()) || used[menu]) return Optional.empty();
            Slot slot = menuSlots.get(menu);
            if (slot.container == playerContainer || slot.getContainerSlot() != i)
                return Optional.empty();
            if (container == null) container = slot.container;
            else if (container != slot.container) return Optional.empty();
            used[menu] = true;
            storageByMenu[menu] = i;
        }
        // Player entry i must name a menu slot that is player-container slot i and was not already
        // claimed by storage.
        for (int i = 0; i < player.size(); i++) {
            int menu = player.get(i);
            if (!valid(menu, menuSlots.size()) || used[menu]) return Optional.empty();
            Slot slot = menuSlots.get(menu);
            if (slot.container != playerContainer || slot.getContainerSlot() != i)
                return Optional.empty();
            used[menu] = true;
            playerByMenu[menu] = i;
        }
        for (boolean value : used) {
            if (!value) return Optional.empty();
        }
        return Optional.of(new Presentation(new ArrayList<>(storage), new ArrayList<>(player),
                storageByMenu, playerByMenu));
    }

    private static boolean valid(int index, int size) { return index >= 0 && index < size; }

    record Presentation(List<Integer> storageMenuSlots, List<Integer> playerMenuSlots,
            int[] storageByMenuIndex, int[] playerByMenuIndex) {
        /**
         * Lists are copied and arrays cloned on the way in, and the array accessors return clones,
         * so the lookups held here cannot be changed from outside.
         */
        Presentation {
            storageMenuSlots = List.copyOf(storageMenuSlots);
            playerMenuSlots = List.copyOf(playerMenuSlots);
            storageByMenuIndex = storageByMenuIndex.clone();
            playerByMenuIndex = playerByMenuIndex.clone();
        }

        /**
         * Returns -1 both for menu indices out of range and for slots that are not storage slots.
         */
        int storageIndex(int menuIndex) {
            return menuIndex >= 0 && menuIndex < storageByMenuIndex.length
                    ? storageByMenuIndex[menuIndex] : -1;
        }

        int playerIndex(int menuIndex) {
            return menuIndex >= 0 && menuIndex < playerByMenuIndex.length
                    ? playerByMenuIndex[menuIndex] : -1;
        }

        boolean storageSlot(int menuIndex) { return storageIndex(menuIndex) >= 0; }
        boolean playerSlot(int menuIndex) { return playerIndex(menuIndex) >= 0; }

        @Override
        public int[] storageByMenuIndex() { return storageByMenuIndex.clone(); }

        @Override
        public int[] playerByMenuIndex() { return playerByMenuIndex.clone(); }
    }
}
