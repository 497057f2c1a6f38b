/*
 * A blank, non-pausing placeholder that keeps the original container screen while it waits.
 * Closing it tells the client the pending menu was closed and closes the player's container. It
 * consumes every key.
 */
package com.ixnovik.immersiveloot.client.external;

import com.ixnovik.immersiveloot.client.LootSearchKey;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;

final class ExternalPendingScreen extends Screen {
    final AbstractContainerScreen<?> original;

    ExternalPendingScreen(AbstractContainerScreen<?> original) {
        super(original.getTitle());
        this.original = original;
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics,
            int mouseX, int mouseY, float partialTick) { }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics,
            int mouseX, int mouseY, float partialTick) { }

    @Override
    public void onClose() {
        // The client is told first, before the container is closed.
        ExternalFurnitureClient.pendingClosed(original.getMenu());
        if (minecraft != null && minecraft.player != null)
            minecraft.player.closeContainer();
        super.onClose();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == 43) return true;
        // The search key and Escape close the screen, and every other key is consumed without
        // effect.
        if (LootSearchKey.matches(event) || event.isEscape()) { onClose(); return true; }
        if (minecraft.options.keyInventory.matches(event)) return true;
        return true;
    }
}
