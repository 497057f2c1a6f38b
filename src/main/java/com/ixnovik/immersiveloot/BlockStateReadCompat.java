/*
 * Decodes a block state from either a bare identifier string or a map, turning the legacy keys
 * Name and Properties into id and properties before the vanilla BlockState.CODEC decodes it.
 * Encoding uses the vanilla codec directly. Unparseable or unregistered ids, and conflicting old
 * and new keys, end in an error result rather than a fallback.
 */
package com.ixnovik.immersiveloot;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Decoder;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Liest Blockzustände im aktuellen ({@code id}/{@code properties}) und im alten
 * ({@code Name}/{@code Properties}) Format; unbekannte Blöcke sind ein Fehler. Geschrieben
 * wird mit dem Vanilla-Codec.
 */
public final class BlockStateReadCompat {
    private BlockStateReadCompat() {}

    public static final Codec<BlockState> CODEC = Codec.of(BlockState.CODEC, new Decoder<>() {
        @Override
        public <T> DataResult<Pair<BlockState, T>> decode(DynamicOps<T> ops, T input) {
            // A plain string input is treated as a bare block id: it is checked against the
            // registry and then decoded unchanged by the vanilla codec.
            var id = ops.getStringValue(input).result();
            if (id.isPresent()) {
                String value = id.get();
                Identifier key = Identifier.tryParse(value);
                if (key != null && BuiltInRegistries.BLOCK.containsKey(key)) return BlockState.CODEC.decode(ops, input);
                return DataResult.error(() -> "Unknown block-state identifier: " + value);
            }

            // If the input is not a map, getMap fails and flatMap passes that error on unchanged.
            return ops.getMap(input).flatMap(map -> {
                T modernId = map.get("id");
                T legacyId = map.get("Name");
                // When both keys are present they must be equal: id "a:b" with Name "a:c" fails,
                // while identical values pass.
                if (modernId != null && legacyId != null && !modernId.equals(legacyId)) {
                    return DataResult.error(() ->
                        "Conflicting current/legacy block-state identifiers");
                }
                T blockId = modernId != null ? modernId : legacyId;
                if (blockId == null) {
                    return DataResult.error(() -> "Block-state identifier missing (expected id or legacy Name)");
                }

                return ops.getStringValue(blockId).flatMap(value -> {
                    Identifier key = Identifier.tryParse(value);
                    if (key == null || !BuiltInRegistries.BLOCK.containsKey(key)) {
                        return DataResult.error(() -> "Unknown block-state identifier: " + value);
                    }
                    // Name is removed and id is set to the chosen value, so the vanilla codec sees
                    // only the current key.
                    T normalized = ops.set(ops.remove(input, "Name"), "id", blockId);
                    T modernProps = map.get("properties");
                    T legacyProps = map.get("Properties");
                    // Properties follow the same rule: if both keys are present they must match,
                    // and the chosen map ends up under "properties" only.
                    if (modernProps != null && legacyProps != null && !modernProps.equals(legacyProps)) {
                        return DataResult.error(() ->
                            "Conflicting current/legacy state properties: " + value);
                    }
                    T props = modernProps != null ? modernProps : legacyProps;
                    normalized = ops.remove(normalized, "Properties");
                    if (props != null) normalized = ops.set(normalized, "properties", props);
                    return BlockState.CODEC.decode(ops, normalized);
                });
            });
        }
    });
}
