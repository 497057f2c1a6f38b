// Stand-in for the host's LayeredRegistryAccess, written from the project's calls.
package net.minecraft.core;

/** The registries of a world, in layers. The stand-in's worlds have only the built-in registries. */
public final class LayeredRegistryAccess<T> {
}
