// Stand-in for the host's MenuScreens, written from the project's calls.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/**
 * The screen of each menu type: the game's own (the generic chest menus) and those the mods register. When the
 * server opens a menu, the screen registered for its type is made over the player's open menu and shown.
 */
public final class MenuScreens {
    private static final Logger LOGGER = LoggerFactory.getLogger("Client");
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    static {
        // Only the chest menus get screens here; the game registers a screen for every one of its
        // menu types.
        register(MenuType.GENERIC_9x1, ContainerScreen::new);
        register(MenuType.GENERIC_9x2, ContainerScreen::new);
        register(MenuType.GENERIC_9x3, ContainerScreen::new);
        register(MenuType.GENERIC_9x4, ContainerScreen::new);
        register(MenuType.GENERIC_9x5, ContainerScreen::new);
        register(MenuType.GENERIC_9x6, ContainerScreen::new);
    }

    private MenuScreens() {
    }

    /** Makes the screens of a menu type with the constructor; a type has one screen. */
    public static <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> type,
            ScreenConstructor<M, U> constructor) {
        if (SCREENS.putIfAbsent(type, constructor) != null) {
            throw new IllegalStateException("Duplicate screen registration for the menu type " + type);
        }
    }

    /**
     * Shows the screen of a menu the server opened: it is made over the player's open menu, which the client made
     * for the same container id and type. Without a screen for the type, or without that menu, nothing is shown.
     */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft minecraft, int containerId,
            Component title) {
        ScreenConstructor<T, ?> constructor = (ScreenConstructor<T, ?>) SCREENS.get(type);
        if (constructor == null) {
            LOGGER.warn("No screen is registered for the menu type {}", type);
            return;
        }
        LocalPlayer player = minecraft.player;
        if (player == null) return;
        AbstractContainerMenu open = player.containerMenu;
        if (open == null || open == player.inventoryMenu || open.containerId != containerId || open.getType() != type) {
            LOGGER.warn("No open menu {} of type {} to show", containerId, type);
            return;
        }
        // The menu must already be open here; the game builds it from the type and id, sets it as
        // the player's open menu, then shows the screen.
        minecraft.setScreen(constructor.create((T) open, player.getInventory(), title));
    }

    /** Makes the screen of a menu. */
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
