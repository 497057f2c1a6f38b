// Stand-in for the host's ParticleTypes, written from the project's calls.
package net.minecraft.core.particles;

/** The host's particles that the project shows. */
public final class ParticleTypes {
    public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>("block");
    public static final SimpleParticleType CAMPFIRE_SIGNAL_SMOKE = new SimpleParticleType("campfire_signal_smoke");

    private ParticleTypes() {
    }
}
