/*
 * Serves as a blank, non-pausing screen that keeps a reference to the original container screen
 * and shows its title. Closing it notifies NativeFurnitureClient and closes the player's open
 * container.
 */
package com.ixnovik.immersiveloot.adapter.refurbished.client;

import com.ixnovik.immersiveloot.client.LootSearchKey;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;

final class NativePendingScreen extends Screen {
    final AbstractContainerScreen<?> original;

    NativePendingScreen(AbstractContainerScreen<?> original) {
        super(original.getTitle());
        this.original = original;
    }

    @Override public boolean isPauseScreen() { return false; }
    @Override public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { }
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { }

    @Override
    public void onClose() {
        // The client is notified first; the container is closed only when a player exists.
        NativeFurnitureClient.pendingScreenClosed();
        if (minecraft != null && minecraft.player != null) minecraft.player.closeContainer();
        super.onClose();
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        // Mirrors NativeFurnitureScreen's keys: code 43 is swallowed, the search key or Escape
        // closes the screen, and the inventory key is consumed instead of falling through.
        if (input.key() == 43) return true;
        if (LootSearchKey.matches(input) || input.isEscape()) {
            onClose();
            return true;
        }
        return minecraft.options.keyInventory.matches(input) || super.keyPressed(input);
    }
}
