// Stand-in for the host's LevelAccessor, written from the project's calls.
package net.minecraft.world.level;

/** A level as seen by code that may run during world generation or in play. */
public interface LevelAccessor extends BlockGetter {
}
