// Stand-in for the host's SoundType, written from the project's calls.
package net.minecraft.world.level.block;

/** The sounds of a block; the stand-in plays none. */
public final class SoundType {
    public static final SoundType STONE = new SoundType();
    public static final SoundType DEEPSLATE = new SoundType();

    private SoundType() {
    }
}
