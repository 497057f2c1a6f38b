// Stand-in for the host's BlockParticleOption, written from the project's calls.
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

/** Bits of a block flying about. */
public record BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) implements ParticleOptions {
}
