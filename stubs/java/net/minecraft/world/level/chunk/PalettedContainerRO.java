// Stand-in for the host's PalettedContainerRO, written from the project's calls.
package net.minecraft.world.level.chunk;

/** The read side of a section's 16x16x16 values, by section-local coordinates. */
public interface PalettedContainerRO<T> {
    T get(int x, int y, int z);
}
