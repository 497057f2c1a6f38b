// Stand-in for the host's SequenceFunction, written from the project's calls.
package net.minecraft.world.level.storage.loot.functions;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

/** Applies its functions one after another. */
public record SequenceFunction(List<LootItemFunction> functions) implements LootItemFunction {
    public static final MapCodec<SequenceFunction> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            LootItemFunction.DIRECT_CODEC.listOf().fieldOf("functions").forGetter(SequenceFunction::functions)
    ).apply(instance, SequenceFunction::new));

    public SequenceFunction {
        functions = List.copyOf(functions);
    }

    /** The one function itself, or all of several in order. */
    public static LootItemFunction of(List<LootItemFunction> functions) {
        return functions.size() == 1 ? functions.get(0) : new SequenceFunction(functions);
    }

    @Override
    public MapCodec<SequenceFunction> codec() {
        return CODEC;
    }

    @Override
    public ItemStack apply(ItemStack stack, LootContext context) {
        ItemStack result = stack;
        for (LootItemFunction function : functions) result = function.apply(result, context);
        return result;
    }
}
