/*
 * Sends the client the menu id, furniture position, profile id, the menu index for each native
 * logical slot in logical order, and a required open state. decode checks values as it reads: 1 to
 * 54 slots, each index 0 to 127, and an open state of -1, 0 or 1, throwing
 * IllegalArgumentException otherwise. encode writes the same fields in the same order without
 * these checks.
 */
package com.ixnovik.immersiveloot.adapter.refurbished;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record NativeContextPayload(
        int menuId, BlockPos position, String profileId, List<Integer> menuSlots, int nativeOpenState)
        implements CustomPacketPayload {
    public static final Type<NativeContextPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("b7_loot", "native_context"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeContextPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override public NativeContextPayload decode(RegistryFriendlyByteBuf buffer) {
                    int id = buffer.readVarInt(); BlockPos pos = buffer.readBlockPos();
                    String profile = buffer.readUtf(128); int capacity = buffer.readVarInt();
                    // The count is checked before the list is allocated, so its initial capacity
                    // never exceeds 54.
                    if (capacity < 1 || capacity > 54) throw new IllegalArgumentException(
                            "Invalid native slot count");
                    var slots = new ArrayList<Integer>(capacity);
                    for (int i = 0; i < capacity; i++) { int slot = buffer.readVarInt();
                        if (slot < 0 || slot > 127) throw new IllegalArgumentException(
                                "Invalid native menu slot");
                        slots.add(slot); }
                    // readByte sign-extends, so a -1 written by writeByte comes back as -1 and
                    // passes the range check.
                    int openState = buffer.readByte();
                    if (openState < -1 || openState > 1) throw new IllegalArgumentException(
                            "Invalid native opening state");
                    return new NativeContextPayload(id, pos, profile, slots, openState);
                }
                @Override public void encode(RegistryFriendlyByteBuf buffer, NativeContextPayload p) {
                    buffer.writeVarInt(p.menuId); buffer.writeBlockPos(p.position);
                    buffer.writeUtf(p.profileId, 128); buffer.writeVarInt(p.menuSlots.size());
                    // writeByte keeps only the low 8 bits of nativeOpenState; values -1, 0 and 1
                    // survive unchanged.
                    p.menuSlots.forEach(buffer::writeVarInt); buffer.writeByte(p.nativeOpenState);
                }
            };
    /**
     * The position and slot list are stored as copies, so the sender cannot change them after
     * construction.
     */
    public NativeContextPayload { position = position.immutable(); menuSlots = List.copyOf(menuSlots); }
    @Override public Type<NativeContextPayload> type() { return TYPE; }
}
