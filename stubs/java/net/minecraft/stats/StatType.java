// Stand-in for the host's StatType, written from the project's calls.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

/** A kind of statistic, with one stat for each value it counts. */
public final class StatType<T> {
    private final Map<T, Stat<T>> stats = new HashMap<>();

    public Stat<T> get(T value) {
        // Stats here hold no type, unlike Minecraft's.
        return stats.computeIfAbsent(value, Stat::new);
    }
}
