// Stand-in for the host's Packet, written from the project's calls.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** A message handled by the listener on the receiving side. */
@FunctionalInterface
public interface Packet<T extends PacketListener> {
    void handle(T listener);
}
