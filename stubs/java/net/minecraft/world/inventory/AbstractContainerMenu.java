// Stand-in for the host's AbstractContainerMenu, written from the project's calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * An open menu of a player: its slots, the stack on the cursor, and the clicks on them. On the server a
 * synchronizer sends the slots and the cursor to the client whenever {@link #broadcastChanges} finds them changed.
 */
public abstract class AbstractContainerMenu {
    /** The slot index of a click outside the menu's panel. */
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    private final MenuType<?> menuType;
    public final int containerId;
    /** The slots in menu order; a slot's {@link Slot#index} is its place here. */
    public final List<Slot> slots = new ArrayList<>();
    /** What the client was last told each slot holds. */
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private ItemStack remoteCarried = ItemStack.EMPTY;
    private ContainerSynchronizer synchronizer;
    /** A drag in progress: its stage (0 none, 1 collecting slots), its kind, and the slots dragged over. */
    private int quickcraftStatus;
    private int quickcraftType = -1;
    private final Set<Slot> quickcraftSlots = new LinkedHashSet<>();

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    /** The menu's type; the player's own inventory menu has none. */
    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("This menu has no menu type");
        return menuType;
    }

    protected static void checkContainerSize(Container container, int minSize) {
        if (container.getContainerSize() < minSize) {
            throw new IllegalArgumentException(
                    "Container size " + container.getContainerSize() + " is smaller than expected " + minSize);
        }
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    /**
     * The player's 27 main slots in three rows from (x, y), then the nine hotbar slots 58 pixels below the top
     * row.
     */
    protected void addStandardInventorySlots(Container inventory, int x, int y) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, 9 + row * 9 + column, x + column * 18, y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, x + column * 18, y + 58));
        }
    }

    public abstract boolean stillValid(Player player);

    /** Moves the stack in the slot to the menu's other part; returns what was moved, or empty to stop. */
    public abstract ItemStack quickMoveStack(Player player, int index);

    /** A button of the menu's screen was pressed; true when the menu did something. */
    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = Objects.requireNonNull(stack);
    }

    // ----- keeping the client up to date -----

    /** Sends the state to the client from now on, starting with all of it. */
    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        broadcastFullState();
    }

    /** Sends the slots and the cursor that differ from what the client was last told. */
    public void broadcastChanges() {
        padRemoteSlots();
        for (int index = 0; index < slots.size(); index++) {
            ItemStack now = slots.get(index).getItem();
            if (ItemStack.matches(remoteSlots.get(index), now)) continue;
            remoteSlots.set(index, now.copy());
            if (synchronizer != null) synchronizer.sendSlotChange(this, index, now.copy());
        }
        if (!ItemStack.matches(remoteCarried, carried)) {
            remoteCarried = carried.copy();
            if (synchronizer != null) synchronizer.sendCarriedChange(this, carried.copy());
        }
    }

    /** Sends every slot and the cursor. */
    public void broadcastFullState() {
        padRemoteSlots();
        List<ItemStack> items = new ArrayList<>(slots.size());
        for (int index = 0; index < slots.size(); index++) {
            ItemStack now = slots.get(index).getItem();
            remoteSlots.set(index, now.copy());
            items.add(now.copy());
        }
        remoteCarried = carried.copy();
        if (synchronizer != null) synchronizer.sendInitialData(this, items, carried.copy());
    }

    private void padRemoteSlots() {
        while (remoteSlots.size() < slots.size()) remoteSlots.add(ItemStack.EMPTY);
    }

    /** What the client already shows in a slot after its own click, so that it is not sent again. */
    public void setRemoteSlot(int index, ItemStack stack) {
        padRemoteSlots();
        if (index >= 0 && index < remoteSlots.size()) remoteSlots.set(index, stack.copy());
    }

    public void setRemoteCarried(ItemStack stack) {
        remoteCarried = stack.copy();
    }

    /** On the client: the server's full state of the menu. */
    public void initializeContents(List<ItemStack> items, ItemStack carried) {
        for (int index = 0; index < items.size() && index < slots.size(); index++) {
            slots.get(index).set(items.get(index));
        }
        setCarried(carried);
    }

    /** On the client: the server's stack for one slot. */
    public void setItem(int index, ItemStack stack) {
        if (index >= 0 && index < slots.size()) slots.get(index).set(stack);
    }

    // ----- clicks -----

    /**
     * A click on a slot ({@link #SLOT_CLICKED_OUTSIDE} outside the panel) with a mouse button or key, as the
     * input says. Runs on the client first, then on the server.
     */
    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        if (input == ContainerInput.QUICK_CRAFT) {
            quickCraft(slotIndex, button, player);
        } else if (quickcraftStatus != 0) {
            resetQuickCraft();
        } else if ((input == ContainerInput.PICKUP || input == ContainerInput.QUICK_MOVE)
                && (button == 0 || button == 1)) {
            if (slotIndex == SLOT_CLICKED_OUTSIDE) {
                if (!carried.isEmpty()) {
                    int count = button == 0 ? carried.getCount() : 1;
                    ItemStack thrown = carried.copyWithCount(count);
                    carried.shrink(count);
                    if (carried.isEmpty()) setCarried(ItemStack.EMPTY);
                    drop(player, thrown);
                }
            } else if (input == ContainerInput.QUICK_MOVE) {
                if (slotIndex < 0 || slotIndex >= slots.size()) return;
                Slot slot = slots.get(slotIndex);
                if (!slot.mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotIndex);
                while (!moved.isEmpty() && !slot.getItem().isEmpty() && slot.getItem().getItem() == moved.getItem()) {
                    moved = quickMoveStack(player, slotIndex);
                }
            } else {
                if (slotIndex < 0 || slotIndex >= slots.size()) return;
                pickup(slots.get(slotIndex), button, player);
            }
        } else if (input == ContainerInput.SWAP && (button >= 0 && button < 9 || button == 40)) {
            if (slotIndex < 0 || slotIndex >= slots.size()) return;
            swap(slots.get(slotIndex), button == 40 ? Inventory.OFFHAND_SLOT : button, player);
        } else if (input == ContainerInput.CLONE) {
            if (!player.hasInfiniteMaterials() || !carried.isEmpty() || slotIndex < 0 || slotIndex >= slots.size()) return;
            Slot slot = slots.get(slotIndex);
            if (slot.hasItem()) setCarried(slot.getItem().copyWithCount(slot.getItem().getMaxStackSize()));
        } else if (input == ContainerInput.THROW) {
            if (!carried.isEmpty() || slotIndex < 0 || slotIndex >= slots.size()) return;
            Slot slot = slots.get(slotIndex);
            int count = button == 0 ? 1 : slot.getItem().getCount();
            ItemStack thrown = slot.safeTake(count, Integer.MAX_VALUE, player);
            drop(player, thrown);
            while (button == 1 && !thrown.isEmpty() && slot.hasItem() && slot.getItem().getItem() == thrown.getItem()) {
                thrown = slot.safeTake(slot.getItem().getCount(), Integer.MAX_VALUE, player);
                drop(player, thrown);
            }
        } else if (input == ContainerInput.PICKUP_ALL) {
            if (slotIndex < 0 || slotIndex >= slots.size()) return;
            Slot clickedSlot = slots.get(slotIndex);
            if (carried.isEmpty() || clickedSlot.hasItem() && clickedSlot.mayPickup(player)) return;
            int start = button == 0 ? 0 : slots.size() - 1;
            int step = button == 0 ? 1 : -1;
            // Stacks that are not yet full go first, full ones only on the second pass.
            for (int pass = 0; pass < 2; pass++) {
                for (int index = start; index >= 0 && index < slots.size()
                        && carried.getCount() < carried.getMaxStackSize(); index += step) {
                    Slot slot = slots.get(index);
                    // There is no canTakeItemForPickAll hook here, so a double click may gather
                    // from any slot that allows pickup; the host lets a menu exclude slots such as
                    // a crafting result.
                    if (!slot.hasItem() || !canItemQuickReplace(slot, carried, true) || !slot.mayPickup(player)) continue;
                    ItemStack present = slot.getItem();
                    if (pass == 0 && present.getCount() == present.getMaxStackSize()) continue;
                    ItemStack taken = slot.safeTake(present.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                    carried.grow(taken.getCount());
                }
            }
        }
    }

    /** A left or right click on a slot: take all or half, put all or one, or exchange with the cursor. */
    private void pickup(Slot slot, int button, Player player) {
        // No item click behaviors run here, so a bundle on the cursor or in the slot neither takes
        // nor gives items; the host lets the stacks' items handle the click first.
        ItemStack present = slot.getItem();
        if (present.isEmpty()) {
            if (!carried.isEmpty()) {
                setCarried(slot.safeInsert(carried, button == 0 ? carried.getCount() : 1));
            }
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                int count = button == 0 ? present.getCount() : (present.getCount() + 1) / 2;
                slot.tryRemove(count, Integer.MAX_VALUE, player).ifPresent(taken -> {
                    setCarried(taken);
                    slot.onTake(player, taken);
                });
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(present, carried)) {
                    setCarried(slot.safeInsert(carried, button == 0 ? carried.getCount() : 1));
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    ItemStack placed = carried;
                    setCarried(present);
                    slot.setByPlayer(placed);
                }
            } else if (ItemStack.isSameItemSameComponents(present, carried)) {
                // A slot that takes nothing in (an output) adds what it holds to the cursor, as far as it fits.
                slot.tryRemove(present.getCount(), carried.getMaxStackSize() - carried.getCount(), player)
                        .ifPresent(taken -> {
                            carried.grow(taken.getCount());
                            slot.onTake(player, taken);
                        });
            }
        }
        if (carried.isEmpty()) setCarried(ItemStack.EMPTY);
        slot.setChanged();
    }

    /** A hotbar or off-hand key over a slot: the slot's stack and the inventory slot's stack change places. */
    private void swap(Slot slot, int inventorySlot, Player player) {
        Inventory inventory = player.getInventory();
        ItemStack source = inventory.getItem(inventorySlot);
        ItemStack target = slot.getItem();
        if (source.isEmpty() && target.isEmpty()) return;
        if (source.isEmpty()) {
            if (!slot.mayPickup(player)) return;
            inventory.setItem(inventorySlot, target);
            slot.setByPlayer(ItemStack.EMPTY);
            slot.onTake(player, target);
        } else if (target.isEmpty()) {
            if (!slot.mayPlace(source)) return;
            int max = slot.getMaxStackSize(source);
            if (source.getCount() > max) {
                slot.setByPlayer(source.copyWithCount(max));
                source.shrink(max);
                inventory.setChanged();
            } else {
                inventory.setItem(inventorySlot, ItemStack.EMPTY);
                slot.setByPlayer(source);
            }
        } else if (slot.mayPickup(player) && slot.mayPlace(source)) {
            int max = slot.getMaxStackSize(source);
            if (source.getCount() > max) {
                slot.setByPlayer(source.copyWithCount(max));
                source.shrink(max);
                slot.onTake(player, target);
                if (!inventory.add(target)) drop(player, target);
            } else {
                inventory.setItem(inventorySlot, target);
                slot.setByPlayer(source);
                slot.onTake(player, target);
            }
        }
    }

    /**
     * A drag: {@code button} holds the stage in its low two bits (0 start, 1 a slot, 2 end) and, at the start,
     * the kind above them (0 spread evenly, 1 one each, 2 a full stack each in creative).
     */
    private void quickCraft(int slotIndex, int button, Player player) {
        int previous = quickcraftStatus;
        quickcraftStatus = button & 3;
        if (previous != quickcraftStatus && !(previous == 1 && quickcraftStatus == 2) || carried.isEmpty()) {
            resetQuickCraft();
            return;
        }
        if (quickcraftStatus == 0) {
            quickcraftType = button >> 2 & 3;
            boolean valid = quickcraftType == 0 || quickcraftType == 1
                    || quickcraftType == 2 && player.hasInfiniteMaterials();
            if (valid) {
                quickcraftStatus = 1;
                quickcraftSlots.clear();
            } else {
                resetQuickCraft();
            }
        } else if (quickcraftStatus == 1) {
            if (slotIndex < 0 || slotIndex >= slots.size()) return;
            Slot slot = slots.get(slotIndex);
            // There is no canDragTo hook here, so a drag may cover any slot that takes the stack;
            // the host lets a menu refuse slots such as a crafting result.
            if (canItemQuickReplace(slot, carried, true) && slot.mayPlace(carried)
                    && (quickcraftType == 2 || carried.getCount() > quickcraftSlots.size())) {
                quickcraftSlots.add(slot);
            }
        } else if (quickcraftStatus == 2) {
            if (quickcraftSlots.size() == 1) {
                int single = quickcraftSlots.iterator().next().index;
                int type = quickcraftType;
                resetQuickCraft();
                clicked(single, type, ContainerInput.PICKUP, player);
                return;
            }
            if (!quickcraftSlots.isEmpty()) {
                ItemStack source = carried.copy();
                int remaining = carried.getCount();
                for (Slot slot : quickcraftSlots) {
                    if (!canItemQuickReplace(slot, carried, true) || !slot.mayPlace(carried)
                            || quickcraftType != 2 && carried.getCount() < quickcraftSlots.size()) continue;
                    int already = slot.hasItem() ? slot.getItem().getCount() : 0;
                    int max = Math.min(source.getMaxStackSize(), slot.getMaxStackSize(source));
                    int each = switch (quickcraftType) {
                        case 0 -> source.getCount() / quickcraftSlots.size();
                        case 1 -> 1;
                        default -> source.getMaxStackSize();
                    };
                    int count = Math.min(already + each, max);
                    if (quickcraftType != 2) remaining -= count - already;
                    slot.setByPlayer(source.copyWithCount(count));
                }
                setCarried(remaining > 0 ? source.copyWithCount(remaining) : ItemStack.EMPTY);
            }
            resetQuickCraft();
        } else {
            resetQuickCraft();
        }
    }

    /** Ends a drag in progress. */
    protected void resetQuickCraft() {
        quickcraftStatus = 0;
        quickcraftSlots.clear();
    }

    /** Whether the stack may go onto the slot: the slot is empty, or holds the same kind with room. */
    private static boolean canItemQuickReplace(Slot slot, ItemStack stack, boolean allowOverflow) {
        if (!slot.hasItem()) return true;
        return ItemStack.isSameItemSameComponents(stack, slot.getItem())
                && slot.getItem().getCount() + (allowOverflow ? 0 : stack.getCount()) <= stack.getMaxStackSize();
    }

    /**
     * Moves the stack into the slots from {@code start} up to {@code end} (exclusive), backwards when
     * {@code reverse}: first onto stacks of the same kind, then into the first empty slot that takes it. The stack
     * shrinks by what was moved; true when anything was.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.getMaxStackSize() > 1) {
            for (int index = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? index >= start : index < end);
                    index += reverse ? -1 : 1) {
                Slot slot = slots.get(index);
                ItemStack present = slot.getItem();
                if (present.isEmpty() || !ItemStack.isSameItemSameComponents(stack, present)) continue;
                int room = slot.getMaxStackSize(present) - present.getCount();
                if (room <= 0) continue;
                int count = Math.min(room, stack.getCount());
                present.grow(count);
                stack.shrink(count);
                slot.setChanged();
                moved = true;
            }
        }
        if (!stack.isEmpty()) {
            for (int index = reverse ? end - 1 : start; reverse ? index >= start : index < end;
                    index += reverse ? -1 : 1) {
                Slot slot = slots.get(index);
                if (slot.hasItem() || !slot.mayPlace(stack)) continue;
                int count = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
                slot.setByPlayer(stack.copyWithCount(count));
                stack.shrink(count);
                slot.setChanged();
                moved = true;
                break;
            }
        }
        return moved;
    }

    /** Thrown out of the menu: the server drops it at the player; the client leaves that to the server. */
    private static void drop(Player player, ItemStack stack) {
        // Spawns the stack at the player here; the host throws it with player.drop, scattered.
        if (!stack.isEmpty() && player.level() instanceof ServerLevel level) player.spawnAtLocation(level, stack);
    }

    /**
     * Called when the player closes the menu. On the server the cursor's stack goes back into the inventory (what
     * does not fit is dropped), and the client is told to close its copy.
     */
    public void removed(Player player) {
        // The cursor's stack always goes back into the inventory here; the host drops it instead
        // when the player is dead or has left.
        if (!carried.isEmpty() && !player.level().isClientSide()) {
            player.getInventory().placeItemBackInInventory(carried, Prediction.SERVER_ONLY);
            setCarried(ItemStack.EMPTY);
        }
        if (synchronizer != null) {
            ContainerSynchronizer closing = synchronizer;
            synchronizer = null;
            closing.sendClose(this);
        }
    }
}
