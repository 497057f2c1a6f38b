// Stand-in for the host's ParticleType, written from the project's calls.
package net.minecraft.core.particles;

/** A kind of particle. */
public record ParticleType<T extends ParticleOptions>(String name) {
}
