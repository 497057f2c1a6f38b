// Stand-in for the host's DustParticleOptions, written from the project's calls.
package net.minecraft.core.particles;

/** Coloured dust of a size. */
public record DustParticleOptions(int color, float scale) implements ParticleOptions {
}
