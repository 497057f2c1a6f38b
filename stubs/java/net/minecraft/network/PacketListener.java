// Stand-in for the host's PacketListener, written from the project's calls.
package net.minecraft.network;

/** The receiving end of a connection. */
public interface PacketListener {
}
