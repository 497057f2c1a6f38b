// Stand-in for the host's AllOfCondition, written from the project's calls.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.world.level.storage.loot.LootContext;

/** Passes when every one of its terms passes (so always, with no terms). */
public record AllOfCondition(List<LootItemCondition> terms) implements LootItemCondition {
    public static final MapCodec<AllOfCondition> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            LootItemCondition.DIRECT_CODEC.listOf().fieldOf("terms").forGetter(AllOfCondition::terms)
    ).apply(instance, AllOfCondition::new));

    public AllOfCondition {
        terms = List.copyOf(terms);
    }

    /** The one term itself, or all of several. */
    public static LootItemCondition allOf(List<LootItemCondition> terms) {
        return terms.size() == 1 ? terms.get(0) : new AllOfCondition(terms);
    }

    @Override
    public MapCodec<AllOfCondition> codec() {
        return CODEC;
    }

    @Override
    public boolean test(LootContext context) {
        for (LootItemCondition term : terms) {
            if (!term.test(context)) return false;
        }
        return true;
    }
}
