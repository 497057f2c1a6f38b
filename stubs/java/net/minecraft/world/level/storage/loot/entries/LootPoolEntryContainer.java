// Stand-in for the host's LootPoolEntryContainer, written from the project's calls.
package net.minecraft.world.level.storage.loot.entries;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.RecordBuilder;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * An entry of a pool as data gives it: a map whose "type" names its type in the entry type registry. When
 * its conditions pass it offers the pool one or more {@link LootPoolEntry} choices.
 */
public abstract class LootPoolEntryContainer {
    /** One entry: "type" is looked up in {@link BuiltInRegistries#LOOT_POOL_ENTRY_TYPE}, whose codec reads the rest. */
    public static final Codec<LootPoolEntryContainer> CODEC = new Codec<LootPoolEntryContainer>() {
        @Override
        public <T> DataResult<T> encode(LootPoolEntryContainer input, DynamicOps<T> ops, T prefix) {
            @SuppressWarnings("unchecked")
            MapCodec<LootPoolEntryContainer> codec = (MapCodec<LootPoolEntryContainer>) (MapCodec<?>) input.codec();
            Identifier id = BuiltInRegistries.LOOT_POOL_ENTRY_TYPE.getKey(codec);
            if (id == null) return DataResult.error(() -> "Unregistered loot entry type: " + input);
            RecordBuilder<T> fields = new RecordBuilder<>(ops).add("type", DataResult.success(ops.createString(id.toString())));
            return codec.encode(input, ops, fields).build(prefix);
        }

        @Override
        public <T> DataResult<Pair<LootPoolEntryContainer, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMap(input).<Pair<LootPoolEntryContainer, T>>flatMap(map -> {
                T name = map.get("type");
                if (name == null) return DataResult.<Pair<LootPoolEntryContainer, T>>error(() -> "No key type in " + map);
                return ops.getStringValue(name).<Pair<LootPoolEntryContainer, T>>flatMap(text -> {
                    Optional<MapCodec<? extends LootPoolEntryContainer>> codec;
                    try {
                        codec = BuiltInRegistries.LOOT_POOL_ENTRY_TYPE.getOptional(Identifier.parse(text));
                    } catch (IllegalArgumentException invalid) {
                        return DataResult.<Pair<LootPoolEntryContainer, T>>error(invalid::getMessage);
                    }
                    if (codec.isEmpty()) return DataResult.<Pair<LootPoolEntryContainer, T>>error(() -> "Unknown loot entry type: " + text);
                    return codec.get().decode(ops, map).map(value -> Pair.<LootPoolEntryContainer, T>of(value, input));
                });
            });
        }

        @Override
        public String toString() {
            return "LootPoolEntryContainer";
        }
    };

    protected final Optional<Holder<LootItemCondition>> conditions;

    protected LootPoolEntryContainer(Optional<Holder<LootItemCondition>> conditions) {
        this.conditions = conditions;
    }

    /** The codec of this entry's type, as registered. */
    public abstract MapCodec<? extends LootPoolEntryContainer> codec();

    protected final boolean canRun(LootContext context) {
        return conditions.map(condition -> condition.value().test(context)).orElse(true);
    }

    /** Offers this entry's choices to {@code output} when its conditions pass; whether it offered any. */
    public abstract boolean expand(LootContext context, Consumer<LootPoolEntry> output);

    /** Makes an entry (for the builders of pools). */
    public abstract static class Builder {
        public abstract LootPoolEntryContainer build();
    }
}
