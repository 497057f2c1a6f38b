/*
 * Registers, with an optional loot-action geometry API found by class name at run time, one
 * function per screen class that returns rectangles for that screen as {left, top, width, height}
 * arrays. Both furniture screens report no rectangles. The screen named by FREEZER_SCREEN reports
 * its recipe book's area while the book is visible. install tries the lookup at most once, and
 * connect adapts the API's static register method to the BiConsumer that registerProviders feeds.
 */
package com.ixnovik.immersiveloot.client;

import com.ixnovik.immersiveloot.adapter.refurbished.client.NativeFurnitureScreen;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;

import org.slf4j.Logger;

final class SurvivalLootGeometryBridge {
    /**
     * Matched by name only, so this code never loads or references that class.
     */
    static final String FREEZER_SCREEN = "com.mrcrayfish.furniture.refurbished.client.gui.screen.FreezerScreen";
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String API = "com.ixnovik.survival.api.LootActionGeometryApi";
    /**
     * Guarded by the class lock and set before the attempt, so a failed connection is never
     * retried.
     */
    private static boolean attempted;

    private SurvivalLootGeometryBridge() {
    }

    static synchronized void install() {
        if (attempted) return;
        attempted = true;
        try {
            connect(Class.forName(API, true, SurvivalLootGeometryBridge.class.getClassLoader()));
            LOGGER.info("Connected loot-screen geometry to optional Survival action controls");
        } catch (ClassNotFoundException absent) {
            LOGGER.debug("Optional Survival loot-action geometry API is absent");
        } catch (RuntimeException | LinkageError | ReflectiveOperationException failed) {
            LOGGER.error("Cannot connect optional Survival loot geometry; affected action panels stay hidden", failed);
        }
    }

    static void connect(Class<?> api) throws ReflectiveOperationException {
        // Looks up a public static register(String, Function); a signature mismatch throws
        // NoSuchMethodException, which install catches.
        Method register = api.getMethod("register", String.class, Function.class);
        registerProviders((screen, provider) -> {
            try {
                register.invoke(null, screen, provider);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot register loot geometry for " + screen, failure);
            }
        });
    }

    static void registerProviders(BiConsumer<String, Function<Object, int[][]>> consumer) {
        consumer.accept(FurnitureScreen.class.getName(),
                object -> emptyFor(object, FurnitureScreen.class));
        consumer.accept(NativeFurnitureScreen.class.getName(),
                object -> emptyFor(object, NativeFurnitureScreen.class));
        consumer.accept(FREEZER_SCREEN, SurvivalLootGeometryBridge::freezerGeometry);
    }

    /**
     * Requires the exact class, not a subclass, and then returns an empty array, meaning no
     * rectangles; anything else throws.
     */
    private static int[][] emptyFor(Object object, Class<?> exactType) {
        if (object == null || object.getClass() != exactType) {
            throw new IllegalArgumentException("Unexpected exact loot-screen class");
        }
        return new int[0][];
    }

    private static int[][] freezerGeometry(Object object) {
        if (!(object instanceof Screen screen) || !object.getClass().getName().equals(
                "com.mrcrayfish.furniture.refurbished.client.gui.screen.FreezerScreen")) {
            throw new IllegalArgumentException("Unexpected Refurbished freezer screen");
        }
        RecipeBookComponent recipeBook = null;
        // Exactly one recipe-book child is accepted; none, or more than one, throws instead of
        // picking a book.
        for (GuiEventListener listener : screen.children()) {
            if (listener instanceof RecipeBookComponent current) {
                if (recipeBook != null) throw new IllegalStateException("Ambiguous freezer recipe-book geometry");
                recipeBook = current;
            }
        }
        if (recipeBook == null) throw new IllegalStateException("Refurbished freezer recipe book is unavailable");
        return recipeBookBounds(screen.width, screen.height, recipeBook.isVisible());
    }

    /**
     * Returns no rectangles when the book is hidden. Otherwise it returns one rectangle of width
     * 147 and height 166, centred on the screen and shifted left by 86 once the screen is at least
     * 379 wide. For a 400 by 300 screen that gives {40, 67, 147, 166}; for 320 by 240 the shift is
     * 0 and it gives {86, 37, 147, 166}.
     */
    static int[][] recipeBookBounds(int screenWidth, int screenHeight, boolean visible) {
        if (!visible) return new int[0][];
        int width = 147;
        int height = 166;
        int x = screenWidth < 379 ? 0 : 86;
        return new int[][]{{(screenWidth - width) / 2 - x, (screenHeight - height) / 2, width, height}};
    }
}
