/*
 * Marks the presentation slots used by the external container panel as their own type. All of
 * their behaviour comes unchanged from PresentationSlot. Only the panel's code creates them.
 */
package com.ixnovik.immersiveloot.client.external;

import com.ixnovik.immersiveloot.adapter.refurbished.client.PresentationSlot;

import net.minecraft.world.inventory.Slot;

/**
 * A slot of an external container's menu shown at its place on the current page of the furniture panel, or
 * parked at -10000 while its page is not shown; like {@link PresentationSlot}, every read and every change goes
 * to the original slot. ExternalFurnitureScreen puts these into the menu's slot list on every page change, and
 * Session.restoreSlots puts the originals back.
 */
final class ExternalPresentationSlot extends PresentationSlot {
    ExternalPresentationSlot(Slot original, int x, int y) {
        // x and y are the panel position, or -10000 while the slot's page is hidden.
        super(original, x, y);
    }
}
