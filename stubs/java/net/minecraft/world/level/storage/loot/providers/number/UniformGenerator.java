// Stand-in for the host's UniformGenerator, written from the project's calls.
package net.minecraft.world.level.storage.loot.providers.number;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.storage.loot.LootContext;

/** "minecraft:uniform": a number evenly drawn from "min" to "max" (whole numbers: both included). */
public record UniformGenerator(NumberProvider min, NumberProvider max) implements NumberProvider {
    public static final MapCodec<UniformGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            NumberProvider.CODEC.fieldOf("min").forGetter(UniformGenerator::min),
            NumberProvider.CODEC.fieldOf("max").forGetter(UniformGenerator::max)
    ).apply(instance, UniformGenerator::new));

    @Override
    public MapCodec<UniformGenerator> codec() {
        return CODEC;
    }

    @Override
    public int getInt(LootContext context) {
        int low = min.getInt(context);
        int high = max.getInt(context);
        return high <= low ? low : low + context.getRandom().nextInt(high - low + 1);
    }

    @Override
    public float getFloat(LootContext context) {
        float low = min.getFloat(context);
        float high = max.getFloat(context);
        return high <= low ? low : low + context.getRandom().nextFloat() * (high - low);
    }
}
