/*
 * Loot-table function that can raise a generated lockpick stack of exactly one to two or three,
 * depending on the looter's lock-handling rank. The codec carries only the shared condition
 * fields, so the function has no settings of its own. run hands LockpickLootQuantity two deferred
 * checks: a rank lookup through the WeaponLootWeights snapshot of the context, and an identity
 * test. That test requires a plain lockpick with default components that can stack to at least
 * three.
 */
package com.ixnovik.immersiveloot;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemConditionalFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** Raises a plain single lockpick drop to the looter's lock-handling rank count. */
final class LockpickLootFunction extends LootItemConditionalFunction {
    static final MapCodec<LockpickLootFunction> CODEC = RecordCodecBuilder.mapCodec(instance -> commonFields(instance)
            .apply(instance, LockpickLootFunction::new));
    private static final Identifier ITEM = Identifier.fromNamespaceAndPath("b7_survival", "lockpick");

    private LockpickLootFunction(java.util.Optional<Holder<LootItemCondition>> conditions) {
        super(conditions);
    }

    @Override
    public MapCodec<LockpickLootFunction> codec() {
        return CODEC;
    }

    @Override
    protected ItemStack run(ItemStack stack, LootContext context) {
        // The copy is the reference for the identity test, which runs again after the rank lookup.
        // If the stack was changed in between, ItemStack.matches fails and the count is left
        // alone.
        ItemStack original = stack.copy();
        int quantity = LockpickLootQuantity.count(stack.getCount(),
                () -> WeaponLootWeights.snapshot(context).ranks().getOrDefault(
                        "b7_skills:lock_handling", 0),
                () -> !stack.isEmpty() && ITEM.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()))
                        && stack.getMaxStackSize() >= 3
                        && ItemStack.matches(stack, original)
                        && ItemStack.isSameItemSameComponents(stack, new ItemStack(stack.getItem())));
        // An unchanged count returns the same stack. Otherwise a copy is returned, for example 1
        // generated at rank 3 becomes a new stack of 3.
        return quantity == original.getCount() ? stack : stack.copyWithCount(quantity);
    }
}
