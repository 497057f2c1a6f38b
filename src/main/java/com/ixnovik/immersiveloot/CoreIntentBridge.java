/*
 * Gives optional access to interaction-intent and area-protection services from the mod loaded as
 * b7_core. On the first query, init checks that the mod is present, probes two API classes, and
 * then loads CoreIntentLinked; linked is set only if all three steps succeed. Each query returns
 * false while unlinked. If a query throws, linking is turned off for the rest of the run, so
 * looting falls back to mouse-only use with no area protection check.
 */
package com.ixnovik.immersiveloot;

import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.slf4j.Logger;

/**
 * Optional link to Block 7 Core intent services. Completely inactive without
 * b7_core: mouse only, no area protection.
 */
final class CoreIntentBridge {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static boolean initialized;
    private static boolean linked;

    private CoreIntentBridge() {
    }

    private static synchronized void init() {
        // Set before any check, so a missing mod or failed probe is tried and logged once, not on
        // every interaction.
        if (initialized) {
            return;
        }
        initialized = true;
        if (!ModList.get().isLoaded("b7_core")) {
            return;
        }
        final ClassLoader loader = CoreIntentBridge.class.getClassLoader();
        try {
            // Passing false only confirms the class can be found, without running its static
            // initializer.
            Class.forName("de.morau.dtccore.api.InteractionIntentContext", false, loader);
            Class.forName("de.morau.dtccore.api.AreaProtectionApi", false, loader);
            // Only this class refers to the API types directly, so initializing it here, after the
            // probes succeed, keeps those references from being resolved when the mod is absent.
            Class.forName("com.ixnovik.immersiveloot.CoreIntentLinked", true, loader);
            linked = true;
        } catch (LinkageError | ReflectiveOperationException ex) {
            LOGGER.warn("Block 7 Core interaction services are not usable; direct looting works with the mouse only and without area protection", ex);
        }
    }

    /** True only when Core reports a keyboard-only block interaction. */
    static boolean keyboard(PlayerInteractEvent.RightClickBlock event) {
        init();
        if (!linked) {
            return false;
        }
        try {
            return CoreIntentLinked.keyboard(event);
        } catch (RuntimeException | LinkageError ex) {
            linked = false; // fails once: not retried after every click
            LOGGER.warn("Block 7 Core interaction intent failed; treating every use as a mouse use", ex);
            return false;
        }
    }

    /** True when Core area protection denies breaking at the position. */
    static boolean breakDenied(ServerLevel level, BlockPos pos, Player player) {
        init();
        if (!linked) {
            return false;
        }
        try {
            return CoreIntentLinked.breakDenied(level, pos, player);
        } catch (RuntimeException | LinkageError ex) {
            linked = false;
            LOGGER.warn("Block 7 Core area protection query failed; skipped from now on", ex);
            return false;
        }
    }
}
