/*
 * Adapts subclasses to the uniform container loot contract, so a subclass only has to produce item
 * stacks. During expansion, expandRaw hands the pool a single anonymous entry. When the pool asks
 * that entry for stacks, it forwards the call to the subclass's createItemStack with the same
 * consumer and context.
 */
package com.ixnovik.immersiveloot;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntry;
import net.minecraft.world.level.storage.loot.entries.UniformContainerBase;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** Loot-entry seam over the uniform container contract. */
abstract class CompatibleLootEntryBase extends UniformContainerBase {
    protected CompatibleLootEntryBase(
            int weight,
            int quality,
            Optional<Holder<LootItemCondition>> conditions,
            Optional<Holder<LootItemFunction>> functions) {
        super(weight, quality, conditions, functions);
    }

    protected abstract void createItemStack(
            Consumer<ItemStack> output,
            LootContext context);

    @Override
    public boolean expandRaw(
            LootContext context,
            Consumer<LootPoolEntry> output) {
        // A fresh inner entry is created on every expansion, and it calls back into this outer
        // instance, so the subclass sees each loot context directly.
        output.accept(new UniformContainerBase.EntryBase() {
            @Override
            public void createItemStack(
                    Consumer<ItemStack> stacks,
                    LootContext lootContext) {
                CompatibleLootEntryBase.this.createItemStack(
                        stacks, lootContext);
            }
        });
        // Returns true on every call; nothing in this method inspects the context.
        return true;
    }
}
