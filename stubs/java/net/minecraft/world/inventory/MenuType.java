// Stand-in for the host's MenuType, written from the project's calls.
package net.minecraft.world.inventory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.IContainerFactory;

/**
 * A kind of menu, with the factory that makes the client's copy of a menu the server opened: the generic chest
 * menus by row count (their client copy holds an empty container the server then fills), and the mods' menus.
 */
public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x1 = new MenuType<>(
            (id, inventory, data) -> new ChestMenu(MenuType.GENERIC_9x1, id, inventory, new SimpleContainer(9), 1));
    public static final MenuType<ChestMenu> GENERIC_9x2 = new MenuType<>(
            (id, inventory, data) -> new ChestMenu(MenuType.GENERIC_9x2, id, inventory, new SimpleContainer(18), 2));
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>(
            (id, inventory, data) -> new ChestMenu(MenuType.GENERIC_9x3, id, inventory, new SimpleContainer(27), 3));
    public static final MenuType<ChestMenu> GENERIC_9x4 = new MenuType<>(
            (id, inventory, data) -> new ChestMenu(MenuType.GENERIC_9x4, id, inventory, new SimpleContainer(36), 4));
    public static final MenuType<ChestMenu> GENERIC_9x5 = new MenuType<>(
            (id, inventory, data) -> new ChestMenu(MenuType.GENERIC_9x5, id, inventory, new SimpleContainer(45), 5));
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>(
            (id, inventory, data) -> new ChestMenu(MenuType.GENERIC_9x6, id, inventory, new SimpleContainer(54), 6));

    private final IContainerFactory<T> factory;

    /**
     * The game's MenuType also takes feature flags, and each of its constants is registered by
     * name, while these are registered nowhere.
     */
    public MenuType(IContainerFactory<T> factory) {
        this.factory = factory;
    }

    /** The client's copy of a menu the server opened, from the extra data the server wrote. */
    public T create(int containerId, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        return factory.create(containerId, inventory, extraData);
    }
}
