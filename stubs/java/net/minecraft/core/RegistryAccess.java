// Stand-in for the host's RegistryAccess, written from the project's calls.
package net.minecraft.core;

/** The registries of a world. The stand-in's world has only the built-in ones. */
public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {
    };
}
