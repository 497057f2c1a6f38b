// Stand-in for the host's ContainerUser, written from the project's calls.
package net.minecraft.world.entity;

/** Someone who opens containers. */
public interface ContainerUser {
}
