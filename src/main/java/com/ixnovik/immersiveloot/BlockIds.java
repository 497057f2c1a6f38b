/*
 * Maps a block id string to the id that the block registry reports for that block. It returns the
 * input unchanged when the string doesn't parse, names no registered block, or any lookup throws.
 */
package com.ixnovik.immersiveloot;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Führt Blockkennungen auf die aktuell registrierte Kennung zurück; unbekannte oder
 * ungültige Kennungen bleiben unverändert.
 */
public final class BlockIds {
    private BlockIds() {}

    public static String canonical(String legacyId) {
        try {
            Identifier id = Identifier.tryParse(legacyId);
            if (id == null) return legacyId;
            Block block = BuiltInRegistries.BLOCK.getValue(id);
            // An AIR result for an id whose path isn't "air" is treated as unregistered, so the
            // input is kept.
            if (block == Blocks.AIR && !id.getPath().equals("air")) return legacyId;
            String modern = BuiltInRegistries.BLOCK.getKey(block).toString();
            return modern.equals(legacyId) ? legacyId : modern;
        } catch (LinkageError | RuntimeException e) {
            return legacyId;
        }
    }
}
