// Stand-in for the host's EntityDimensions, written from the project's calls.
package net.minecraft.world.entity;

/** The size of an entity's box and the height of its eyes. */
public record EntityDimensions(float width, float height, float eyeHeight) {
}
