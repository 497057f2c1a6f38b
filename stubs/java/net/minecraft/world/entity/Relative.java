// Stand-in for the host's Relative, written from the project's calls.
package net.minecraft.world.entity;

/** Which parts of a teleport are relative to where the entity was. */
public enum Relative {
    /**
     * The host also has DELTA_X, DELTA_Y, DELTA_Z and ROTATE_DELTA.
     */
    X,
    Y,
    Z,
    Y_ROT,
    X_ROT
}
