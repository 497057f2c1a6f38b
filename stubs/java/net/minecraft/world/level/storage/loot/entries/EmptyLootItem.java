// Stand-in for the host's EmptyLootItem, written from the project's calls.
package net.minecraft.world.level.storage.loot.entries;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** "minecraft:empty": makes nothing when picked; its weight is the chance of nothing. */
public class EmptyLootItem extends UniformContainerBase {
    public static final MapCodec<EmptyLootItem> CODEC = RecordCodecBuilder.mapCodec(instance -> uniformFields(instance)
            .apply(instance, EmptyLootItem::new));

    private EmptyLootItem(int weight, int quality, Optional<Holder<LootItemCondition>> conditions,
            Optional<Holder<LootItemFunction>> functions) {
        super(weight, quality, conditions, functions);
    }

    public static UniformContainerBase.Builder emptyItem() {
        return simpleBuilder(EmptyLootItem::new);
    }

    @Override
    public MapCodec<EmptyLootItem> codec() {
        return CODEC;
    }

    @Override
    protected void createItemStack(Consumer<ItemStack> output, LootContext context) {
    }
}
