/*
 * Loot entry for an item tag. When expanded, it emits one entry per member and can give members
 * unequal weights derived from skill ranks in the loot context. Reweighting needs an allowed tag,
 * weight 1, quality 0 and the server thread. Families come from ArmorLootProfileBridge, and
 * ArmorLootPlan turns them into weights while checking that the snapshot and the tag's membership
 * stay unchanged. When expand is false, the tag acts as a single entry.
 */
package com.ixnovik.immersiveloot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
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

/**
 * Tag loot entry that reweights the members of the armour tags accepted by ArmorLootRules
 * when the entry has weight 1 and quality 0.
 */
final class ArmorLootTag extends CompatibleLootEntryBase {
    /**
     * Serialises the tag id as "name" and the expand flag alongside the shared uniform entry
     * fields.
     */
    static final MapCodec<ArmorLootTag> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                    TagKey.codec(Registries.ITEM).fieldOf("name").forGetter(value -> value.tag),
                    Codec.BOOL.fieldOf("expand").forGetter(value -> value.expand)
            ).and(uniformFields(instance)).apply(instance, ArmorLootTag::new));

    private final TagKey<Item> tag;
    private final boolean expand;
    /**
     * Fixed at construction: only entries with weight 1 and quality 0 are eligible for
     * reweighting.
     */
    private final boolean unitWeights;

    private ArmorLootTag(TagKey<Item> tag, boolean expand, int weight, int quality,
            Optional<Holder<LootItemCondition>> conditions,
            Optional<Holder<LootItemFunction>> functions) {
        super(weight, quality, conditions, functions);
        this.tag = tag;
        this.expand = expand;
        unitWeights = weight == 1 && quality == 0;
    }

    @Override
    public MapCodec<ArmorLootTag> codec() {
        return CODEC;
    }

    @Override
    protected void createItemStack(Consumer<ItemStack> output, LootContext context) {
        // Used by the unexpanded form, where one roll yields a stack of every tag member. An empty
        // tag yields nothing.
        for (Holder<Item> item : BuiltInRegistries.ITEM.getTagOrEmpty(tag))
            output.accept(new ItemStack(item));
    }

    @Override
    public boolean expandRaw(LootContext context, Consumer<LootPoolEntry> output) {
        if (!expand) return super.expandRaw(context, output);
        // Copies the members into a list so indices line up with the weights and sameItems can
        // check this exact order.
        List<Holder<Item>> items = new ArrayList<>();
        BuiltInRegistries.ITEM.getTagOrEmpty(tag).forEach(items::add);
        // Any failure leaves the weights empty, so every member keeps weight 1.
        List<Integer> weights = List.of();
        // The thread check keeps the reflective profile reads and the skill read on the server
        // thread.
        if (unitWeights && ArmorLootRules.tagAllowed(tag.location().toString())
                && context.getLevel().getServer().isSameThread()) {
            ArmorLootProfileBridge.Snapshot families = ArmorLootProfileBridge.read(items);
            // The currency check passed to the plan re-verifies both the profile snapshot and that
            // the tag still has the same members in the same order.
            if (families != null) weights = ArmorLootPlan.capture(families.families(),
                    () -> WeaponLootWeights.snapshot(context),
                    () -> families.current() && sameItems(items));
        }
        for (int i = 0; i < items.size(); i++) {
            Holder<Item> item = items.get(i);
            // Each member gets its own entry capturing its holder, so each roll yields only that
            // one item.
            UniformContainerBase.EntryBase entry = new UniformContainerBase.EntryBase() {
                @Override
                public void createItemStack(Consumer<ItemStack> consumer, LootContext itemContext) {
                    consumer.accept(new ItemStack(item));
                }
            };
            // Any count mismatch conservatively restores the original vanilla weight.
            int weight = weights.size() == items.size() ? weights.get(i) : 1;
            // Only weights other than 1 get the Weighted wrapper, and it applies them only while
            // the wrapped entry reports 1.
            output.accept(weight == 1 ? entry : new Weighted(entry, weight));
        }
        return true;
    }

    /**
     * Compares the tag's current members with the expected list by reference and order. For
     * example, three current members against two captured ones returns false.
     */
    private boolean sameItems(List<Holder<Item>> expected) {
        int i = 0;
        for (Holder<Item> item : BuiltInRegistries.ITEM.getTagOrEmpty(tag))
            if (i >= expected.size() || expected.get(i++) != item) return false;
        return i == expected.size();
    }

    /**
     * Uses the fixed weight where the original entry's weight is 1, and otherwise
     * delegates to the original entry.
     */
    private record Weighted(LootPoolEntry original, int fixed) implements LootPoolEntry {
        @Override
        public int getWeight(float luck) {
            // For example, a wrapped weight of 1 with fixed 9 gives 9, while a wrapped weight of 2
            // stays 2.
            return ArmorLootRules.weight(original.getWeight(luck), fixed);
        }

        @Override
        public void createItemStack(Consumer<ItemStack> consumer, LootContext context) {
            original.createItemStack(consumer, context);
        }
    }
}
