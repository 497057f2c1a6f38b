/*
 * A loot-table condition that passes at random, with the probability worked out from a named
 * profile, a base chance and the loot context. CODEC reads both fields from the condition's data.
 */
package com.ixnovik.immersiveloot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

record AutomotiveLootChance(String profile, float chance) implements LootItemCondition {
    static final MapCodec<AutomotiveLootChance> CODEC = RecordCodecBuilder.mapCodec((instance) -> instance.group(
            Codec.STRING.fieldOf("profile").forGetter(AutomotiveLootChance::profile),
            Codec.floatRange(0.0F, 1.0F).fieldOf("chance").forGetter(AutomotiveLootChance::chance)
    ).apply(instance, AutomotiveLootChance::new));

    public MapCodec<AutomotiveLootChance> codec() {
        return CODEC;
    }

    public boolean test(LootContext context) {
        // nextFloat lies in [0, 1), so a probability of 0 never passes, 1 or more always passes,
        // and 0.25 passes about one time in four.
        float probability = AutomotiveChanceScope.probability(profile, chance, context);
        return context.getRandom().nextFloat() < probability;
    }
}
