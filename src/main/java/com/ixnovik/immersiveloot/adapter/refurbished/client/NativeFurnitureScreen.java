/*
 * Presents a furniture container menu as a custom 216×228 panel with a rendered interior of the
 * block, with the furniture and player slots moved around it. The constructor replaces each menu
 * slot with a PresentationSlot at a computed position, and removed() puts the originals back
 * through the session. Input and the background stay blocked until frames pass the session's
 * opening gate and the opening is confirmed visible. That confirmation comes from the furniture's
 * own compartment movement or from the block's native open state being displayed. Each tick, the
 * screen falls back to the device view once the interior GUI is no longer available.
 */
package com.ixnovik.immersiveloot.adapter.refurbished.client;

import com.ixnovik.immersiveloot.FurnitureProfile;
import com.ixnovik.immersiveloot.client.FurnitureClient;
import com.ixnovik.immersiveloot.client.InteriorView;
import com.ixnovik.immersiveloot.client.LootSearchKey;
import com.ixnovik.immersiveloot.client.MeshHandoff;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NativeFurnitureScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    private final NativeFurnitureClient.Session session;
    /**
     * Set when a frame passes the opening gate and cleared when one fails; ready() requires it, so
     * input and the background wait for real presentation.
     */
    private boolean contentPresented;

    NativeFurnitureScreen(NativeFurnitureClient.Session session, Inventory playerInventory, Component fallbackTitle) {
        super(session.menu, playerInventory, fallbackTitle, 216, 228);
        this.session = session;
        this.titleLabelX = 14;
        this.titleLabelY = 4;
        this.inventoryLabelX = 27;
        this.inventoryLabelY = 135;
        FurnitureProfile.Compartment compartment = session.profile.compartments().getFirst();
        // Slots listed in the context's menu slots take the compartment layout, player inventory
        // slots take a fixed grid, and any other slot is parked far off the panel.
        for (int javaSlot = 0; javaSlot < session.originalSlots.size(); javaSlot++) {
            Slot original = session.originalSlots.get(javaSlot);
            int position = session.context.menuSlots().indexOf(javaSlot);
            int x, y;
            if (position >= 0) {
                if (compartment.slotPositions().isEmpty()) {
                    // With no explicit positions the slots form a centred grid of 18-pixel cells
                    // starting at y 58; with 9 columns, position 10 lands at x = (216 - 162) / 2 +
                    // 1 + 18 = 46 and y = 76.
                    x = (216 - compartment.slotColumns() * 18) / 2 + 1 + position % compartment.slotColumns() * 18;
                    y = 58 + position / compartment.slotColumns() * 18;
                } else {
                    x = compartment.slotPositions().get(position).x();
                    y = compartment.slotPositions().get(position).y();
                }
            } else if (session.binding.playerSlot(javaSlot)) {
                // Indices 0–8 form the hotbar row at y 204, and 9 onward fill rows from y 146, so
                // index 35 sits at x 27 + 8 × 18 = 171, y 146 + 2 × 18 = 182.
                int logical = original.getContainerSlot();
                x = 27 + (logical % 9) * 18;
                y = logical < 9 ? 204 : 146 + ((logical / 9) - 1) * 18;
            } else {
                x = -10000;
                y = -10000;
            }
            menu.slots.set(javaSlot, new PresentationSlot(original, x, y));
        }
    }

    @Override
    protected void init() {
        super.init();
        // The device button is left out for ChestMenu, matching the wider 188-pixel title width
        // that extractLabels allows there.
        if (!(menu instanceof ChestMenu)) {
            addRenderableWidget(Button
                    .builder(Component.translatable("button.b7_loot.device"), button -> NativeFurnitureClient.showDevice())
                    .bounds(leftPos + 146, topPos + 1, 56, 14)
                    .build());
        }
    }

    @Override protected void containerTick() {
        // Losing GUI support at this position, or the model for compartment 0, switches to the
        // device view.
        if (!FurnitureClient.guiSupports(session.context.position(), session.profile.id())
                || FurnitureClient.guiModel(session.profile.id(), 0) == null) {
            NativeFurnitureClient.showDevice();
        }
    }

    private boolean originalStateArrived() {
        if (minecraft == null || minecraft.level == null) return false;
        // A negative nativeOpenState means there is no native open transition to wait for.
        // Otherwise the block's "open" property must be a Boolean equal to whether the expected
        // state is 1, and a block without that property never matches.
        if (session.context.nativeOpenState() < 0) return true;
        BlockState state = minecraft.level.getBlockState(session.context.position());
        Property<?> property = state.getBlock().getStateDefinition().getProperty("open");
        return property != null && state.getValue(property) instanceof Boolean open
                && open == (session.context.nativeOpenState() == 1);
    }
    /**
     * Beyond the state arriving, MeshHandoff must report that the current block state is the one
     * actually displayed.
     */
    private boolean originalMeshPublished() {
        if (session.context.nativeOpenState() < 0) return true;
        return originalStateArrived()
                && MeshHandoff.nativeStateDisplayed(session.context.position(),
                minecraft.level.getBlockState(session.context.position()));
    }
    private boolean ownMovementVisible() {
        return session.ownMechanism
                && FurnitureClient.compartmentReady(session.context.position(), session.profile.id(), 0);
    }
    /**
     * The check depends on the mechanism: own-mechanism furniture waits for compartment 0 to
     * report ready, and other furniture waits for the native open state to be shown.
     */
    private boolean ready() {
        return contentPresented && (session.ownMechanism ? ownMovementVisible() : originalMeshPublished());
    }
    public boolean isInteriorReady() { return ready(); }
    public boolean isBulkActionReady() { return ready(); }
    public boolean hasNativeTransition() { return session.context.nativeOpenState() >= 0; }
    public boolean presents(BlockPos position, String profileId, AbstractContainerMenu renderedMenu) {
        return menu == renderedMenu && session.context.position().equals(position)
                && session.profile.id().equals(profileId);
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The gate is polled every frame with the current readiness; a failing frame hides the
        // content and clears contentPresented, which blocks input again.
        if (!session.openingGate.frame(session.ownMechanism, ownMovementVisible(), originalMeshPublished(),
                System.nanoTime(), session.context.nativeOpenState())) {
            contentPresented = false;
            return;
        }
        boolean beginPresentation = !contentPresented;
        // The flag must be set before extractBackground runs, because that method returns early
        // unless ready(), and ready() requires this flag.
        contentPresented = true;
        if (beginPresentation) extractBackground(graphics, mouseX, mouseY, partialTick);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // While the screen is not ready, clicks, releases and drags are reported as handled, so
        // they never reach the slots.
        return !ready() || super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return !ready() || super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return !ready() || super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        // Key code 43 is swallowed, the loot search key and Escape both close the screen, and the
        // inventory key is swallowed so it does not close it. Every other key is blocked until the
        // screen is ready.
        if (input.key() == 43) return true;
        if (LootSearchKey.matches(input)) { onClose(); return true; }
        if (input.isEscape()) { onClose(); return true; }
        if (minecraft.options.keyInventory.matches(input)) return true;
        return blocksKeyBeforeReady(ready(), false) || super.keyPressed(input);
    }

    /**
     * Returns true only when the screen is not ready and no same-menu replacement is under way;
     * keyPressed always passes false here.
     */
    static boolean blocksKeyBeforeReady(boolean ready, boolean replacingSameMenu) {
        return !ready && !replacingSameMenu;
    }

    @Override
    public void removed() {
        // Slots are restored even during a same-menu swap. The session is reported closed, and the
        // superclass removal runs, only when the screen is really going away.
        session.restoreSlots();
        if (!NativeFurnitureClient.replacingSameMenu(this)) {
            NativeFurnitureClient.presentationClosed(session);
            super.removed();
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!ready()) return;
        FurnitureProfile.Compartment compartment = session.profile.compartments().getFirst();
        graphics.fill(leftPos, topPos, leftPos + 216, topPos + 228, 0xEE282B2C);
        // Holds the x and y offsets from the panel corner, followed by the width and height.
        int[] viewport = compartment.guiViewport();
        InteriorView.extract(graphics, FurnitureClient.guiModel(session.profile.id(), 0),
                compartment.guiCamera(), compartment.guiFocusBounds(),
                leftPos + viewport[0], topPos + viewport[1], viewport[2], viewport[3]);
        for (int index = 0; index < menu.slots.size(); index++) {
            // Only native and player slots get a frame, which is an 18-pixel square with its top
            // and left edges in one colour and its bottom and right edges in another. Native slot
            // bodies use a much lower alpha, so the interior view behind them shows through.
            if (!session.binding.nativeSlot(index) && !session.binding.playerSlot(index)) continue;
            Slot slot = menu.slots.get(index);
            int x = leftPos + slot.x, y = topPos + slot.y;
            int body = session.binding.nativeSlot(index) ? 0x24171919 : 0xAF171919;
            graphics.fill(x - 1, y - 1, x + 17, y + 17, body);
            graphics.fill(x - 1, y - 1, x + 17, y, 0xB9817965);
            graphics.fill(x - 1, y, x, y + 17, 0xB9817965);
            graphics.fill(x, y + 16, x + 17, y + 17, 0xB9BCB39A);
            graphics.fill(x + 16, y, x + 17, y + 16, 0xB9BCB39A);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, font.plainSubstrByWidth(title.getString(), menu instanceof ChestMenu ? 188 : 126),
                titleLabelX, titleLabelY, 0xFFF2EADC, false);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFFC9C9C0, false);
        // The compartment label is drawn under the title only for furniture without its own
        // mechanism, and only when the viewport starts at least 40 pixels down.
        if (!session.ownMechanism && session.profile.compartments().getFirst().guiViewport()[1] >= 40) {
            graphics.text(font, font.plainSubstrByWidth(session.profile.compartments().getFirst().label(), 110),
                    16, 26, 0xFFE1D6C3, false);
        }
    }
}
