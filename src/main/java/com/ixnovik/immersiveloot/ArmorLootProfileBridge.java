/*
 * Reads each armour item's gear-care family through reflection on an external equipment profile
 * manager, so this module runs whether or not those classes are present. resolve() looks up the
 * classes and methods once and caches the outcome, including failure. read() then records the
 * manager's generation and profile-list object alongside each item's family in a Snapshot.
 * Snapshot.current() later replays all of that and reports false if anything differs, letting
 * callers discard weights built from stale profiles. Every reflective failure becomes null or
 * false instead of an exception.
 */
package com.ixnovik.immersiveloot;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;

/**
 * Reflective reader for the Survival equipment profiles.
 */
final class ArmorLootProfileBridge {
    private static final String PROFILES =
            "com.ixnovik.survival.equipment.EquipmentProfileManager";
    private static final String PREFIX = "com.ixnovik.survival.equipment.";
    /**
     * Holds the cached lookup. It stays null after a failed lookup, and resolved stops that lookup
     * from being retried.
     */
    private static Access access;
    private static boolean resolved;

    private ArmorLootProfileBridge() {}

    /**
     * Holds the manager's static methods, the three record classes used for exact type checks, and
     * the accessors invoked on their instances.
     */
    private record Access(Method generation,
                  Method profiles,
                  Method resolve,
                  Class<?> resolutionType,
                  Class<?> profileType,
                  Class<?> selectorType,
                  Method status,
                  Method profile,
                  Method selector,
                  Method kind,
                  Method outer,
                  Method climate,
                  Method protection,
                  Method weight) {}

    /**
     * Captured families; current() rechecks the generation, the profile list and every item's family.
     */
    record Snapshot(List<String> families,
                    List<Holder<Item>> items,
                    long generation,
                    Object profiles,
                    Access access) {
        /**
         * Copies both lists so later changes by the caller cannot alter what current() compares.
         * The two lists are index-aligned: families.get(i) belongs to items.get(i).
         */
        Snapshot(List<String> families, List<Holder<Item>> items, long generation,
                Object profiles, Access access) {
            this.families = List.copyOf(families);
            this.items = List.copyOf(items);
            this.generation = generation;
            this.profiles = profiles;
            this.access = access;
        }

        /**
         * Checks the generation and the profile-list identity both before and after every family
         * is recomputed, so a reload that lands while families are recomputed is still caught.
         */
        boolean current() {
            try {
                // The generation is compared by value after boxing, but the profile list by
                // reference. A new list with equal contents therefore still counts as a change.
                if (generation <= 0L || !Long.valueOf(generation).equals(access.generation.invoke(null))
                        || profiles != access.profiles.invoke(null))
                    return false;
                for (int i = 0; i < items.size(); i++)
                    if (!families.get(i).equals(ArmorLootProfileBridge.family(access, new ItemStack(items.get(i)))))
                        return false;
                return Long.valueOf(generation).equals(access.generation.invoke(null))
                        && profiles == access.profiles.invoke(null);
            } catch (RuntimeException | LinkageError | ReflectiveOperationException ignored) {
                return false;
            }
        }
    }

    /**
     * Returns null when the bridge is unavailable, the list is empty or exceeds MAX_MEMBERS, the
     * generation is not a positive Long, or the profiles are not a List. An item whose family
     * cannot be determined gets an empty family instead of failing the read.
     */
    static Snapshot read(List<Holder<Item>> items) {
        Access resolved = resolve();
        if (resolved == null || items.isEmpty() || items.size() > ArmorLootRules.MAX_MEMBERS) return null;
        try {
            Object generationObject = resolved.generation.invoke(null);
            Object profiles = resolved.profiles.invoke(null);
            if (!(generationObject instanceof Long generation)
                    || generation <= 0L || !(profiles instanceof List<?>)) return null;
            List<String> families = new ArrayList<>(items.size());
            for (Holder<Item> item : items) families.add(family(resolved, new ItemStack(item)));
            Snapshot snapshot = new Snapshot(families, items, generation, profiles, resolved);
            // Validates the new snapshot once, so a reload between the two manager calls and the
            // family loop yields null.
            return snapshot.current() ? snapshot : null;
        } catch (RuntimeException | LinkageError | ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Resolves only damageable equippable items for head, chest, legs or feet that carry neither a
     * weapon nor a glider component. Every other item gets an empty family.
     */
    private static String family(Access bridge, ItemStack stack)
            throws ReflectiveOperationException {
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        if (equippable == null || stack.has(DataComponents.WEAPON)
                || stack.has(DataComponents.GLIDER) || !stack.isDamageableItem()) return "";
        EquipmentSlot vanilla = equippable.slot();
        if (vanilla != EquipmentSlot.HEAD && vanilla != EquipmentSlot.CHEST
                && vanilla != EquipmentSlot.LEGS && vanilla != EquipmentSlot.FEET) return "";

        Object resolution = bridge.resolve.invoke(null, stack, vanilla);
        // Each reflective result must be exactly the expected record class before its accessors
        // are invoked on it.
        if (resolution == null || resolution.getClass() != bridge.resolutionType) return "";
        Object profile = bridge.profile.invoke(resolution);
        if (profile == null || profile.getClass() != bridge.profileType) return "";
        Object selector = bridge.selector.invoke(profile);
        if (selector == null || selector.getClass() != bridge.selectorType) return "";
        Object outerObject = bridge.outer.invoke(profile);
        Object climateObject = bridge.climate.invoke(profile);
        if (!(outerObject instanceof Set<?> outer) || !(climateObject instanceof Set<?> climate)) return "";

        // Matching by constant name avoids needing the external enum class. For example, a CHEST
        // item counts only if the outer slots contain a constant named CHEST.
        boolean exactSlot = outer.stream().anyMatch(value -> value instanceof Enum<?> item
                && item.name().equals(vanilla.name()));
        return ArmorLootRules.family(enumName(bridge.status.invoke(resolution)),
                enumName(bridge.kind.invoke(selector)), exactSlot, climate.isEmpty(),
                enumName(bridge.protection.invoke(profile)), enumName(bridge.weight.invoke(profile)));
    }

    /**
     * A null or non-enum value becomes an empty name. An empty status, selector kind or weight
     * class then makes ArmorLootRules.family return no family.
     */
    private static String enumName(Object value) {
        return value instanceof Enum<?> item ? item.name() : "";
    }

    /**
     * Loads the classes without initialising them, using this class's loader, and all three types
     * must be records. Because resolved is set first, any missing class or method leaves access
     * null permanently.
     */
    private static Access resolve() {
        if (resolved) return access;
        resolved = true;
        try {
            ClassLoader loader = ArmorLootProfileBridge.class.getClassLoader();
            Class<?> manager = Class.forName(PROFILES, false, loader);
            Class<?> resolution = Class.forName(PREFIX + "EquipmentResolution", false, loader);
            Class<?> profile = Class.forName(PREFIX + "EquipmentProfile", false, loader);
            Class<?> selector = Class.forName(PREFIX + "EquipmentSelector", false, loader);
            if (!resolution.isRecord() || !profile.isRecord() || !selector.isRecord()) return null;
            access = new Access(manager.getMethod("generation"), manager.getMethod("profiles"),
                    manager.getMethod("resolve", ItemStack.class, EquipmentSlot.class),
                    resolution, profile, selector, resolution.getMethod("status"),
                    resolution.getMethod("profile"), profile.getMethod("selector"),
                    selector.getMethod("kind"), profile.getMethod("outerSlots"),
                    profile.getMethod("climateSlots"), profile.getMethod("protectionPolicy"),
                    profile.getMethod("weightClass"));
        } catch (RuntimeException | LinkageError | ReflectiveOperationException ignored) {
            access = null;
        }
        return access;
    }
}
