// Stand-in for the host's LootTable, written from the project's calls.
package net.minecraft.world.level.storage.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

/**
 * A loot table: its "pools" are rolled in order, and its "functions" (if any) apply to every stack they make.
 * Stacks above their maximum size come out split into full stacks.
 */
public class LootTable {
    private static final Logger LOGGER = LoggerFactory.getLogger("LootTable");

    /** The table with nothing in it: what an unknown table id gives. */
    public static final LootTable EMPTY = new LootTable(List.of(), Optional.empty());

    /**
     * Reads no "type" or "random_sequence" field, unlike the game's codec; such fields are
     * skipped.
     */
    public static final Codec<LootTable> DIRECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            LootPool.CODEC.listOf().optionalFieldOf("pools", List.of()).forGetter(table -> table.pools),
            LootItemFunction.CODEC.optionalFieldOf("functions").forGetter(table -> table.functions)
    ).apply(instance, LootTable::new));

    private final List<LootPool> pools;
    private final Optional<Holder<LootItemFunction>> functions;

    private LootTable(List<LootPool> pools, Optional<Holder<LootItemFunction>> functions) {
        this.pools = List.copyOf(pools);
        this.functions = functions;
    }

    /** Rolls the table with the level's random source. */
    public List<ItemStack> getRandomItems(LootParams params) {
        // No random sequence, as these tables name none; in the game a table's "random_sequence"
        // picks the roll's random source.
        return getRandomItems(new LootContext.Builder(params).create(Optional.empty()));
    }

    private List<ItemStack> getRandomItems(LootContext context) {
        List<ItemStack> items = new ArrayList<>();
        getRandomItemsRaw(context, splitter(items::add));
        return items;
    }

    /** Rolls every pool into {@code output}; a table rolled again inside its own roll gives nothing. */
    private void getRandomItemsRaw(LootContext context, Consumer<ItemStack> output) {
        LootContext.VisitedEntry<LootTable> visit = LootContext.createVisitedEntry(this);
        if (!context.pushVisitedElement(visit)) {
            LOGGER.warn("Detected infinite loop in loot tables");
            return;
        }
        try {
            Consumer<ItemStack> decorated = output;
            if (functions.isPresent()) {
                LootItemFunction function = functions.get().value();
                decorated = stack -> output.accept(function.apply(stack, context));
            }
            for (LootPool pool : pools) pool.addRandomItems(decorated, context);
        } finally {
            context.popVisitedElement(visit);
        }
    }

    /** Passes stacks on, a stack above its maximum size as full stacks and the rest. */
    private static Consumer<ItemStack> splitter(Consumer<ItemStack> output) {
        return stack -> {
            int max = Math.max(1, stack.getMaxStackSize());
            if (stack.getCount() <= max) {
                output.accept(stack);
                return;
            }
            for (int left = stack.getCount(); left > 0; left -= max) output.accept(stack.copyWithCount(Math.min(left, max)));
        };
    }

    /**
     * Rolls the table with a random source seeded with {@code seed} (0: the level's random source) and puts
     * the stacks into random empty slots of {@code container}. While there are more empty slots than stacks,
     * random stacks are split in two, so that the loot spreads over the slots. Stacks left without a slot are
     * dropped (and logged).
     */
    public void fill(Container container, LootParams params, long seed) {
        LootContext context = new LootContext.Builder(params).withOptionalRandomSeed(seed).create(Optional.empty());
        List<ItemStack> items = getRandomItems(context);
        RandomSource random = context.getRandom();
        List<Integer> slots = emptySlots(container, random);
        shuffleAndSplitItems(items, slots.size(), random);
        for (ItemStack stack : items) {
            if (slots.isEmpty()) {
                LOGGER.warn("Tried to over-fill a container");
                return;
            }
            container.setItem(slots.remove(slots.size() - 1), stack);
        }
    }

    /** The empty slots of {@code container}, in random order. */
    private static List<Integer> emptySlots(Container container, RandomSource random) {
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            if (container.getItem(slot).isEmpty()) slots.add(slot);
        }
        shuffle(slots, random);
        return slots;
    }

    /** Drops empty stacks, splits random stacks while there are more free slots than stacks, and shuffles. */
    private static void shuffleAndSplitItems(List<ItemStack> items, int freeSlots, RandomSource random) {
        List<ItemStack> splittable = new ArrayList<>();
        Iterator<ItemStack> iterator = items.iterator();
        while (iterator.hasNext()) {
            ItemStack stack = iterator.next();
            if (stack.isEmpty()) {
                iterator.remove();
            } else if (stack.getCount() > 1) {
                splittable.add(stack);
                iterator.remove();
            }
        }
        while (freeSlots - items.size() - splittable.size() > 0 && !splittable.isEmpty()) {
            ItemStack stack = splittable.remove(random.nextInt(splittable.size()));
            int part = 1 + random.nextInt(stack.getCount() / 2);
            ItemStack piece = stack.copyWithCount(part);
            stack.shrink(part);
            for (ItemStack half : List.of(stack, piece)) {
                if (half.getCount() > 1 && random.nextInt(2) == 0) splittable.add(half);
                else items.add(half);
            }
        }
        items.addAll(splittable);
        shuffle(items, random);
    }

    private static <T> void shuffle(List<T> list, RandomSource random) {
        for (int i = list.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            T swap = list.get(i);
            list.set(i, list.get(j));
            list.set(j, swap);
        }
    }
}
