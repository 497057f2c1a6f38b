// Stand-in for the host's Filterable, written from the project's calls.
package net.minecraft.server.network;

import java.util.Optional;

/** A text as written, and as filtered for players who filter text; passed through, both are the same. */
public record Filterable<T>(T raw, Optional<T> filtered) {
    public static <T> Filterable<T> passThrough(T value) {
        return new Filterable<>(value, Optional.empty());
    }
}
