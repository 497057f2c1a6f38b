// Stand-in for the host's MapLike, written from the project's calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.stream.Stream;

/** A read-only view of one map value of a format. */
public interface MapLike<T> {
    /** The value under {@code key}, or null when there is none. */
    T get(String key);

    /** Every entry, keys given as values of the format (strings). */
    Stream<Pair<T, T>> entries();
}
