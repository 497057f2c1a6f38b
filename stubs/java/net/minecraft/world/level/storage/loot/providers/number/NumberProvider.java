// Stand-in for the host's NumberProvider, written from the project's calls.
package net.minecraft.world.level.storage.loot.providers.number;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.RecordBuilder;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.loot.LootContext;

/** A number drawn during a loot roll. */
public interface NumberProvider {
    /**
     * A plain number is a constant; a map with "type" is read by that type's codec from
     * {@link BuiltInRegistries#LOOT_NUMBER_PROVIDER_TYPE}; a map without "type" is a uniform range ("min", "max").
     * A constant is written back as the plain number.
     */
    Codec<NumberProvider> CODEC = new Codec<NumberProvider>() {
        @Override
        public <T> DataResult<T> encode(NumberProvider input, DynamicOps<T> ops, T prefix) {
            if (input instanceof ConstantValue constant) return DataResult.success(ops.createFloat(constant.value()));
            @SuppressWarnings("unchecked")
            MapCodec<NumberProvider> codec = (MapCodec<NumberProvider>) (MapCodec<?>) input.codec();
            Identifier id = BuiltInRegistries.LOOT_NUMBER_PROVIDER_TYPE.getKey(codec);
            if (id == null) return DataResult.error(() -> "Unregistered number provider type: " + input);
            RecordBuilder<T> fields = new RecordBuilder<>(ops).add("type", DataResult.success(ops.createString(id.toString())));
            return codec.encode(input, ops, fields).build(prefix);
        }

        @Override
        public <T> DataResult<Pair<NumberProvider, T>> decode(DynamicOps<T> ops, T input) {
            Optional<Number> number = ops.getNumberValue(input).result();
            if (number.isPresent()) {
                return DataResult.success(Pair.<NumberProvider, T>of(ConstantValue.exactly(number.get().floatValue()), ops.empty()));
            }
            return ops.getMap(input).<Pair<NumberProvider, T>>flatMap(map -> {
                T name = map.get("type");
                if (name == null) {
                    return UniformGenerator.CODEC.decode(ops, map).map(value -> Pair.<NumberProvider, T>of(value, input));
                }
                return ops.getStringValue(name).<Pair<NumberProvider, T>>flatMap(text -> {
                    Optional<MapCodec<? extends NumberProvider>> codec;
                    try {
                        codec = BuiltInRegistries.LOOT_NUMBER_PROVIDER_TYPE.getOptional(Identifier.parse(text));
                    } catch (IllegalArgumentException invalid) {
                        return DataResult.<Pair<NumberProvider, T>>error(invalid::getMessage);
                    }
                    if (codec.isEmpty()) return DataResult.<Pair<NumberProvider, T>>error(() -> "Unknown number provider type: " + text);
                    return codec.get().decode(ops, map).map(value -> Pair.<NumberProvider, T>of(value, input));
                });
            });
        }

        @Override
        public String toString() {
            return "NumberProvider";
        }
    };

    float getFloat(LootContext context);

    /** The number rounded to the nearest whole one. */
    default int getInt(LootContext context) {
        return Math.round(getFloat(context));
    }

    /** The codec of this provider's type, as registered. */
    MapCodec<? extends NumberProvider> codec();
}
