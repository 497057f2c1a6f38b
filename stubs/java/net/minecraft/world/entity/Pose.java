// Stand-in for the host's Pose, written from the project's calls.
package net.minecraft.world.entity;

/** How an entity holds itself. */
public enum Pose {
    /**
     * The host has many more poses, such as SLEEPING and DYING.
     */
    STANDING,
    CROUCHING,
    SWIMMING
}
