package com.ixnovik.immersiveloot;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * A per-thread scope naming the level and block positions of a furniture
 * container that is currently being opened.
 */
public final class LootOpenGeometryScope {
    /**
     * Each thread sees only the scopes it opened itself.
     */
    private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();

    private LootOpenGeometryScope() {
    }

    /** Whether a scope is running on this thread. */
    public static boolean active() {
        return CURRENT.get() != null;
    }

    /**
     * Whether {@code pos} is one of the positions of the scope currently
     * running for the identical {@code level}.
     */
    public static boolean active(Object level, BlockPos pos) {
        Scope current = CURRENT.get();
        // The level is compared by identity, not equals.
        return current != null && current.level == level
                && current.positions.contains(pos.asLong());
    }

    /**
     * Runs the action with the level and positions as the current scope and
     * restores the previous scope afterwards.
     */
    public static void run(
            Object level,
            Collection<BlockPos> channels,
            Runnable open) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(channels, "positions");
        Objects.requireNonNull(open, "action");
        // Positions are packed into longs for lookup; duplicate positions collapse into one.
        HashSet<Long> packed = new HashSet<>();
        for (BlockPos position : channels) {
            packed.add(Objects.requireNonNull(position, "position").asLong());
        }
        // Rejected before the current scope is touched, so a failed call leaves the thread's state
        // unchanged.
        if (packed.isEmpty()) {
            throw new IllegalArgumentException("positions");
        }

        // Saving the previous scope lets nested runs restore the outer scope instead of clearing
        // it.
        Scope previous = CURRENT.get();
        CURRENT.set(new Scope(level, Set.copyOf(packed)));
        try {
            open.run();
        } finally {
            if (previous == null) {
                // Removes the thread's entry instead of leaving a null value behind.
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    private record Scope(Object level, Set<Long> positions) {
    }
}
