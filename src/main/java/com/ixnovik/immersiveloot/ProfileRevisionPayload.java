/*
 * Network payload carrying a revision and a map from profile id to planner. The codec writes the
 * revision as a VarLong, then the entry count as a VarInt, then each id (at most 128 characters)
 * followed by its planner (at most 64). Decoding rejects counts outside 0..4096 and any repeated
 * id. The compact constructor stores an immutable copy of the map.
 */
package com.ixnovik.immersiveloot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ProfileRevisionPayload(long revision, Map<String, String> profiles)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ProfileRevisionPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    Identifier.fromNamespaceAndPath("b7_loot", "profile_revision"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ProfileRevisionPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ProfileRevisionPayload decode(RegistryFriendlyByteBuf buffer) {
                    long revision = buffer.readVarLong();
                    int count = buffer.readVarInt();
                    // The count is checked before the read loop, so an out-of-range length never
                    // drives the loop.
                    if (count < 0 || count > 4096)
                        throw new IllegalArgumentException("Invalid compatibility manifest length");
                    var profiles = new HashMap<String, String>();
                    for (int index = 0; index < count; index++) {
                        String id = buffer.readUtf(128);
                        String planner = buffer.readUtf(64);
                        // put returns the earlier value for a repeated id, and that turns the
                        // repeat into an exception.
                        if (profiles.put(id, planner) != null)
                            throw new IllegalArgumentException("Duplicate compatibility identity");
                    }
                    return new ProfileRevisionPayload(revision, Map.copyOf(profiles));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, ProfileRevisionPayload payload) {
                    // Enforces the same 4096-entry cap on the writing side that decode applies
                    // when reading.
                    if (payload.profiles.size() > 4096)
                        throw new IllegalArgumentException("Compatibility manifest too large");
                    buffer.writeVarLong(payload.revision);
                    buffer.writeVarInt(payload.profiles.size());
                    payload.profiles.forEach((id, planner) -> {
                        // The 128 and 64 limits match those passed to readUtf in decode.
                        buffer.writeUtf(id, 128);
                        buffer.writeUtf(planner, 64);
                    });
                }
            };

    public ProfileRevisionPayload {
        // Map.copyOf gives an immutable map and throws on null keys or values.
        profiles = Map.copyOf(profiles);
    }

    @Override
    public CustomPacketPayload.Type<ProfileRevisionPayload> type() {
        return TYPE;
    }
}
