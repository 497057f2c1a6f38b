// Stand-in for the host's RegistryLayer, written from the project's calls.
package net.minecraft.server;

import net.minecraft.core.LayeredRegistryAccess;

/** The layers of a world's registries. */
public enum RegistryLayer {
    /**
     * The game also has WORLDGEN, DIMENSIONS and RELOADABLE layers.
     */
    STATIC;

    public static LayeredRegistryAccess<RegistryLayer> createRegistryAccess() {
        return new LayeredRegistryAccess<>();
    }
}
