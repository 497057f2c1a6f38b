/*
 * Defines a loot pool entry that draws from an item tag. When expanded, it turns each tag member
 * into its own entry whose weight can be raised by the player's skill ranks. CODEC reads the tag
 * from "name", the flag from "expand", and the shared weight, quality, conditions and functions
 * fields. expandRaw captures skill evidence once per expansion, and every member is weighted
 * against that one read.
 */
package com.ixnovik.immersiveloot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntry;
import net.minecraft.world.level.storage.loot.entries.UniformContainerBase;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

final class WeaponLootTag extends CompatibleLootEntryBase {
    static final MapCodec<WeaponLootTag> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(TagKey.codec(Registries.ITEM).fieldOf("name")
                            .forGetter(entry -> entry.tag),
                    Codec.BOOL.fieldOf("expand").forGetter(entry -> entry.expand))
                    .and(uniformFields(instance)).apply(instance, WeaponLootTag::new));
    private final TagKey<Item> tag;
    private final boolean expand;

    private WeaponLootTag(TagKey<Item> tag, boolean expand, int weight, int quality,
            Optional<Holder<LootItemCondition>> conditions,
            Optional<Holder<LootItemFunction>> functions) {
        super(weight, quality, conditions, functions);
        this.tag = tag;
        this.expand = expand;
    }

    public MapCodec<WeaponLootTag> codec() { return CODEC; }
    @Override protected void createItemStack(Consumer<ItemStack> output, LootContext context) {
        // Emits one stack of every item in the tag; an unknown or empty tag emits nothing, because
        // getTagOrEmpty yields no holders.
        for (var holder : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) output.accept(new ItemStack(holder));
    }
    @Override
    public boolean expandRaw(LootContext context, Consumer<LootPoolEntry> output) {
        // Unexpanded entries keep the parent's behaviour.
        if (!expand) return super.expandRaw(context, output);
        // Only tags accepted by tagAllowed read skills; other tags use BASE but still go through
        // wrap.
        var evidence = WeaponLootRules.tagAllowed(tag.location().toString())
                ? WeaponLootWeights.snapshot(context) : WeaponLootRead.BASE;
        for (var holder : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) {
            // Each member gets a fresh entry that yields just that item.
            var original = new UniformContainerBase.EntryBase() {
                @Override public void createItemStack(Consumer<ItemStack> stacks, LootContext ctx) {
                    stacks.accept(new ItemStack(holder));
                }
            };
            // The item's registry id selects its profile; unprofiled items get "" and so factor 1,
            // which makes wrap return the entry unwrapped.
            output.accept(WeaponLootWeights.wrap(original,
                    WeaponLootRules.itemProfile(BuiltInRegistries.ITEM.getKey(holder.value()).toString()),
                    evidence));
        }
        // Returns true even when the tag has no members and nothing was emitted.
        return true;
    }
}
