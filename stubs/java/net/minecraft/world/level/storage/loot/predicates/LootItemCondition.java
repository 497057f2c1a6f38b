// Stand-in for the host's LootItemCondition, written from the project's calls.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.RecordBuilder;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.loot.LootContext;

/** A test on a loot roll. In data it is a map whose "condition" names its type in the condition type registry. */
public interface LootItemCondition extends Predicate<LootContext> {
    /** One condition: "condition" is looked up in {@link BuiltInRegistries#LOOT_CONDITION_TYPE}, whose codec reads the rest. */
    Codec<LootItemCondition> DIRECT_CODEC = new Codec<LootItemCondition>() {
        @Override
        public <T> DataResult<T> encode(LootItemCondition input, DynamicOps<T> ops, T prefix) {
            @SuppressWarnings("unchecked")
            MapCodec<LootItemCondition> codec = (MapCodec<LootItemCondition>) (MapCodec<?>) input.codec();
            Identifier id = BuiltInRegistries.LOOT_CONDITION_TYPE.getKey(codec);
            if (id == null) return DataResult.error(() -> "Unregistered condition type: " + input);
            RecordBuilder<T> fields = new RecordBuilder<>(ops).add("condition", DataResult.success(ops.createString(id.toString())));
            return codec.encode(input, ops, fields).build(prefix);
        }

        @Override
        public <T> DataResult<Pair<LootItemCondition, T>> decode(DynamicOps<T> ops, T input) {
            // A bare list fails here because it is not a map, whereas the game's DIRECT_CODEC
            // reads such a list as an all-of condition.
            return ops.getMap(input).<Pair<LootItemCondition, T>>flatMap(map -> {
                T name = map.get("condition");
                if (name == null) return DataResult.<Pair<LootItemCondition, T>>error(() -> "No key condition in " + map);
                return ops.getStringValue(name).<Pair<LootItemCondition, T>>flatMap(text -> {
                    Optional<MapCodec<? extends LootItemCondition>> codec;
                    try {
                        codec = BuiltInRegistries.LOOT_CONDITION_TYPE.getOptional(Identifier.parse(text));
                    } catch (IllegalArgumentException invalid) {
                        return DataResult.<Pair<LootItemCondition, T>>error(invalid::getMessage);
                    }
                    if (codec.isEmpty()) return DataResult.<Pair<LootItemCondition, T>>error(() -> "Unknown condition type: " + text);
                    return codec.get().decode(ops, map).map(value -> Pair.<LootItemCondition, T>of(value, input));
                });
            });
        }

        @Override
        public String toString() {
            return "LootItemCondition";
        }
    };

    /**
     * The conditions of an entry, pool or function: a list (all must pass) or a single condition. A list of
     * several is held as one {@link AllOfCondition}; it is written back as the list.
     */
    Codec<Holder<LootItemCondition>> CODEC = new Codec<Holder<LootItemCondition>>() {
        @Override
        public <T> DataResult<T> encode(Holder<LootItemCondition> input, DynamicOps<T> ops, T prefix) {
            LootItemCondition value = input.value();
            List<LootItemCondition> terms = value instanceof AllOfCondition all ? all.terms() : List.of(value);
            return DIRECT_CODEC.listOf().encode(terms, ops, prefix);
        }

        @Override
        public <T> DataResult<Pair<Holder<LootItemCondition>, T>> decode(DynamicOps<T> ops, T input) {
            // A string that names a predicate file fails below because it is not a map, whereas
            // the game's CODEC looks such names up in the predicate registry.
            if (ops.getStream(input).result().isPresent()) {
                return DIRECT_CODEC.listOf().decode(ops, input).map(pair -> {
                    Holder<LootItemCondition> holder = new Holder.Reference<>(AllOfCondition.allOf(pair.getFirst()));
                    return Pair.of(holder, pair.getSecond());
                });
            }
            return DIRECT_CODEC.decode(ops, input).map(pair -> {
                Holder<LootItemCondition> holder = new Holder.Reference<>(pair.getFirst());
                return Pair.of(holder, pair.getSecond());
            });
        }

        @Override
        public String toString() {
            return "LootItemConditions";
        }
    };

    /** The codec of this condition's type, as registered. */
    MapCodec<? extends LootItemCondition> codec();

    /** Makes a condition (for the builders of pools). */
    @FunctionalInterface
    interface Builder {
        LootItemCondition build();
    }
}
