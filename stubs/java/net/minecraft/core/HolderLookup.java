// Stand-in for the host's HolderLookup, written from the project's calls.
package net.minecraft.core;

/** Access to registered values while reading data. */
public interface HolderLookup {
    /** The registries as seen by the reader. The stand-in reads from the built-in registries directly. */
    interface Provider {
    }
}
