/*
 * Counts gasoline items across a player's held stack and inventory and can remove them, with one
 * helper that recognises gasoline by its registry id and another that also accepts a liquid tag.
 * The drain runs in two phases: it first plans how many items to take from each stack, then, only
 * when consuming, checks every planned stack is unchanged before shrinking any of them.
 */
package com.ixnovik.vehicles.fuel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Server-side support for the consumable gasoline item used by vehicle refueling. */
public final class FuelDrain {
    private static final Identifier ID = Identifier.fromNamespaceAndPath("b7_vehicles", "gasoline");

    private FuelDrain() {
    }

    /**
     * Matches by the item's registry key, not by class; null and empty stacks count as not
     * gasoline.
     */
    public static boolean isGasoline(ItemStack stack) {
        return stack != null && !stack.isEmpty() && ID.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    public static boolean accepts(ItemStack stack, TagKey<Item> liquidTag) {
        return isGasoline(stack) || stack.is(liquidTag);
    }

    /** Collects gasoline stacks first, then verifies them unchanged before shrinking any of them. */
    public static int drain(Inventory inventory, ItemStack held, int requested, boolean consume) {
        // A held stack that is not gasoline yields nothing, even if the inventory holds gasoline
        // elsewhere.
        if (!isGasoline(held) || requested <= 0) return 0;

        // Identity set, so the held stack is not counted a second time when the inventory loop
        // reaches it, and two equal-looking stacks stay separate.
        Set<ItemStack> claimed = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Part> parts = new ArrayList<>();
        int remaining = add(parts, claimed, held, requested);
        // Example: held 10, requested 25, first inventory gasoline stack 64: the held stack gives
        // 10, the inventory stack 15, and the loop stops at 0.
        for (ItemStack candidate : inventory.getNonEquipmentItems()) {
            if (remaining == 0) break;
            remaining = add(parts, claimed, candidate, remaining);
        }
        // With consume false the plan is only measured, so the return value previews what a real
        // drain would take.
        if (consume) {
            for (Part part : parts) {
                // Any stack whose count or item differs from the plan aborts before anything is
                // shrunk, so no stack is left partly drained.
                if (part.stack().getCount() != part.before() || !isGasoline(part.stack())) {
                    throw new IllegalStateException("Gasoline inventory changed during refuel");
                }
            }
            for (Part part : parts) part.stack().shrink(part.amount());
            if (!parts.isEmpty()) inventory.setChanged();
        }
        // The amount actually found, which is below requested when gasoline runs out.
        return requested - remaining;
    }

    private static int add(List<Part> parts, Set<ItemStack> claimed, ItemStack stack, int remaining) {
        // Skips non-gasoline and already claimed stacks, leaving remaining untouched.
        if (!isGasoline(stack) || !claimed.add(stack)) return remaining;
        int before = stack.getCount();
        int amount = Math.min(before, remaining);
        parts.add(new Part(stack, before, amount));
        return remaining - amount;
    }

    private record Part(ItemStack stack, int before, int amount) {
    }
}
