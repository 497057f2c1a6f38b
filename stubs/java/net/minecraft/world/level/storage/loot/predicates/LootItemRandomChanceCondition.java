// Stand-in for the host's LootItemRandomChanceCondition, written from the project's calls.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

/** "minecraft:random_chance": passes with the probability "chance" (a number from 0 to 1). */
public record LootItemRandomChanceCondition(NumberProvider chance) implements LootItemCondition {
    public static final MapCodec<LootItemRandomChanceCondition> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            NumberProvider.CODEC.fieldOf("chance").forGetter(LootItemRandomChanceCondition::chance)
    ).apply(instance, LootItemRandomChanceCondition::new));

    @Override
    public MapCodec<LootItemRandomChanceCondition> codec() {
        return CODEC;
    }

    @Override
    public boolean test(LootContext context) {
        return context.getRandom().nextFloat() < chance.getFloat(context);
    }
}
