// Stand-in for the host's LootContext, written from the project's calls.
package net.minecraft.world.level.storage.loot;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;

/** One loot roll under way: its parameters, its random source and the tables it is inside of. */
public class LootContext {
    private final LootParams params;
    private final RandomSource random;
    private final Set<VisitedEntry<?>> visited = new LinkedHashSet<>();

    private LootContext(LootParams params, RandomSource random) {
        this.params = params;
        this.random = random;
    }

    public ServerLevel getLevel() {
        return params.getLevel();
    }

    public RandomSource getRandom() {
        return random;
    }

    float getLuck() {
        return params.getLuck();
    }

    /** The value under {@code key}, or null when the roll was not given one. */
    public <T> T getOptional(ContextKey<T> key) {
        return params.contextMap().get(key);
    }

    public static VisitedEntry<LootTable> createVisitedEntry(LootTable table) {
        return new VisitedEntry<>(table);
    }

    /** Whether the roll is inside {@code entry} (a table being rolled) right now. */
    public boolean hasVisitedElement(VisitedEntry<?> entry) {
        return visited.contains(entry);
    }

    /** Enters {@code entry}; false when the roll is already inside it (a loop). */
    boolean pushVisitedElement(VisitedEntry<?> entry) {
        return visited.add(entry);
    }

    void popVisitedElement(VisitedEntry<?> entry) {
        visited.remove(entry);
    }

    /** A table (or other element) that a roll is inside of. */
    public record VisitedEntry<T>(T value) {
    }

    public static class Builder {
        private final LootParams params;
        private RandomSource random;

        public Builder(LootParams params) {
            this.params = params;
        }

        /** Rolls with a random source seeded with {@code seed}; 0 means no seed (the level's random source). */
        public Builder withOptionalRandomSeed(long seed) {
            if (seed != 0L) random = RandomSource.create(seed);
            return this;
        }

        /**
         * The context. Without a seed it rolls with the level's random source; the stand-in keeps no named
         * random sequences, so {@code randomSequence} does not change that.
         */
        public LootContext create(Optional<Identifier> randomSequence) {
            return new LootContext(params, random != null ? random : params.getLevel().getRandom());
        }
    }
}
