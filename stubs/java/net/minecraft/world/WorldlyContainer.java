// Stand-in for the host's WorldlyContainer, written from the project's calls.
package net.minecraft.world;

/** A container that hoppers and the like reach only through some slots, by the face they come from. */
public interface WorldlyContainer extends Container {
}
