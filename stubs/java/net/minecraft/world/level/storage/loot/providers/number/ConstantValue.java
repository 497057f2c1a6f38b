// Stand-in for the host's ConstantValue, written from the project's calls.
package net.minecraft.world.level.storage.loot.providers.number;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.storage.loot.LootContext;

/** "minecraft:constant": always the number "value" (in data usually written as the plain number). */
public record ConstantValue(float value) implements NumberProvider {
    public static final MapCodec<ConstantValue> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.FLOAT.fieldOf("value").forGetter(ConstantValue::value)
    ).apply(instance, ConstantValue::new));

    public static ConstantValue exactly(float value) {
        return new ConstantValue(value);
    }

    @Override
    public MapCodec<ConstantValue> codec() {
        return CODEC;
    }

    @Override
    public float getFloat(LootContext context) {
        return value;
    }
}
