// Stand-in for the host's Decoder, written from the project's calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

/** Reads a value through ops; the pair holds the value and the input left over. */
public interface Decoder<A> {
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }
}
