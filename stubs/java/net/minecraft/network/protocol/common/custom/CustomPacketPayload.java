// Stand-in for the host's CustomPacketPayload, written from the project's calls.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

/** A mod's own message between server and client, sent with the stream codec registered for its type. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The id of a payload type. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
