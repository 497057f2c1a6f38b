// Stand-in for the host's ClientAvatarEntity, written from the project's calls.
package net.minecraft.client.entity;

/** A client-side entity drawn as a player. */
public interface ClientAvatarEntity {
}
