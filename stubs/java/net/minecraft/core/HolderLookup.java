// Stand-in for the host's HolderLookup, written from the project's calls.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

import net.minecraft.resources.RegistryOps;

/** Access to registered values while reading data. */
public interface HolderLookup {
    /** The registries as seen by the reader. The stand-in reads from the built-in registries directly. */
    interface Provider {
        default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
            return new RegistryOps<>(ops);
        }
    }
}
