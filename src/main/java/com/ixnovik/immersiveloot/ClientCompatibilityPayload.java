/*
 * Carries a revision number and a map from profile name to state hash from server to client as a
 * custom network payload. The stream codec writes the revision as a var-long, then the pair count
 * as a var-int, then each pair as two length-capped UTF strings, and decoding reads them back in
 * the same order. Both directions reject manifests over 4096 entries. Decoding also rejects a
 * negative count and any repeated profile name.
 */
package com.ixnovik.immersiveloot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Shared compatible profile manifest from server to supported client. */
public record ClientCompatibilityPayload(
        long revision,
        Map<String, String> profiles) implements CustomPacketPayload {

    public static final Type<ClientCompatibilityPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("b7_loot", "compatible_profiles"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientCompatibilityPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ClientCompatibilityPayload decode(RegistryFriendlyByteBuf input) {
                    long revision = input.readVarLong();
                    int size = input.readVarInt();
                    // The count is checked before the loop, so a malformed or negative var-int
                    // fails at once instead of driving thousands of string reads.
                    if (size < 0 || size > 4096) {
                        throw new IllegalArgumentException("Invalid compatibility manifest length");
                    }
                    final var profiles = new HashMap<String, String>();
                    for (int index = 0; index < size; index++) {
                        // The caps of 128 and 64 characters must match those used in encode, or
                        // valid manifests would fail to decode.
                        final String profile = input.readUtf(128);
                        final String stateHash = input.readUtf(64);
                        // The put result is never null for a new key, because decoded strings are
                        // not null, so a non-null result means the profile name was already read.
                        if (profiles.put(profile, stateHash) != null) {
                            throw new IllegalArgumentException("Duplicate compatibility identity");
                        }
                    }
                    return new ClientCompatibilityPayload(revision, Map.copyOf(profiles));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf output, ClientCompatibilityPayload payload) {
                    // This mirrors the decoder's 4096 limit, so the encoder throws before sending
                    // a manifest the client would reject.
                    if (payload.profiles.size() > 4096) {
                        throw new IllegalArgumentException("Compatibility manifest too large");
                    }
                    output.writeVarLong(payload.revision);
                    output.writeVarInt(payload.profiles.size());
                    // Iteration order does not matter because the decoder rebuilds a map and
                    // checks only for duplicates.
                    payload.profiles.forEach((profile, stateHash) -> {
                        output.writeUtf(profile, 128);
                        output.writeUtf(stateHash, 64);
                    });
                }
            };

    public ClientCompatibilityPayload {
        // Map.copyOf gives the record an unmodifiable copy and throws on null keys or values.
        profiles = Map.copyOf(profiles);
    }

    @Override
    public Type<ClientCompatibilityPayload> type() {
        return TYPE;
    }
}
