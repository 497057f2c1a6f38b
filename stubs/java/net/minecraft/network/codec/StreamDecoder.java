// Stand-in for the host's StreamDecoder, written from the project's calls.
package net.minecraft.network.codec;

/** Reads a value from a buffer. */
@FunctionalInterface
public interface StreamDecoder<B, V> {
    V decode(B buffer);
}
