// Stand-in for the host's LightLayer, written from the project's calls.
package net.minecraft.world.level;

/** The two kinds of light a position has. */
public enum LightLayer {
    SKY,
    BLOCK
}
