// Stand-in for the host's StreamEncoder, written from the project's calls.
package net.minecraft.network.codec;

/** Writes a value to a buffer. */
@FunctionalInterface
public interface StreamEncoder<B, V> {
    void encode(B buffer, V value);
}
