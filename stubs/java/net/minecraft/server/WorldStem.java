// Stand-in for the host's WorldStem, written from the project's calls.
package net.minecraft.server;

import net.minecraft.core.LayeredRegistryAccess;

/** What a world is loaded with: its registries. */
public record WorldStem(LayeredRegistryAccess<RegistryLayer> registries) {
}
