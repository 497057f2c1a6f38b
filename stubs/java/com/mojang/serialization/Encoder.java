// Stand-in for the host's Encoder, written from the project's calls.
package com.mojang.serialization;

/** Writes a value through ops. */
public interface Encoder<A> {
    /**
     * Writes {@code input}. Record (map) encoders add their fields to {@code prefix} when it is a map;
     * the other encoders here write a fresh value and leave {@code prefix} aside.
     */
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }
}
