/*
 * Shows an existing container menu inside a furniture-styled frame. Storage slots are placed over
 * the compartment's interior view and split into pages when they do not all fit, while player
 * slots go to a fixed grid below. On each page change, every entry of menu.slots is replaced with
 * a presentation slot built from the session's original slot and the binding's storage or player
 * index, and removed() hands the slots back through session.restoreSlots(). Rendering and mouse
 * and key input are held back until the compartment reports ready. Every tick, the client is asked
 * to fail the open if GUI support or the interior model goes away.
 */
package com.ixnovik.immersiveloot.client.external;

import com.ixnovik.immersiveloot.FurnitureProfile;
import com.ixnovik.immersiveloot.client.FurnitureClient;
import com.ixnovik.immersiveloot.client.InteriorView;
import com.ixnovik.immersiveloot.client.LootSearchKey;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public final class ExternalFurnitureScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    private final ExternalFurnitureClient.Session session;
    /**
     * Layout of the current storage page, rebuilt by every applyPage call.
     */
    private ExternalSlotLayout.Page storagePage;
    /**
     * Zero-based page index; after applyPage it always equals the page that the layout actually
     * clamped to.
     */
    private int page;
    private Button previous;
    private Button next;

    ExternalFurnitureScreen(ExternalFurnitureClient.Session session, Inventory inventory, Component title) {
        super(session.menu, inventory, title, 216, 228);
        this.session = session;
        titleLabelX = 14;
        titleLabelY = 4;
        inventoryLabelX = 27;
        inventoryLabelY = 135;
        storagePage = ExternalSlotLayout.storagePage(compartment(), session.context.storageMenuSlots().size(), 0);
        applyPage();
    }

    private FurnitureProfile.Compartment compartment() {
        return session.profile.compartments().get(session.context.compartment());
    }

    private void applyPage() {
        storagePage = ExternalSlotLayout.storagePage(compartment(), session.context.storageMenuSlots().size(), page);
        // Derives the clamped page from the layout. For example, a request for page 5 with 3 pages
        // yields firstSlot = 2 * slotsPerPage, so page becomes 2.
        page = storagePage.firstSlot() / storagePage.slotsPerPage();
        // Storage is checked first, so a storage slot that lies on another page never reaches the
        // player branch and stays parked off screen.
        for (int i = 0; i < session.originalSlots.size(); i++) {
            Slot original = session.originalSlots.get(i);
            int storage = session.binding.storageIndex(i);
            int player = session.binding.playerIndex(i);
            // Slots that are not shown on this page are moved off screen.
            int x = -10_000;
            int y = -10_000;
            if (storage >= 0 && storagePage.contains(storage)) {
                ExternalSlotLayout.Point point = storagePage.position(storage);
                x = point.x();
                y = point.y();
            } else if (player >= 0) {
                ExternalSlotLayout.Point point = ExternalSlotLayout.player(player);
                x = point.x();
                y = point.y();
            }
            // Entry i of the live menu is replaced, and removed() depends on the session restoring
            // the originals.
            menu.slots.set(i, new ExternalPresentationSlot(original, x, y));
        }
    }

    @Override
    protected void init() {
        super.init();
        // Paging buttons exist only when there is more than one page; otherwise previous and next
        // stay null, which updatePageButtons tolerates.
        if (storagePage.pageCount() > 1) {
            previous = addRenderableWidget(Button.builder(Component.literal("‹"),
                    button -> setPage(page - 1))
                    .bounds(leftPos + 16, topPos + 22, 18, 16).build());
            next = addRenderableWidget(Button.builder(Component.literal("›"),
                    button -> setPage(page + 1))
                    .bounds(leftPos + 182, topPos + 22, 18, 16).build());
            updatePageButtons();
        }
    }

    private void setPage(int value) {
        // Out-of-range requests are clamped to 0..pageCount-1, and a request that lands on the
        // current page does nothing.
        int bounded = Math.max(0, Math.min(value, storagePage.pageCount() - 1));
        if (bounded == page) return;
        page = bounded;
        // Slots move on a page change, so hover state and any drag in progress over the old
        // positions are dropped before the layout is reapplied.
        hoveredSlot = null;
        quickCraftSlots.clear();
        isQuickCrafting = false;
        applyPage();
        updatePageButtons();
    }

    private void updatePageButtons() {
        if (previous != null)
            previous.active = page > 0;
        if (next != null)
            next.active = page + 1 < storagePage.pageCount();
    }

    private boolean ready() {
        // Readiness depends on the block position, the profile id and the compartment that the
        // profile presents for this context.
        return FurnitureClient.compartmentReady(session.context.position(), session.profile.id(),
                session.profile.presentationCompartment(session.context.compartment()));
    }

    /**
     * True only for the very same session object whose menu is still the menu this screen shows.
     */
    boolean presents(ExternalFurnitureClient.Session current) { return session == current && menu == current.menu; }

    public boolean isInteriorReady() { return ready(); }

    public boolean isBulkActionReady() { return ready(); }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    protected void containerTick() {
        // Checked every tick, so losing GUI support or the model while the screen is open makes
        // the client fail the open.
        if (!FurnitureClient.guiSupports(session.context.position(), session.profile.id())
                || FurnitureClient.guiModel(session.profile.id(), session.context.compartment()) == null) {
            ExternalFurnitureClient.failOpen(session);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (ready()) super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // While the compartment is not ready, mouse events are reported as handled and never reach
        // the default slot handling.
        return !ready() || super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) { return !ready() || super.mouseReleased(event); }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return !ready() || super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Key code 43 is consumed without action, and the search key and Escape both close the
        // screen.
        if (event.key() == 43) return true;
        if (LootSearchKey.matches(event)) { onClose(); return true; }
        if (event.isEscape()) { onClose(); return true; }
        // The inventory key is consumed here instead of going to the default handling.
        if (minecraft.options.keyInventory.matches(event)) return true;
        // Other keys are swallowed until the compartment is ready.
        return !ready() || super.keyPressed(event);
    }

    @Override
    public void removed() {
        // The slots are restored on every removal, but the removal notice and the base cleanup are
        // skipped when the client reports that this screen is being replaced for the same menu.
        session.restoreSlots();
        if (!ExternalFurnitureClient.replacingSameMenu(this)) {
            ExternalFurnitureClient.presentationRemoved(session);
            super.removed();
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!ready()) return;
        FurnitureProfile.Compartment compartment = compartment();
        // Draws the panel, then a darker band over the viewport that extends 2 px past each side,
        // then the 3D interior, then the slot frames on top.
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xee282b2c);
        int[] viewport = compartment.guiViewport();
        graphics.fill(leftPos + viewport[0] - 2, topPos + viewport[1],
                leftPos + viewport[0] + viewport[2] + 2, topPos + viewport[1] + viewport[3],
                0xee131718);
        InteriorView.extract(graphics, FurnitureClient.guiModel(session.profile.id(),
                session.context.compartment()), compartment.guiCamera(), compartment.guiFocusBounds(),
                leftPos + viewport[0], topPos + viewport[1], viewport[2], viewport[3]);
        for (int i = 0; i < menu.slots.size(); i++) {
            if (!session.binding.storageSlot(i) && !session.binding.playerSlot(i)) continue;
            Slot slot = menu.slots.get(i);
            // Off-page slots sit at -10000, so this test skips them.
            if (slot.x < -100 || !slot.isActive()) continue;
            int x = leftPos + slot.x, y = topPos + slot.y;
            // Each frame is 18x18 around the 16x16 item area. Storage slots get a nearly
            // transparent fill (alpha 0x24) so the interior shows through, while player slots get
            // a dense one (0xaf). The top and left edges are darker than the bottom and right.
            graphics.fill(x - 1, y - 1, x + 17, y + 17,
                    session.binding.storageSlot(i) ? 0x24171919 : 0xaf171919);
            graphics.fill(x - 1, y - 1, x + 17, y, 0xb9817965);
            graphics.fill(x - 1, y, x, y + 17, 0xb9817965);
            graphics.fill(x, y + 16, x + 17, y + 17, 0xb9bcb39a);
            graphics.fill(x + 16, y, x + 17, y + 16, 0xb9bcb39a);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // The title is trimmed to imageWidth - 28 = 188 px.
        graphics.text(font, font.plainSubstrByWidth(title.getString(), imageWidth - 28), titleLabelX, titleLabelY,
                0xfff2eadc, false);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xffc9c9c0, false);
        String label = compartment().label();
        // The compartment label is trimmed to 216 - 90 = 126 px at (45, 27), which leaves room for
        // the paging buttons.
        graphics.text(font, font.plainSubstrByWidth(label, imageWidth - 90), 45, 27, 0xffe1d6c3, false);
        if (storagePage.pageCount() > 1) {
            // Shown one-based and centred, for example "2/3".
            String text = (page + 1) + "/" + storagePage.pageCount();
            graphics.text(font, text, imageWidth / 2 - font.width(text) / 2, 27, 0xffe1d6c3, false);
        }
    }
}
