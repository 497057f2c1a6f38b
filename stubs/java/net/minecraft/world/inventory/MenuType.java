// Stand-in for the host's MenuType, written from the project's calls.
package net.minecraft.world.inventory;

/** A kind of menu: the generic chest menus by row count. */
public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x1 = new MenuType<>(1);
    public static final MenuType<ChestMenu> GENERIC_9x2 = new MenuType<>(2);
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>(3);
    public static final MenuType<ChestMenu> GENERIC_9x4 = new MenuType<>(4);
    public static final MenuType<ChestMenu> GENERIC_9x5 = new MenuType<>(5);
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>(6);

    private final int rows;

    private MenuType(int rows) {
        this.rows = rows;
    }

    public int rows() {
        return rows;
    }
}
