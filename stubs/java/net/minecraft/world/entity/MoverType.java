// Stand-in for the host's MoverType, written from the project's calls.
package net.minecraft.world.entity;

/** What moves an entity. */
public enum MoverType {
    /**
     * The host also has PISTON, SHULKER and SHULKER_BOX.
     */
    SELF,
    PLAYER
}
