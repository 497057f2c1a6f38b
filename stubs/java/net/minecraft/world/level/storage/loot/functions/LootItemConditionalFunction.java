// Stand-in for the host's LootItemConditionalFunction, written from the project's calls.
package net.minecraft.world.level.storage.loot.functions;

import com.mojang.datafixers.Products;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** A function that runs only when its conditions pass; otherwise the stack is left as it is. */
public abstract class LootItemConditionalFunction implements LootItemFunction {
    protected final Optional<Holder<LootItemCondition>> predicates;

    protected LootItemConditionalFunction(Optional<Holder<LootItemCondition>> predicates) {
        this.predicates = predicates;
    }

    /** The field every conditional function has: its optional "conditions". */
    protected static <T extends LootItemConditionalFunction> Products.P1<RecordCodecBuilder.Mu<T>, Optional<Holder<LootItemCondition>>>
            commonFields(RecordCodecBuilder.Instance<T> instance) {
        return instance.group(conditionsField());
    }

    static <T extends LootItemConditionalFunction> RecordCodecBuilder<T, Optional<Holder<LootItemCondition>>> conditionsField() {
        return LootItemCondition.CODEC.optionalFieldOf("conditions")
                .forGetter(function -> ((LootItemConditionalFunction) function).predicates);
    }

    @Override
    public abstract MapCodec<? extends LootItemConditionalFunction> codec();

    @Override
    public final ItemStack apply(ItemStack stack, LootContext context) {
        boolean passes = predicates.map(condition -> condition.value().test(context)).orElse(true);
        return passes ? run(stack, context) : stack;
    }

    protected abstract ItemStack run(ItemStack stack, LootContext context);
}
