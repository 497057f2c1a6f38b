// Stand-in for the host's SetItemCountFunction, written from the project's calls.
package net.minecraft.world.level.storage.loot.functions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

/**
 * "minecraft:set_count": sets the stack's count to "count" (or adds it, with "add": true), kept from 0 to
 * the stack's maximum size.
 */
public class SetItemCountFunction extends LootItemConditionalFunction {
    public static final MapCodec<SetItemCountFunction> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            LootItemConditionalFunction.<SetItemCountFunction>conditionsField(),
            NumberProvider.CODEC.fieldOf("count").forGetter(function -> function.value),
            Codec.BOOL.optionalFieldOf("add", false).forGetter(function -> function.add)
    ).apply(instance, SetItemCountFunction::new));

    private final NumberProvider value;
    private final boolean add;

    private SetItemCountFunction(Optional<Holder<LootItemCondition>> conditions, NumberProvider value, boolean add) {
        super(conditions);
        this.value = value;
        this.add = add;
    }

    public static LootItemFunction.Builder setCount(NumberProvider value) {
        return () -> new SetItemCountFunction(Optional.empty(), value, false);
    }

    @Override
    public MapCodec<SetItemCountFunction> codec() {
        return CODEC;
    }

    @Override
    protected ItemStack run(ItemStack stack, LootContext context) {
        int count = (add ? stack.getCount() : 0) + value.getInt(context);
        // This stub returns a copy with the new count, while the game's function sets the count on
        // the stack it is given.
        return stack.copyWithCount(Math.max(0, Math.min(count, stack.getMaxStackSize())));
    }
}
