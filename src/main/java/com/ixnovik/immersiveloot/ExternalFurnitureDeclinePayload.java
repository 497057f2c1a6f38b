/*
 * Carries the id of an external furniture menu whose UI was declined, or -1 for no menu, as a
 * single var-int on the wire.
 */
package com.ixnovik.immersiveloot;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Reports that the external furniture UI was declined for a menu, or for none. */
public record ExternalFurnitureDeclinePayload(int menuId) implements CustomPacketPayload {
    /**
     * Sentinel meaning the decline refers to no menu.
     */
    public static final int NO_MENU = -1;
    public static final Type<ExternalFurnitureDeclinePayload> TYPE = new Type<>(
        Identifier.fromNamespaceAndPath("b7_loot", "external_furniture_decline"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ExternalFurnitureDeclinePayload>
        STREAM_CODEC = new StreamCodec<>() {
            @Override public ExternalFurnitureDeclinePayload decode(RegistryFriendlyByteBuf buffer) {
                return new ExternalFurnitureDeclinePayload(buffer.readVarInt());
            }
            @Override public void encode(RegistryFriendlyByteBuf buffer,
                                         ExternalFurnitureDeclinePayload value) {
                buffer.writeVarInt(value.menuId());
            }
        };
    /**
     * Accepts -1 and any non-negative id; anything below -1 throws, including values decoded from
     * the buffer.
     */
    public ExternalFurnitureDeclinePayload {
        if (menuId < NO_MENU) throw new IllegalArgumentException("Invalid declined external menu id");
    }
    /**
     * True only for the NO_MENU sentinel.
     */
    public boolean noMenu() { return menuId == NO_MENU; }
    @Override public Type<ExternalFurnitureDeclinePayload> type() { return TYPE; }
}
