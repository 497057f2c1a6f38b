// Stand-in for the host's ParticleOptions, written from the project's calls.
package net.minecraft.core.particles;

/** A particle to show, with its settings. */
public interface ParticleOptions {
}
