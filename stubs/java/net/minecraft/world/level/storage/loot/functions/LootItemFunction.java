// Stand-in for the host's LootItemFunction, written from the project's calls.
package net.minecraft.world.level.storage.loot.functions;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.RecordBuilder;

import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

/** Changes a rolled stack. In data it is a map whose "function" names its type in the function type registry. */
public interface LootItemFunction extends BiFunction<ItemStack, LootContext, ItemStack> {
    /** One function: "function" is looked up in {@link BuiltInRegistries#LOOT_FUNCTION_TYPE}, whose codec reads the rest. */
    Codec<LootItemFunction> DIRECT_CODEC = new Codec<LootItemFunction>() {
        @Override
        public <T> DataResult<T> encode(LootItemFunction input, DynamicOps<T> ops, T prefix) {
            @SuppressWarnings("unchecked")
            MapCodec<LootItemFunction> codec = (MapCodec<LootItemFunction>) (MapCodec<?>) input.codec();
            Identifier id = BuiltInRegistries.LOOT_FUNCTION_TYPE.getKey(codec);
            if (id == null) return DataResult.error(() -> "Unregistered function type: " + input);
            RecordBuilder<T> fields = new RecordBuilder<>(ops).add("function", DataResult.success(ops.createString(id.toString())));
            return codec.encode(input, ops, fields).build(prefix);
        }

        @Override
        public <T> DataResult<Pair<LootItemFunction, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMap(input).<Pair<LootItemFunction, T>>flatMap(map -> {
                T name = map.get("function");
                if (name == null) return DataResult.<Pair<LootItemFunction, T>>error(() -> "No key function in " + map);
                return ops.getStringValue(name).<Pair<LootItemFunction, T>>flatMap(text -> {
                    Optional<MapCodec<? extends LootItemFunction>> codec;
                    try {
                        codec = BuiltInRegistries.LOOT_FUNCTION_TYPE.getOptional(Identifier.parse(text));
                    } catch (IllegalArgumentException invalid) {
                        return DataResult.<Pair<LootItemFunction, T>>error(invalid::getMessage);
                    }
                    if (codec.isEmpty()) return DataResult.<Pair<LootItemFunction, T>>error(() -> "Unknown function type: " + text);
                    return codec.get().decode(ops, map).map(value -> Pair.<LootItemFunction, T>of(value, input));
                });
            });
        }

        @Override
        public String toString() {
            return "LootItemFunction";
        }
    };

    /**
     * The functions of an entry, pool or table: a list (applied in order) or a single function. A list of
     * several is held as one {@link SequenceFunction}; it is written back as the list.
     */
    Codec<Holder<LootItemFunction>> CODEC = new Codec<Holder<LootItemFunction>>() {
        @Override
        public <T> DataResult<T> encode(Holder<LootItemFunction> input, DynamicOps<T> ops, T prefix) {
            LootItemFunction value = input.value();
            List<LootItemFunction> functions = value instanceof SequenceFunction sequence ? sequence.functions() : List.of(value);
            return DIRECT_CODEC.listOf().encode(functions, ops, prefix);
        }

        @Override
        public <T> DataResult<Pair<Holder<LootItemFunction>, T>> decode(DynamicOps<T> ops, T input) {
            // A string naming a registered item modifier is not read by this stub; the game also
            // accepts functions given by such an id.
            if (ops.getStream(input).result().isPresent()) {
                return DIRECT_CODEC.listOf().decode(ops, input).map(pair -> {
                    Holder<LootItemFunction> holder = new Holder.Reference<>(SequenceFunction.of(pair.getFirst()));
                    return Pair.of(holder, pair.getSecond());
                });
            }
            return DIRECT_CODEC.decode(ops, input).map(pair -> {
                Holder<LootItemFunction> holder = new Holder.Reference<>(pair.getFirst());
                return Pair.of(holder, pair.getSecond());
            });
        }

        @Override
        public String toString() {
            return "LootItemFunctions";
        }
    };

    /** The codec of this function's type, as registered. */
    MapCodec<? extends LootItemFunction> codec();

    /** Makes a function (for the builders of entries). */
    @FunctionalInterface
    interface Builder {
        LootItemFunction build();
    }
}
