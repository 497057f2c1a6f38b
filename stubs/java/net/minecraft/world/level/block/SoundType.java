// Stand-in for the host's SoundType, written from the project's calls.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/** The sounds of a block; the stand-in plays none. */
public final class SoundType {
    public static final SoundType STONE = new SoundType();
    public static final SoundType DEEPSLATE = new SoundType();
    public static final SoundType METAL = new SoundType();

    private SoundType() {
    }

    /** The sound of the block breaking. */
    public SoundEvent getBreakSound() {
        // Fixed here: metal gives the anvil break sound and every other type stone step.
        return this == METAL ? SoundEvents.ANVIL_BREAK : SoundEvents.STONE_STEP;
    }
}
