/*
 * Finds an optional loot-progression class by reflection and forwards furniture loot requests to
 * it. Both entry points call resolve first, which looks the class up once per run and caches its
 * two methods. apply hands the container's non-empty stacks, a capped tier maximum and a salt
 * string to the API and returns its integer result, or 0 when the API is missing or fails. roll
 * asks the API for a tier and passes it to B7Beute.stufe, passing 0 instead on any failure. The
 * salt joins profile id, compartment index, loot profile, generation and attempt.
 */
package com.ixnovik.immersiveloot;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/**
 * Reflective bridge to the optional DTC Settlements loot progression API.
 * Without it, no tiers are applied and B7Beute decides the stage alone.
 */
final class LootProgressionBridge {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String API =
            "de.sevendaystocraft.settlements.runtime.api.LootProgressionApi";
    /**
     * Set in the finally block of resolve, so the lookup runs at most once even when it fails;
     * volatile so the unsynchronized first check in resolve sees the writes made under the lock.
     */
    private static volatile boolean resolved;
    private static volatile Method applyFurnitureTiers;
    private static volatile Method rollFurnitureTier;

    private LootProgressionBridge() {
    }

    /** Applies tiers for generation 1 and attempt 0. */
    static int apply(
            ServerPlayer player,
            BlockPos pos,
            FurnitureProfile profile,
            int index,
            int qualityRank,
            int qualityStages,
            Container dtcContainer) {
        return apply(player, pos, profile, index, qualityRank, qualityStages,
                dtcContainer, 1L, 0);
    }

    /** Generation and attempt join the loot salt. */
    static int apply(
            ServerPlayer player,
            BlockPos pos,
            FurnitureProfile profile,
            int index,
            int qualityRank,
            int qualityStages,
            Container dtcContainer,
            long generation,
            int operation) {
        resolve();
        // Read once into a local so the null check and the invoke use the same value.
        Method method = applyFurnitureTiers;
        // qualityRank also indexes the compartment list, so it must lie in the same range as
        // index; with 3 compartments, a qualityRank of 3 returns 0 before anything is invoked.
        if (method == null || qualityStages < 1
                || index < 0 || index >= profile.compartments().size()
                || qualityRank < 0
                || qualityRank >= profile.compartments().size()) {
            return 0;
        }

        List<ItemStack> dropped = new ArrayList<>(dtcContainer.getContainerSize());
        for (int slot = 0; slot < dtcContainer.getContainerSize(); slot++) {
            ItemStack stack = dtcContainer.getItem(slot);
            if (!stack.isEmpty()) {
                dropped.add(stack);
            }
        }
        // An empty container returns 0 without calling the API.
        if (dropped.isEmpty()) {
            return 0;
        }
        // The tier cap comes from the loot profile of the qualityRank compartment, while the salt
        // prefix uses the compartment at index.
        String document = profile.compartments().get(qualityRank)
                .lootProfile();
        String salt = qualitySalt(profile, index, qualityRank)
                + "/generation/" + generation
                + "/attempt/" + operation;
        try {
            // A null or non-Integer return throws a RuntimeException on the cast, which the catch
            // below turns into 0; exceptions thrown inside the API arrive as
            // InvocationTargetException, a ReflectiveOperationException.
            return (Integer) method.invoke(null, player, pos,
                    qualityMaximum(document, qualityStages), salt, dropped);
        } catch (RuntimeException | ReflectiveOperationException failure) {
            LOGGER.error(
                    "DTC Settlements loot progression bridge failed for {} "
                            + "at {}", profile.id(), pos, failure);
            return 0;
        }
    }

    /** Rolls a stage for generation 1 and attempt 0. */
    static int roll(
            ServerPlayer player,
            BlockPos pos,
            FurnitureProfile profile,
            int index) {
        return roll(player, pos, profile, index, 1L, 0);
    }

    /** Rolls a stage with generation and attempt in the salt. */
    static int roll(
            ServerPlayer player,
            BlockPos pos,
            FurnitureProfile profile,
            int index,
            long generation,
            int operation) {
        resolve();
        Method method = rollFurnitureTier;
        // Missing API or out-of-range index gives tier 0 to B7Beute.stufe.
        if (method == null || index < 0 || index >= profile.compartments().size()) {
            return B7Beute.stufe(0, player, pos, profile);
        }

        String profileId = profile.compartments().get(index).lootProfile();
        int tier;
        try {
            // For profile id "cabinet", index 2, loot profile "kitchen", generation 1 and attempt
            // 0, the salt is "cabinet/furniture/2/kitchen/generation/1/attempt/0" and the maximum
            // tier is 4.
            tier = (Integer) method.invoke(null, player, pos,
                    maximumTier(profileId),
                    stageSalt(profile, index)
                            + "/generation/" + generation
                            + "/attempt/" + operation);
        } catch (RuntimeException | ReflectiveOperationException failure) {
            LOGGER.error(
                    "DTC Settlements loot-stage bridge failed for {} at {}",
                    profile.id(), pos, failure);
            return B7Beute.stufe(0, player, pos, profile);
        }
        return B7Beute.stufe(tier, player, pos, profile);
    }

    private static void resolve() {
        if (resolved) {
            return;
        }
        synchronized (LootProgressionBridge.class) {
            if (resolved) {
                return;
            }
            try {
                // getMethod throws NoSuchMethodException, a ReflectiveOperationException, so if
                // the first method is found but the second is not, applyFurnitureTiers stays set
                // while rollFurnitureTier stays null.
                Class<?> api = Class.forName(API);
                applyFurnitureTiers = api.getMethod("applyFurnitureTiers",
                        ServerPlayer.class, BlockPos.class, int.class,
                        String.class, List.class);
                rollFurnitureTier = api.getMethod("rollFurnitureTier",
                        ServerPlayer.class, BlockPos.class, int.class,
                        String.class);
                LOGGER.info("Connected DTC Immersive Loot to trade-route loot progression");
            } catch (ClassNotFoundException absent) {
                LOGGER.info("DTC Settlements is absent; using DTC Core's default tier distribution");
            } catch (LinkageError | ReflectiveOperationException failure) {
                LOGGER.error("Incompatible DTC Settlements loot progression API", failure);
            } finally {
                resolved = true;
            }
        }
    }

    private static String stageSalt(FurnitureProfile profile, int index) {
        return profile.id()
                + "/furniture/" + index
                + "/" + profile.compartments().get(index).lootProfile();
    }

    private static String qualitySalt(
            FurnitureProfile profile, int index, int qualityRank) {
        // Adds "/quality/<rank>" to the stage salt, so apply and roll never share a salt for the
        // same compartment.
        return stageSalt(profile, index) + "/quality/" + qualityRank;
    }

    /** Maximum tier for a loot profile, ignoring a _one or _two suffix. */
    static int maximumTier(String profile) {
        // A null profile becomes the empty string and takes the default branch, giving 4.
        String catalog = profile == null ? "" : profile;
        // "_one" is removed before "_two", so "kitchen_two_one" reduces to "kitchen", but
        // "kitchen_one_two" reduces only to "kitchen_one", which falls to the default.
        if (catalog.endsWith("_one")) {
            catalog = catalog.substring(0, catalog.length() - 4);
        }
        if (catalog.endsWith("_two")) {
            catalog = catalog.substring(0, catalog.length() - 4);
        }
        return switch (catalog) {
            case "tools", "supplies" -> 5;
            case "weapons", "military", "ammunition", "secure_safe",
                     "pistol_accessories", "rifle_accessories", "travel",
                     "law_enforcement" -> 6;
            case "trash", "toilet", "recycling" -> 2;
            case "residential", "kitchen", "laundry", "office", "mail",
                     "personal_effects", "food", "refrigerated", "frozen",
                     "vending_drinks" -> 4;
            // Unlisted catalogs get the same maximum as the listed group of 4.
            default -> 4;
        };
    }

    /** The quality stages, capped by the profile's maximum tier; 0 below one stage. */
    static int qualityMaximum(String profile, int qualityStages) {
        if (qualityStages < 1) {
            return 0;
        }
        // For 6 stages and "trash_one", maximumTier gives 2, so the result is min(6, 2) = 2.
        return Math.min(qualityStages, maximumTier(profile));
    }
}
