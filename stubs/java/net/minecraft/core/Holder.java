// Stand-in for the host's Holder, written from the project's calls.
package net.minecraft.core;

/** A reference to a registered value. */
public interface Holder<T> {
    T value();

    /** A registered value found by its id. */
    record Reference<T>(T value) implements Holder<T> {
    }
}
