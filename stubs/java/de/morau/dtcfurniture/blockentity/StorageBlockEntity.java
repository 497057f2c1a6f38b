// Stand-in for the b7_furniture mod's StorageBlockEntity, written from the project's calls.
package de.morau.dtcfurniture.blockentity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

/**
 * The nine slots of a storage block, and its moving parts: each part has an openness from 0 (shut) to 255
 * (fully open).
 */
public class StorageBlockEntity extends RandomizableContainerBlockEntity {
    private static final int SLOTS = 9;
    /** What this storage is: a drawer with nine slots. */
    private static final Spec SPEC = new Spec("drawer", SLOTS);
    /** The boxes of the parts in model pixels (facing north): the kitchen drawer is one part, the whole block. */
    private static final List<AABB> PARTS = List.of(new AABB(0, 0, 0, 16, 16, 16));
    private NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
    private final int[] openness = new int[PARTS.size()];
    /** The parts held open for an open menu; they shut when the menu closes. */
    private final boolean[] menuOpened = new boolean[PARTS.size()];
    /** How many menus over this storage are open. */
    private int openers;

    public StorageBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /** Whether the menu is this storage's own menu: a chest menu over these slots. */
    public boolean isMatchingContainerMenu(AbstractContainerMenu menu) {
        return menu instanceof ChestMenu chest && chest.getContainer() == this;
    }

    public Spec spec() {
        return SPEC;
    }

    public List<AABB> partSpecs() {
        return PARTS;
    }

    public int openness(int part) {
        return part >= 0 && part < openness.length ? openness[part] : 0;
    }

    /**
     * Moves a part to the target openness (0..255). The stand-in draws no motion, so the part is there at once
     * whatever the speed; the sound flag plays nothing.
     */
    public void applyMotion(ServerPlayer player, int part, int target, float speed, boolean sound) {
        if (part < 0 || part >= openness.length) return;
        openness[part] = Math.clamp(target, 0, 255);
        setChanged();
    }

    /** The first menu opened over this storage opens it ({@link #onOpen}). */
    @Override
    public void startOpen(ContainerUser user) {
        if (openers++ == 0 && level != null) {
            onOpen(level, getBlockPos(), level.getBlockState(getBlockPos()));
        }
    }

    /**
     * A closing menu shuts the parts that were held open for it; the last one closes the storage
     * ({@link #onClose}).
     */
    @Override
    public void stopOpen(ContainerUser user) {
        for (int part = 0; part < menuOpened.length; part++) {
            if (menuOpened[part]) {
                menuOpened[part] = false;
                openness[part] = 0;
            }
        }
        if (openers > 0 && --openers == 0 && level != null) {
            onClose(level, getBlockPos(), level.getBlockState(getBlockPos()));
        }
    }

    /** What the storage does when its first menu opens; a plain storage does nothing. */
    public void onOpen(Level level, BlockPos pos, BlockState state) {
    }

    /** What the storage does when its last menu closes; a plain storage does nothing. */
    public void onClose(Level level, BlockPos pos, BlockState state) {
    }

    public int getContainerSize() {
        return SLOTS;
    }

    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    protected Component getDefaultName() {
        return Component.translatable("container.b7_furniture.storage");
    }

    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        return new ChestMenu(MenuType.GENERIC_9x1, containerId, inventory, this, 1);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input, items);
    }

    protected void saveAdditional(ValueOutput output) {
        ContainerHelper.saveAllItems(output, items);
    }

    /** What a storage is and how many slots it has. */
    public static final class Spec {
        public final String kind;
        public final int slots;

        Spec(String kind, int slots) {
            this.kind = kind;
            this.slots = slots;
        }
    }
}
