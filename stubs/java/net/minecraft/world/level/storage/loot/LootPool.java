// Stand-in for the host's LootPool, written from the project's calls.
package net.minecraft.world.level.storage.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntry;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.AllOfCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

/**
 * A pool of a loot table: when its conditions pass it is rolled "rolls" times (plus "bonus_rolls" for each
 * point of luck, rounded down); each roll picks one of the choices its entries offer, by weight.
 */
public class LootPool {
    public static final Codec<LootPool> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            LootPoolEntryContainer.CODEC.listOf().fieldOf("entries").forGetter(pool -> pool.entries),
            LootItemCondition.CODEC.optionalFieldOf("conditions").forGetter(pool -> pool.conditions),
            LootItemFunction.CODEC.optionalFieldOf("functions").forGetter(pool -> pool.functions),
            NumberProvider.CODEC.fieldOf("rolls").forGetter(pool -> pool.rolls),
            NumberProvider.CODEC.optionalFieldOf("bonus_rolls", ConstantValue.exactly(0.0F)).forGetter(pool -> pool.bonusRolls)
    ).apply(instance, LootPool::new));

    private final List<LootPoolEntryContainer> entries;
    private final Optional<Holder<LootItemCondition>> conditions;
    private final Optional<Holder<LootItemFunction>> functions;
    private final NumberProvider rolls;
    private final NumberProvider bonusRolls;

    private LootPool(List<LootPoolEntryContainer> entries, Optional<Holder<LootItemCondition>> conditions,
            Optional<Holder<LootItemFunction>> functions, NumberProvider rolls, NumberProvider bonusRolls) {
        this.entries = List.copyOf(entries);
        this.conditions = conditions;
        this.functions = functions;
        this.rolls = rolls;
        this.bonusRolls = bonusRolls;
    }

    public static Builder lootPool() {
        return new Builder();
    }

    /** Rolls this pool into {@code output}, when its conditions pass for {@code context}. */
    public void addRandomItems(Consumer<ItemStack> output, LootContext context) {
        if (conditions.isPresent() && !conditions.get().value().test(context)) return;
        Consumer<ItemStack> decorated = output;
        if (functions.isPresent()) {
            LootItemFunction function = functions.get().value();
            decorated = stack -> output.accept(function.apply(stack, context));
        }
        int count = rolls.getInt(context) + (int) Math.floor(bonusRolls.getFloat(context) * context.getLuck());
        for (int i = 0; i < count; i++) addRandomItem(decorated, context);
    }

    /** One roll: every entry offers its choices; one with a weight above 0 is picked, by weight, and makes its stacks. */
    private void addRandomItem(Consumer<ItemStack> output, LootContext context) {
        float luck = context.getLuck();
        List<LootPoolEntry> choices = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        for (LootPoolEntryContainer entry : entries) {
            entry.expand(context, choice -> {
                int weight = choice.getWeight(luck);
                if (weight > 0) {
                    choices.add(choice);
                    weights.add(weight);
                }
            });
        }
        if (choices.isEmpty()) return;
        if (choices.size() == 1) {
            choices.get(0).createItemStack(output, context);
            return;
        }
        int total = 0;
        for (int weight : weights) total += weight;
        int pick = context.getRandom().nextInt(total);
        for (int i = 0; i < choices.size(); i++) {
            pick -= weights.get(i);
            if (pick < 0) {
                choices.get(i).createItemStack(output, context);
                return;
            }
        }
    }

    public static class Builder {
        private final List<LootPoolEntryContainer> entries = new ArrayList<>();
        private final List<LootItemCondition> conditions = new ArrayList<>();
        private NumberProvider rolls = ConstantValue.exactly(1.0F);
        private NumberProvider bonusRolls = ConstantValue.exactly(0.0F);

        public Builder setRolls(NumberProvider rolls) {
            this.rolls = rolls;
            return this;
        }

        public Builder setBonusRolls(NumberProvider bonusRolls) {
            this.bonusRolls = bonusRolls;
            return this;
        }

        public Builder when(LootItemCondition.Builder condition) {
            conditions.add(condition.build());
            return this;
        }

        public Builder add(LootPoolEntryContainer.Builder entry) {
            entries.add(entry.build());
            return this;
        }

        public LootPool build() {
            Optional<Holder<LootItemCondition>> all = Optional.empty();
            if (!conditions.isEmpty()) {
                Holder<LootItemCondition> holder = new Holder.Reference<>(AllOfCondition.allOf(List.copyOf(conditions)));
                all = Optional.of(holder);
            }
            // Never with pool functions, as this builder cannot add any; the game's builder adds
            // them through apply.
            return new LootPool(entries, all, Optional.empty(), rolls, bonusRolls);
        }
    }
}
