/*
 * Decides whether a server player may use a loot menu and a given slot in it. owns requires the
 * menu to be the player's open, still-valid menu and the player to be alive, present and not
 * spectating. It then accepts a FurnitureMenu through its own validity check, or any other menu
 * tracked by the Refurbished, Acrate or external presentation services. canUse builds on owns and
 * checks where the slot sits before choosing which storage slots count.
 */
package com.ixnovik.immersiveloot.api;

import com.ixnovik.immersiveloot.ExternalLootPresentationService;
import com.ixnovik.immersiveloot.FurnitureMenu;
import com.ixnovik.immersiveloot.adapter.doomsday.AcrateNativeAdapter;
import com.ixnovik.immersiveloot.adapter.refurbished.RefurbishedAdapter;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

/** Use predicates for menus owned by the loot presentation. */
public final class LootMenuUseApi {
    private LootMenuUseApi() {}

    public static boolean owns(ServerPlayer player, AbstractContainerMenu menu) {
        if (player == null || menu == null || player.containerMenu != menu || !player.isAlive()
                || player.isRemoved() || player.isSpectator() || !menu.stillValid(player)) return false;
        return menu instanceof FurnitureMenu furniture
                ? furniture.stillValid(player)
                : RefurbishedAdapter.tracks(player, menu) || AcrateNativeAdapter.tracks(player, menu)
                        || ExternalLootPresentationService.tracks(player, menu);
    }

    public static boolean canUse(ServerPlayer player, AbstractContainerMenu menu, Slot slot) {
        // The slot must be the same object found at its index in menu.slots and must point inside
        // its container, so a stale or foreign slot is refused.
        if (!owns(player, menu) || slot == null || slot.index < 0 || slot.index >= menu.slots.size()
                || menu.slots.get(slot.index) != slot || slot.getContainerSlot() < 0
                || slot.getContainerSlot() >= slot.container.getContainerSize()
                || !takePermission(slot.isActive(), slot.isFake(), slot.mayPickup(player))) return false;
        // External storage slots are accepted before allowModification is checked, so they only
        // need the take permission.
        if (ExternalLootPresentationService.storageSlot(player, menu, slot)) return true;
        if (!slot.allowModification(player)) return false;
        // Player inventory slots 0 to 35 pass; container slot 36 and above return false.
        if (slot.container == player.getInventory()) return slot.getContainerSlot() < 36;
        // For a FurnitureMenu only the leading furniture slots backed by its own inventory count;
        // other menus defer to the two adapters.
        return menu instanceof FurnitureMenu furniture
                ? slot.index < furniture.slotCount() && slot.container == furniture.inventory()
                : RefurbishedAdapter.nativeStorageSlot(player, menu, slot)
                        || AcrateNativeAdapter.nativeStorageSlot(player, menu, slot);
    }

    /**
     * A slot is takeable only when it is active, not fake and vanilla mayPickup agrees.
     */
    static boolean takePermission(boolean active, boolean virtual, boolean vanilla) {
        return active && !virtual && vanilla;
    }

    /**
     * Adds the modification flag to takePermission, matching the two checks canUse applies to
     * non-external slots.
     */
    static boolean slotPermission(boolean active, boolean virtual, boolean vanilla, boolean modification) {
        return takePermission(active, virtual, vanilla) && modification;
    }
}
