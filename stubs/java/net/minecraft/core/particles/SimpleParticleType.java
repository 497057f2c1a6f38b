// Stand-in for the host's SimpleParticleType, written from the project's calls.
package net.minecraft.core.particles;

/** A particle without settings: the kind is the particle. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(String name) {
        super(name);
    }
}
