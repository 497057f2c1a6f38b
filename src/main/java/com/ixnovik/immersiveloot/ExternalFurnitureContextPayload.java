/*
 * Carries, for an open external furniture menu, its id, block position, profile id, compartment,
 * and which menu slot indices map to storage and which to the player inventory. The compact
 * constructor enforces every bound on construction, whether built locally or decoded, so an
 * encodable instance always decodes again. The codec writes fields in a fixed order and decode
 * reads them back in the same order, checking list sizes before reading entries.
 */
package com.ixnovik.immersiveloot;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Slot layout of an open external furniture menu. */
public record ExternalFurnitureContextPayload(int menuId, BlockPos position,
                                              String profileId, int compartment,
                                              List<Integer> storageMenuSlots,
                                              List<Integer> playerMenuSlots)
    implements CustomPacketPayload {
    /**
     * Storage lists hold 1 to 128 indices.
     */
    private static final int MAX_STORAGE_SLOTS = 128;
    /**
     * The player list must hold exactly 36 indices.
     */
    private static final int PLAYER_SLOTS = 36;
    /**
     * Largest menu slot index accepted in either list.
     */
    private static final int MAX_MENU_INDEX = 2047;
    public static final Type<ExternalFurnitureContextPayload> TYPE = new Type<>(
        Identifier.fromNamespaceAndPath("b7_loot", "external_furniture_context"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ExternalFurnitureContextPayload>
        STREAM_CODEC = new StreamCodec<>() {
            @Override public ExternalFurnitureContextPayload decode(RegistryFriendlyByteBuf buffer) {
                int id = buffer.readVarInt();
                BlockPos position = buffer.readBlockPos();
                // Profile ids are limited to 128 characters, matching the constructor's limit and
                // encode.
                String profile = buffer.readUtf(128);
                int compartment = buffer.readVarInt();
                // Sizes are checked here before any entries are read; index values are validated
                // by the constructor.
                List<Integer> storage = readIndices(buffer, 1, MAX_STORAGE_SLOTS);
                List<Integer> player = readIndices(buffer, PLAYER_SLOTS, PLAYER_SLOTS);
                return new ExternalFurnitureContextPayload(id, position, profile, compartment,
                    storage, player);
            }
            @Override public void encode(RegistryFriendlyByteBuf buffer,
                                         ExternalFurnitureContextPayload value) {
                buffer.writeVarInt(value.menuId()); buffer.writeBlockPos(value.position());
                buffer.writeUtf(value.profileId(), 128);
                buffer.writeVarInt(value.compartment());
                writeIndices(buffer, value.storageMenuSlots());
                writeIndices(buffer, value.playerMenuSlots());
            }
        };

    /**
     * Rejects a negative menu id, a blank or over-long profile id, a compartment outside 0–255,
     * bad slot lists, and any index appearing in both lists, for example storage [0..26] with
     * player [5, 27..61] fails on 5.
     */
    public ExternalFurnitureContextPayload {
        if (menuId < 0) throw new IllegalArgumentException("Invalid external menu id");
        position = Objects.requireNonNull(position, "position").immutable();
        profileId = Objects.requireNonNull(profileId, "profileId");
        if (profileId.isBlank() || profileId.length() > 128) {
            throw new IllegalArgumentException("Invalid external furniture profile id");
        }
        if (compartment < 0 || compartment > 255) {
            throw new IllegalArgumentException("Invalid external furniture compartment");
        }
        // Replaces each list with an unmodifiable copy, so the record never holds caller-owned
        // lists.
        storageMenuSlots = checked(storageMenuSlots, 1, MAX_STORAGE_SLOTS, "storage");
        playerMenuSlots = checked(playerMenuSlots, PLAYER_SLOTS, PLAYER_SLOTS, "player");
        HashSet<Integer> used = new HashSet<>(storageMenuSlots);
        for (int slot : playerMenuSlots) {
            if (!used.add(slot)) throw new IllegalArgumentException(
                "External storage and player slot mappings overlap");
        }
    }
    @Override public Type<ExternalFurnitureContextPayload> type() { return TYPE; }
    /**
     * Reads a var-int count then that many var-int indices, throwing IllegalArgumentException if
     * the count is outside [minimum, maximum].
     */
    private static List<Integer> readIndices(RegistryFriendlyByteBuf buffer,
                                             int minimum, int maximum) {
        int size = buffer.readVarInt();
        if (size < minimum || size > maximum) {
            throw new IllegalArgumentException("Invalid external slot mapping size");
        }
        ArrayList<Integer> indices = new ArrayList<>(size);
        for (int index = 0; index < size; index++) indices.add(buffer.readVarInt());
        return List.copyOf(indices);
    }
    private static void writeIndices(RegistryFriendlyByteBuf buffer, List<Integer> indices) {
        buffer.writeVarInt(indices.size()); indices.forEach(buffer::writeVarInt);
    }
    /**
     * Copies the list, then requires its size in [minimum, maximum] and each entry non-null,
     * within 0–2047 and not repeated in the same list.
     */
    private static List<Integer> checked(List<Integer> indices, int minimum,
                                         int maximum, String label) {
        List<Integer> copy = List.copyOf(Objects.requireNonNull(indices, label + "MenuSlots"));
        if (copy.size() < minimum || copy.size() > maximum) {
            throw new IllegalArgumentException("Invalid external " + label + " slot count");
        }
        HashSet<Integer> unique = new HashSet<>();
        for (Integer index : copy) {
            if (index == null || index < 0 || index > MAX_MENU_INDEX || !unique.add(index)) {
                throw new IllegalArgumentException("Invalid external " + label + " menu slot");
            }
        }
        return copy;
    }
}
