// Stand-in for the host's AbstractContainerScreen, written from the project's calls.
package net.minecraft.client.gui.screens.inventory;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

/**
 * The screen of an open menu: a panel of {@code imageWidth} × {@code imageHeight} GUI units centred in the
 * screen, its slots at their menu positions inside the panel, the title and the inventory label. Clicks on a
 * slot go to the game mode as menu clicks ({@code handleContainerInput}), which runs them on the client's menu
 * and sends them to the server:
 * <ul>
 * <li>left press: pick up or place the whole stack ({@link ContainerInput#PICKUP}, button 0); with Shift, move the
 * stack to the menu's other part ({@link ContainerInput#QUICK_MOVE}); a double click with a stack on the cursor
 * gathers more of it ({@link ContainerInput#PICKUP_ALL});</li>
 * <li>right press: half the stack, or one item ({@code PICKUP}, button 1);</li>
 * <li>middle press: a full stack of the slot's item in creative ({@link ContainerInput#CLONE});</li>
 * <li>a press outside the panel throws the cursor's stack ({@link AbstractContainerMenu#SLOT_CLICKED_OUTSIDE});</li>
 * <li>dragging the cursor's stack over further slots and releasing spreads it over them
 * ({@link ContainerInput#QUICK_CRAFT}).</li>
 * </ul>
 * Escape and the inventory key close the menu. Removing the screen tells the menu it was closed.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    /** The mouse buttons as the window numbers them (SDL). */
    private static final int LEFT = 1;
    private static final int MIDDLE = 2;
    private static final int RIGHT = 3;
    /** A slot is 16 × 16 GUI units; its 1-unit frame around it counts as the slot too, so it takes 18 × 18. */
    private static final int SLOT_SIZE = 16;
    /** A line of text is 9 units high; the inventory label sits 2 units above the player's top row: 9 + 2 = 11. */
    private static final int LABEL_ABOVE_SLOTS = 11;

    protected final T menu;
    protected final Component playerInventoryTitle;
    protected int imageWidth;
    protected int imageHeight;
    protected int titleLabelX;
    protected int titleLabelY;
    protected int inventoryLabelX;
    protected int inventoryLabelY;
    /** The panel's top-left corner on the screen, set at each layout. */
    protected int leftPos;
    protected int topPos;
    /** The slot under the pointer in the last frame, or null. */
    protected Slot hoveredSlot;
    /** The slots a drag of the cursor's stack has passed over, in order. */
    protected final Set<Slot> quickCraftSlots = new LinkedHashSet<>();
    protected boolean isQuickCrafting;
    /** The kind of the drag in progress: 0 spreads the stack evenly (left button), 1 puts one item each (right). */
    private int quickCraftingType;
    /** The slot the last press clicked: it already took its share, so a drag starting there leaves it out. */
    private Slot clickedSlot;

    /**
     * A screen for the menu, with a panel of the given size. The title starts 8 units in from the panel's left
     * edge and 6 down; the inventory label starts at the same x, just above the player's slots.
     */
    protected AbstractContainerScreen(T menu, Inventory inventory, Component title, int imageWidth, int imageHeight) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = Component.translatable("container.inventory");
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.titleLabelX = 8;
        this.titleLabelY = 6;
        this.inventoryLabelX = 8;
        // Above the player's first slot: with that slot at y 84, the label is at 84 - 11 = 73.
        int playerTop = imageHeight;
        for (Slot slot : menu.slots) {
            if (slot.container == inventory) playerTop = Math.min(playerTop, slot.y);
        }
        // Derived from the player's top slot here; the game's screen sets imageHeight - 94, which
        // is 72 for a 166-unit panel, one above this 73.
        this.inventoryLabelY = playerTop - LABEL_ABOVE_SLOTS;
    }

    public T getMenu() {
        return menu;
    }

    /** Centres the panel: a 176-unit panel on a 427-unit screen starts at (427 - 176) / 2 = 125. */
    @Override
    protected void init() {
        super.init();
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    /** Each tick while the player lives the menu's screen ticks; otherwise the menu closes. */
    @Override
    public void tick() {
        super.tick();
        if (minecraft.player == null) return;
        if (minecraft.player.isAlive() && !minecraft.player.isRemoved()) containerTick();
        else minecraft.player.closeContainer();
    }

    /** The screen's own work each tick; a plain container screen has none. */
    protected void containerTick() {
    }

    /**
     * One frame: the background and widgets, then, with the panel's corner as the origin, the labels. The slot
     * under the pointer becomes {@link #hoveredSlot}.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        hoveredSlot = findSlot(mouseX, mouseY);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.pose().pushMatrix();
        graphics.pose().translate(leftPos, topPos);
        // Only the labels are drawn here: the game's screen also draws the panel's background, the
        // slots with their items, the stack on the cursor and the hovered slot's tooltip.
        extractLabels(graphics, mouseX, mouseY);
        graphics.pose().popMatrix();
    }

    /** The title and the inventory label, at their places relative to the panel's corner. */
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, titleLabelX, titleLabelY, 0xff404040, false);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xff404040, false);
    }

    /** The active slot whose 18 × 18 area (the 16 × 16 slot and its frame) holds the GUI position, or null. */
    private Slot findSlot(double x, double y) {
        for (Slot slot : menu.slots) {
            if (!slot.isActive()) continue;
            double left = leftPos + slot.x - 1;
            double top = topPos + slot.y - 1;
            if (x >= left && x < left + SLOT_SIZE + 2 && y >= top && y < top + SLOT_SIZE + 2) return slot;
        }
        return null;
    }

    private boolean outsidePanel(double x, double y) {
        return x < leftPos || y < topPos || x >= leftPos + imageWidth || y >= topPos + imageHeight;
    }

    /** A press: a widget takes it first; otherwise it is a click on the slot under it (see the class comment). */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) return true;
        isQuickCrafting = false;
        quickCraftSlots.clear();
        Slot slot = findSlot(event.x(), event.y());
        clickedSlot = slot;
        int slotId = slot != null ? slot.index
                : outsidePanel(event.x(), event.y()) ? AbstractContainerMenu.SLOT_CLICKED_OUTSIDE : -1;
        if (slotId == -1) return true;
        switch (event.button()) {
            case LEFT -> {
                ContainerInput input = slot != null && doubleClick && !menu.getCarried().isEmpty() ? ContainerInput.PICKUP_ALL
                        : slot != null && event.hasShiftDown() ? ContainerInput.QUICK_MOVE
                        : ContainerInput.PICKUP;
                slotClicked(slot, slotId, 0, input);
            }
            case RIGHT -> slotClicked(slot, slotId, 1, slot != null && event.hasShiftDown()
                    ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP);
            case MIDDLE -> {
                // CLONE is sent in every game mode here; the game's screen sends it only when the
                // player has infinite materials.
                if (slot != null) slotClicked(slot, slotId, 2, ContainerInput.CLONE);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * The pointer moved with a button held: a slot it passes over, other than the one pressed and those already
     * passed, joins the drag while the cursor holds a stack the slot takes.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (event.button() != LEFT && event.button() != RIGHT) return false;
        Slot slot = findSlot(event.x(), event.y());
        if (slot == null || slot == clickedSlot || menu.getCarried().isEmpty() || !slot.mayPlace(menu.getCarried())) {
            return true;
        }
        if (!isQuickCrafting) {
            isQuickCrafting = true;
            quickCraftingType = event.button() == LEFT ? 0 : 1;
            quickCraftSlots.clear();
        }
        quickCraftSlots.add(slot);
        return true;
    }

    /**
     * The button released: a drag spreads the cursor's stack over the slots it passed, sent as its start (stage 0
     * with the kind above the two stage bits), each slot (stage 1) and its end (stage 2). Example: a right drag
     * over two slots sends buttons 4, 5, 5, 6.
     */
    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (!isQuickCrafting) return false;
        isQuickCrafting = false;
        if (!quickCraftSlots.isEmpty()) {
            int kind = quickCraftingType << 2;
            slotClicked(null, AbstractContainerMenu.SLOT_CLICKED_OUTSIDE, kind, ContainerInput.QUICK_CRAFT);
            for (Slot slot : quickCraftSlots) slotClicked(slot, slot.index, kind | 1, ContainerInput.QUICK_CRAFT);
            slotClicked(null, AbstractContainerMenu.SLOT_CLICKED_OUTSIDE, kind | 2, ContainerInput.QUICK_CRAFT);
            quickCraftSlots.clear();
        }
        return true;
    }

    /** Sends a click of the open menu through the game mode: the client's menu runs it, then the server's. */
    protected void slotClicked(Slot slot, int slotId, int button, ContainerInput input) {
        if (minecraft.gameMode == null || minecraft.player == null) return;
        minecraft.gameMode.handleContainerInput(menu.containerId, slotId, button, input, minecraft.player);
    }

    /** Escape (through the plain screen) and the inventory key close the menu. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        // No hotbar number keys or drop key on the hovered slot here; the game's screen turns them
        // into swap and throw clicks.
        if (super.keyPressed(event)) return true;
        if (minecraft.options.keyInventory.matches(event)) {
            onClose();
            return true;
        }
        return false;
    }

    /** The player closes the menu, and with it the screen. */
    @Override
    public void onClose() {
        if (minecraft.player != null) minecraft.player.closeContainer();
        super.onClose();
    }

    /** The screen is gone: the client's menu is told it was closed. */
    @Override
    public void removed() {
        if (minecraft.player != null) menu.removed(minecraft.player);
    }
}
