/*
 * Container menu showing one furniture compartment beside the player inventory. It reserves a
 * fixed number of compartment slots: the profile's largest compartment on the server, or the
 * capacity sent in the buffer on the client. Switching compartments therefore swaps slot objects
 * without changing the slot count. The server side wraps the loaded compartment container, and
 * stillValid requires the saved entry to still hold that same container object. The client side
 * uses its local profile only when shape and digest match the server's, and otherwise builds a
 * placeholder. Menu buttons switch compartments through FurnitureService, and removal runs
 * notices, observation and close handling once.
 */
package com.ixnovik.immersiveloot;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** One menu type showing a single furniture compartment next to the player inventory. */
public final class FurnitureMenu extends AbstractContainerMenu {
    private final BlockPos pos;
    private final FurnitureProfile profile;
    /**
     * Compartment index passed through profile.presentationCompartment, refreshed on every switch.
     */
    private int presentationCompartment;
    private int compartment;
    private Container inventory;
    /**
     * Active slot count for the current compartment; slots from count up to capacity are inactive
     * placeholders.
     */
    private int count;
    /**
     * Fixed number of compartment slots; the player inventory slots start at this index.
     */
    private final int capacity;
    private final SimpleContainer inactive;
    /**
     * Level and player captured at construction; stillValid rejects any other player or level.
     */
    private final Level ownerLevel;
    private final UUID owner;
    /**
     * Taken after the slots are added and handed to LootNotices.finish when the menu is removed.
     */
    private Object dtc$notice;
    /**
     * Ensures removed runs its side effects only once.
     */
    private boolean removed;
    /**
     * Stays true on the server, where no buffer comparison happens.
     */
    private boolean clientCompatible = true;

    public FurnitureMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        this(containerId, inventory, readOpen(buffer));
    }

    /**
     * A null container gives a fresh SimpleContainer of the compartment's size, and compatibility
     * repeats the test used by clientProfile.
     */
    private FurnitureMenu(int containerId, Inventory inventory, OpenSpec spec) {
        this(containerId, inventory, spec.pos, clientProfile(spec), spec.compartment, null,
                spec.capacity);
        FurnitureProfile canonical = ProfileRegistry.clientGet(spec.id);
        clientCompatible = canonical != null && spec.compartment < canonical.compartments().size()
                && canonical.compartments().get(spec.compartment).slots() == spec.slots
                && ClientCompatibility.fingerprint(canonical).equals(spec.digest);
    }

    /**
     * Fields are read in a fixed order: position, id up to 128 chars, compartment, slots,
     * capacity, digest up to 64 chars. Bounds are checked before any value is used.
     */
    private static OpenSpec readOpen(RegistryFriendlyByteBuf buffer) {
        OpenSpec spec = new OpenSpec(buffer.readBlockPos(), buffer.readUtf(128),
                buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
                buffer.readUtf(64));
        validateOpenBounds(spec.compartment, spec.slots, spec.capacity);
        return spec;
    }

    static void validateOpenBounds(int compartment, int slots) {
        // Uses slots as the capacity, so only an exact-size menu passes.
        validateOpenBounds(compartment, slots, slots);
    }

    static void validateOpenBounds(int compartment, int slots, int capacity) {
        // Valid ranges: compartment 0 to 255, slots 1 to 54, capacity from slots up to 54.
        if (compartment < 0 || compartment >= 256
                || slots < 1 || slots > 54 || capacity < slots || capacity > 54) {
            throw new IllegalArgumentException("Invalid furniture menu bounds");
        }
    }

    static void validateSwitchBounds(int containerId, int compartment, int slots) {
        // containerId must also lie in 1 to 100.
        if (containerId < 1 || containerId > 100 || compartment < 0 || compartment >= 256
                || slots < 1 || slots > 54) {
            throw new IllegalArgumentException("Invalid furniture switch bounds");
        }
    }

    /** Uses the client's profile when it matches the server's shape and digest, otherwise a placeholder. */
    private static FurnitureProfile clientProfile(OpenSpec spec) {
        FurnitureProfile canonical = ProfileRegistry.clientGet(spec.id);
        if (canonical != null && spec.compartment < canonical.compartments().size()
                && canonical.compartments().get(spec.compartment).slots() == spec.slots
                && ClientCompatibility.fingerprint(canonical).equals(spec.digest)) {
            return canonical;
        }
        // The placeholder compartment has the sent slot count and 9 columns. Copying it
        // compartment + 1 times makes the requested index exist. Example: compartment 2 with 12
        // slots gives three 12-slot compartments.
        FurnitureProfile.Compartment compartment = new FurnitureProfile.Compartment(
                "unavailable", "", new double[3], new double[3], "y", 0.0,
                spec.slots, 9, "", "", new double[6], "open", "residential", "rummage",
                List.of(), List.of(), "", new double[]{0, 1, 0}, new int[]{18, 42, 180, 90},
                new double[0], new double[0]);
        return new FurnitureProfile(spec.id, "minecraft:air", "", Map.of(),
                List.of(new FurnitureProfile.Variant(Map.of(), 0)),
                Collections.nCopies(spec.compartment + 1, compartment), Map.of());
    }

    public boolean clientCompatible() {
        return clientCompatible;
    }

    /** Server-side constructor for an already loaded compartment. */
    public FurnitureMenu(int containerId, Inventory inventory, BlockPos pos,
            FurnitureProfile profile, int compartment, Container container) {
        // Capacity is the largest compartment's slot count, so every later switch target fits.
        this(containerId, inventory, pos, profile, compartment, container, slotCapacity(profile));
    }

    private FurnitureMenu(int containerId, Inventory inventory, BlockPos pos,
            FurnitureProfile profile, int compartment, Container container, int slotCapacity) {
        super(ImmersiveLootMod.MENU.get(), containerId);
        if (compartment < 0 || compartment >= profile.compartments().size()) {
            throw new IllegalArgumentException("Invalid compartment");
        }
        int compartmentSlots = profile.compartments().get(compartment).slots();
        // The constructor rejects a capacity smaller than the compartment or larger than 54.
        if (slotCapacity < compartmentSlots || slotCapacity > 54) {
            throw new IllegalArgumentException("Invalid furniture slot capacity");
        }
        this.pos = pos.immutable();
        this.profile = profile;
        this.presentationCompartment = profile.presentationCompartment(compartment);
        this.compartment = compartment;
        this.capacity = slotCapacity;
        this.ownerLevel = inventory.player.level();
        this.owner = inventory.player.getUUID();
        this.count = compartmentSlots;
        this.inventory = container != null ? container : new SimpleContainer(count);
        this.inactive = new SimpleContainer(slotCapacity);
        // checkContainerSize rejects a container that is too small, and the equality check below
        // also rejects one that is too large.
        checkContainerSize(this.inventory, count);
        if (this.inventory.getContainerSize() != count) {
            throw new IllegalArgumentException("Furniture compartment size mismatch");
        }

        // Compartment slots get indices 0 to capacity - 1, then the player inventory is added at x
        // 27, y 146.
        for (int index = 0; index < slotCapacity; index++) {
            addSlot(compartmentSlot(index));
        }
        addStandardInventorySlots(inventory, 27, 146);
        this.dtc$notice = LootNotices.snapshot(inventory);
    }

    /**
     * Throws NoSuchElementException for a profile with no compartments.
     */
    static int slotCapacity(FurnitureProfile profile) {
        return profile.compartments().stream()
                .mapToInt(FurnitureProfile.Compartment::slots)
                .max().orElseThrow();
    }

    private Slot compartmentSlot(int index) {
        // Slots beyond the compartment's size go to the shared inactive container.
        if (index >= count) {
            return new InactiveSlot(inactive, index);
        }
        FurnitureProfile.Compartment compartment = profile.compartments().get(this.compartment);
        int columns = compartment.slotColumns();
        List<FurnitureProfile.SlotPosition> positions = compartment.slotPositions();
        // Explicit slot positions win; otherwise a grid is used. Example: 9 columns, index 10
        // gives x 46, y 76.
        return new Slot(inventory, index,
                positions.isEmpty() ? slotXForColumns(index, columns) : positions.get(index).x(),
                positions.isEmpty() ? 58 + index / columns * 18 : positions.get(index).y());
    }

    /** Swap the already loaded server container; only valid for another compartment of this profile. */
    void switchCompartment(int targetCompartment, Container targetInventory) {
        if (targetCompartment < 0 || targetCompartment >= profile.compartments().size()) {
            throw new IllegalArgumentException("Invalid compartment");
        }
        int targetCount = profile.compartments().get(targetCompartment).slots();
        checkContainerSize(targetInventory, targetCount);
        if (targetInventory.getContainerSize() != targetCount || targetCount > capacity) {
            throw new IllegalArgumentException("Furniture compartment size mismatch");
        }
        // Clears any drag split that referred to the old slots.
        resetQuickCraft();
        this.compartment = targetCompartment;
        this.presentationCompartment = profile.presentationCompartment(targetCompartment);
        this.count = targetCount;
        this.inventory = targetInventory;
        for (int index = 0; index < capacity; index++) {
            Slot slot = compartmentSlot(index);
            // A new Slot does not get its list index from addSlot, so it is set by hand. The
            // player inventory slots after capacity are left untouched.
            slot.index = index;
            this.slots.set(index, slot);
        }
    }

    /** Validates a menu-button target without borrowing the server-sized container. */
    public boolean validSwitchSpec(int targetCompartment, int targetCount, String digest) {
        // Checks the target against this menu's profile and capacity and requires the digest to
        // match its fingerprint; an incompatible client always fails.
        return clientCompatible
                && targetCompartment >= 0 && targetCompartment < profile.compartments().size()
                && targetCount >= 1 && targetCount <= capacity
                && profile.compartments().get(targetCompartment).slots() == targetCount
                && ClientCompatibility.fingerprint(profile).equals(digest);
    }

    /** Replaces only local slot placeholders; the authoritative server menu is unchanged. */
    public boolean switchClient(int targetCompartment, int targetCount, String digest) {
        if (!validSwitchSpec(targetCompartment, targetCount, digest)) {
            return false;
        }
        // A fresh container of the target size stands in locally, and the real contents arrive
        // from the server.
        switchCompartment(targetCompartment, new SimpleContainer(targetCount));
        return true;
    }

    /** X position of a slot in a centered grid with the given number of columns. */
    public static int slotXForColumns(int slot, int columns) {
        // Example: 3 columns, slot 4 gives (216 - 54) / 2 + 1 + 18 = 100.
        return (216 - columns * 18) / 2 + 1 + slot % columns * 18;
    }

    public static int slotX(int slot, int slots) {
        // Up to 9 slots use 3 columns; more use 9.
        return slotXForColumns(slot, slots <= 9 ? 3 : 9);
    }

    public static int slotY(int slot, int slots) {
        return 58 + slot / (slots <= 9 ? 3 : 9) * 18;
    }

    public BlockPos position() { return pos; }
    public String profileId() { return profile.id(); }
    public FurnitureProfile profile() { return profile; }
    public int compartment() { return compartment; }
    public int presentationCompartment() { return presentationCompartment; }
    public int slotCount() { return count; }
    public int slotCapacity() { return capacity; }
    public Container inventory() { return inventory; }

    Level ownerLevel() { return ownerLevel; }

    @Override
    public boolean stillValid(Player player) {
        // Common checks on both sides: not removed, same player and level, and the furniture still
        // valid at pos.
        if (removed || !owner.equals(player.getUUID()) || player.level() != ownerLevel
                || !FurnitureService.valid(player, pos, profile)) return false;
        if (ownerLevel instanceof ServerLevel level) {
            FurnitureSavedData.Entry entry = FurnitureSavedData.get(level).find(pos);
            FurnitureProfile state = ProfileRegistry.forState(level.getBlockState(pos));
            // The saved entry must still match both the block's profile and this menu's profile.
            // Its compartment must also be this exact container object, so a replaced compartment
            // closes the menu.
            return state != null && entry != null && entry.matches(state) && entry.matches(profile)
                    && compartment < entry.compartments.size()
                    && entry.compartments.get(compartment) == inventory;
        }
        // The client accepts here; the server decides.
        return true;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // The button id is the target compartment index; the current compartment, a client player
        // or an invalid menu is rejected.
        return player instanceof ServerPlayer serverPlayer && stillValid(player)
                && id >= 0 && id < profile.compartments().size() && id != compartment
                && FurnitureService.switchCompartment(serverPlayer, this, id);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (!stillValid(player) || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack item = slot.getItem();
        ItemStack before = item.copy();
        // A compartment slot moves into the player range, from capacity onward, filling from the
        // end. A player slot moves only into the active compartment slots, 0 to count - 1, never
        // into placeholders.
        int start = index >= count ? 0 : capacity;
        int end = index >= count ? count : slots.size();
        if (!moveItemStackTo(item, start, end, index < count)) {
            // Returning EMPTY here also stops the repeated shift-click loop.
            LootNotices.noRoom(this, player, index);
            return ItemStack.EMPTY;
        }
        if (item.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(player, item);
        // Returns a copy of the stack as it was before the move.
        return before;
    }

    @Override
    public void removed(Player player) {
        // A second call returns early, so notices and close handling are not repeated.
        if (removed) return;
        removed = true;
        super.removed(player);
        LootNotices.finish(dtc$notice, player);
        // Contents are observed before FurnitureService.close runs.
        if (player instanceof ServerPlayer) FurnitureService.observeAfterClose(this);
        if (player instanceof ServerPlayer serverPlayer) FurnitureService.close(serverPlayer, this);
    }

    /**
     * Placed far off screen and refusing placement and pickup, so its empty container stays empty.
     */
    private static final class InactiveSlot extends Slot {
        InactiveSlot(Container inventory, int index) {
            super(inventory, index, -10_000, -10_000);
        }

        @Override public boolean isActive() { return false; }
        @Override public boolean isHighlightable() { return false; }
        @Override public boolean mayPlace(ItemStack stack) { return false; }
        @Override public boolean mayPickup(Player player) { return false; }
    }

    /**
     * Open data decoded from the buffer; capacity may exceed slots.
     */
    private record OpenSpec(BlockPos pos, String id, int compartment, int slots, int capacity,
            String digest) {
    }
}
