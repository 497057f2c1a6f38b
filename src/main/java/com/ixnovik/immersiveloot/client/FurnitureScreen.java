/*
 * Draws the container window of a furniture menu: a fading dark panel, a 3D interior view of the
 * current compartment from GuiLeer and InteriorView, framed slots, and numbered tabs for switching
 * compartments. Rendering and input stay blocked until ready() reports the compartment loaded. A
 * tab click sets switchPending and sends a button click to the server, and input stays blocked
 * until compartmentSwitchFinished clears it. Each tick closes the window if the profile is
 * unsupported on this client.
 */
package com.ixnovik.immersiveloot.client;

import com.ixnovik.immersiveloot.FurnitureMenu;
import com.ixnovik.immersiveloot.FurnitureProfile;
import com.ixnovik.immersiveloot.GuiView;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public final class FurnitureScreen extends AbstractContainerScreen<FurnitureMenu> {
    private final long openedAt = System.nanoTime();
    private final MenuVisibilityLatch visibility = new MenuVisibilityLatch();
    /**
     * Set when a tab click sends a switch request and cleared only by compartmentSwitchFinished;
     * while set, tabs ignore clicks and mouse and key input is swallowed.
     */
    private boolean switchPending;

    public FurnitureScreen(FurnitureMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 216, 228);
        this.titleLabelX = 14;
        this.titleLabelY = 8;
        this.inventoryLabelX = 27;
        this.inventoryLabelY = 135;
    }

    /**
     * Both the client compatibility flag and the loaded state of the presentation compartment go
     * through the visibility latch, which makes the final decision.
     */
    private boolean ready() {
        boolean loaded = System.nanoTime() - openedAt >= 0L
                && FurnitureClient.compartmentReady(menu.position(), menu.profileId(), menu.presentationCompartment());
        return visibility.visible(menu.clientCompatible(), loaded);
    }

    public boolean isInteriorReady() {
        return ready();
    }

    public boolean isBulkActionReady() {
        return ready() && !switchPending;
    }

    /**
     * On success it drops hover and quick-craft drag state that referred to the old compartment's
     * slots, then rebuilds the widgets so the tab row and the disabled tab follow the new
     * compartment.
     */
    void compartmentSwitchFinished(boolean success) {
        switchPending = false;
        if (success) {
            hoveredSlot = null;
            quickCraftSlots.clear();
            isQuickCrafting = false;
            rebuildWidgets();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // extractBackground also returns at once while not ready, so an unready window draws
        // nothing of its own.
        if (ready()) super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        else extractBackground(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
        // Returning true marks the event as handled, so while the window is unready or a switch is
        // pending, clicks never reach slots or tabs.
        return !ready() || switchPending || super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(net.minecraft.client.input.MouseButtonEvent event) {
        return !ready() || switchPending || super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(net.minecraft.client.input.MouseButtonEvent event, double dragX, double dragY) {
        return !ready() || switchPending || super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == 43) return true;
        // The search key, Escape and the inventory key are handled before the readiness check, so
        // the window can always be closed and the inventory key never closes it.
        if (LootSearchKey.matches(event)) { onClose(); return true; }
        if (event.isEscape()) { onClose(); return true; }
        if (minecraft.options.keyInventory.matches(event)) return true;
        return !ready() || switchPending || super.keyPressed(event);
    }

    @Override
    protected void init() {
        super.init();
        FurnitureProfile profile = menu.profile();
        int compartments = profile.compartments().size();
        if (compartments > 1) {
            // At most eight tabs are shown, starting three before the current one. With 12
            // compartments and current 10: first 7, last 12, only five tabs, so first moves back
            // to 4.
            int first = compartments > 8 ? Math.max(0, menu.compartment() - 3) : 0;
            int last = Math.min(compartments, first + 8);
            if (last - first < 8 && compartments > 8) first = Math.max(0, last - 8);
            // Tab width shares 184 pixels among the shown tabs, capped at 28. With eight tabs it
            // is 23, and with three it is 28.
            int width = Math.min(28, 184 / (last - first));
            for (int i = first; i < last; i++) {
                int compartment = i;
                var configuration = profile.compartments().get(i);
                Button tab = Button.builder(Component.literal(Integer.toString(i + 1)), button -> {
                            if (minecraft.gameMode != null && !switchPending) {
                                switchPending = true;
                                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, compartment);
                            }
                        })
                        .bounds(leftPos + 16 + (i - first) * width, topPos + 23, width - 2, 16)
                        .tooltip(Tooltip.create(Component.literal(configuration.label())))
                        .build();
                // The tab of the current compartment is disabled, so it cannot request a switch to
                // itself.
                tab.active = i != menu.compartment();
                addRenderableWidget(tab);
            }
        }
    }

    @Override
    protected void containerTick() {
        if (!menu.clientCompatible() || !FurnitureClient.supports(menu.position(), menu.profileId())) {
            minecraft.gui.chatListener().handleSystemMessage(Component.literal(
                    "DTC Immersive Loot: Möbelprofil wegen abweichender Ressourcen deaktiviert: " + menu.profileId()), false);
            onClose();
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!ready()) return;
        // Alpha rises linearly from 0 to 255 over the first 250 ms after opening. At 125 ms it is
        // about 127.
        int alpha = Math.max(0, Math.min(255, (int) (Math.min(1.0F, (System.nanoTime() - openedAt) / 250_000_000.0F) * 255.0F)));
        FurnitureProfile.Compartment compartment = menu.profile().compartments().get(menu.compartment());
        int[] view = compartment.guiViewport();
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, alpha << 24 | 0x282b2c);
        graphics.fill(leftPos + view[0] - 2, topPos + view[1], leftPos + view[0] + view[2] + 2, topPos + view[1] + view[3], alpha << 24 | 0x131718);
        InteriorView.extract(graphics, GuiLeer.guiModel(menu.profileId(), menu.compartment()), GuiView.camera(compartment),
                compartment.guiFocusBounds(), leftPos + view[0], topPos + view[1], view[2], view[3]);
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot slot = menu.slots.get(i);
            int x = leftPos + slot.x;
            int y = topPos + slot.y;
            if (!slot.isActive()) continue;
            // Slots below slotCount belong to the furniture and get a faint fill (alpha at most
            // 36) so the interior view shows through. Player inventory slots get a nearly opaque
            // fill.
            int interior = i < menu.slotCount() ? Math.min(alpha, 36) : Math.min(alpha, 175);
            graphics.fill(x - 1, y - 1, x + 17, y + 17, interior << 24 | 0x171919);
            int trim = Math.min(alpha, 185);
            graphics.fill(x - 1, y - 1, x + 17, y, trim << 24 | 0x817965);
            graphics.fill(x - 1, y, x, y + 17, trim << 24 | 0x817965);
            graphics.fill(x, y + 16, x + 17, y + 17, trim << 24 | 0xbcb39a);
            graphics.fill(x + 16, y, x + 17, y + 16, trim << 24 | 0xbcb39a);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, font.plainSubstrByWidth(title.getString(), 188), titleLabelX, titleLabelY, 0xfff2eadc, false);
        var compartment = menu.profile().compartments().get(menu.compartment());
        // The inventory title is drawn only if the viewport ends at or above its y of 135, so it
        // never overlaps the interior view.
        if (compartment.guiViewport()[1] + compartment.guiViewport()[3] <= inventoryLabelY)
            graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xffc9c9c0, false);
        // The compartment label needs free space above the viewport. With a single compartment it
        // takes the tab row's place; otherwise it sits on a dark strip below the tabs.
        if (compartment.guiViewport()[1] < 40) return;
        String label = compartment.label();
        if (menu.profile().compartments().size() == 1) {
            graphics.text(font, font.plainSubstrByWidth(label, 184), 16, 27, 0xffe1d6c3, false);
        } else {
            graphics.fill(15, 40, 201, 51, 0xb8121718);
            graphics.text(font, font.plainSubstrByWidth(label, 182), 17, 41, 0xffe1d6c3, false);
        }
    }
}
