// Stand-in for the host's UniformContainerBase, written from the project's calls.
package net.minecraft.world.level.storage.loot.entries;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.functions.SequenceFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * An entry with a weight ("weight", default 1), a quality ("quality", default 0: weight added per point of
 * luck), optional "conditions" and optional "functions". The functions apply to every stack made by any
 * choice this entry offers.
 */
public abstract class UniformContainerBase extends LootPoolEntryContainer {
    protected final int weight;
    protected final int quality;
    protected final Optional<Holder<LootItemFunction>> functions;
    private final LootPoolEntry entry = new EntryBase() {
        @Override
        public void createItemStack(Consumer<ItemStack> output, LootContext context) {
            UniformContainerBase.this.createItemStack(output, context);
        }
    };

    protected UniformContainerBase(int weight, int quality, Optional<Holder<LootItemCondition>> conditions,
            Optional<Holder<LootItemFunction>> functions) {
        super(conditions);
        this.weight = weight;
        this.quality = quality;
        this.functions = functions;
    }

    /** The four fields every such entry has: weight, quality, conditions, functions. */
    protected static <T extends UniformContainerBase> Products.P4<RecordCodecBuilder.Mu<T>, Integer, Integer,
            Optional<Holder<LootItemCondition>>, Optional<Holder<LootItemFunction>>> uniformFields(RecordCodecBuilder.Instance<T> instance) {
        return instance.group(weightField(), qualityField(), conditionsField(), functionsField());
    }

    static <T extends UniformContainerBase> RecordCodecBuilder<T, Integer> weightField() {
        return Codec.INT.optionalFieldOf("weight", 1).forGetter(entry -> ((UniformContainerBase) entry).weight);
    }

    static <T extends UniformContainerBase> RecordCodecBuilder<T, Integer> qualityField() {
        return Codec.INT.optionalFieldOf("quality", 0).forGetter(entry -> ((UniformContainerBase) entry).quality);
    }

    static <T extends UniformContainerBase> RecordCodecBuilder<T, Optional<Holder<LootItemCondition>>> conditionsField() {
        return LootItemCondition.CODEC.optionalFieldOf("conditions").forGetter(entry -> ((UniformContainerBase) entry).conditions);
    }

    static <T extends UniformContainerBase> RecordCodecBuilder<T, Optional<Holder<LootItemFunction>>> functionsField() {
        return LootItemFunction.CODEC.optionalFieldOf("functions").forGetter(entry -> ((UniformContainerBase) entry).functions);
    }

    /** The stacks this entry makes when picked. */
    protected abstract void createItemStack(Consumer<ItemStack> output, LootContext context);

    /** Offers the choices of this entry; by default the one choice that makes {@link #createItemStack}. */
    public boolean expandRaw(LootContext context, Consumer<LootPoolEntry> output) {
        output.accept(entry);
        return true;
    }

    /** When the conditions pass, offers the choices of {@link #expandRaw}, each with this entry's functions on its stacks. */
    @Override
    public final boolean expand(LootContext context, Consumer<LootPoolEntry> output) {
        if (!canRun(context)) return false;
        if (functions.isEmpty()) return expandRaw(context, output);
        LootItemFunction function = functions.get().value();
        return expandRaw(context, offered -> output.accept(new Decorated(offered, function)));
    }

    /** A choice whose stacks go through the entry's functions. */
    private record Decorated(LootPoolEntry original, LootItemFunction function) implements LootPoolEntry {
        @Override
        public int getWeight(float luck) {
            return original.getWeight(luck);
        }

        @Override
        public void createItemStack(Consumer<ItemStack> output, LootContext context) {
            original.createItemStack(stack -> output.accept(function.apply(stack, context)), context);
        }
    }

    /** A choice weighted by an entry's weight and quality: this entry's, or the one given. */
    public abstract class EntryBase implements LootPoolEntry {
        private final UniformContainerBase owner;

        public EntryBase() {
            owner = UniformContainerBase.this;
        }

        @Override
        public int getWeight(float luck) {
            return Math.max((int) Math.floor(owner.weight + owner.quality * luck), 0);
        }
    }

    @FunctionalInterface
    protected interface EntryConstructor {
        UniformContainerBase build(int weight, int quality, Optional<Holder<LootItemCondition>> conditions,
                Optional<Holder<LootItemFunction>> functions);
    }

    protected static Builder simpleBuilder(EntryConstructor constructor) {
        return new Builder(constructor);
    }

    /** Builds an entry with a weight and functions. */
    public static class Builder extends LootPoolEntryContainer.Builder {
        private final EntryConstructor constructor;
        private final List<LootItemFunction> functions = new ArrayList<>();
        private int weight = 1;

        Builder(EntryConstructor constructor) {
            this.constructor = constructor;
        }

        public Builder setWeight(int weight) {
            this.weight = weight;
            return this;
        }

        public Builder apply(LootItemFunction.Builder function) {
            functions.add(function.build());
            return this;
        }

        @Override
        public UniformContainerBase build() {
            Optional<Holder<LootItemFunction>> composed = Optional.empty();
            if (!functions.isEmpty()) {
                Holder<LootItemFunction> holder = new Holder.Reference<>(SequenceFunction.of(List.copyOf(functions)));
                composed = Optional.of(holder);
            }
            // This builder always gives quality 0 and no conditions, while the game's builder also
            // takes a quality and conditions.
            return constructor.build(weight, 0, Optional.empty(), composed);
        }
    }
}
