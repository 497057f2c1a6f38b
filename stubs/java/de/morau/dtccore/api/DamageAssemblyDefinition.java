// Stand-in for the b7_core mod's DamageAssemblyDefinition, written from the project's calls.
package de.morau.dtccore.api;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

/**
 * The blocks that share one pool of hit points: the master keeps the record, the parts take the hits.
 * maxHp is in whole hit points (1000 milli-HP each).
 */
public record DamageAssemblyDefinition(BlockPos master, List<BlockPos> parts, Kind kind, Direction facing,
        int width, int height, int depth, int maxHp, Identifier holeProfile, Identifier materialProfile,
        int version) {
    public DamageAssemblyDefinition {
        parts = List.copyOf(parts);
    }

    /** How the parts are laid out. */
    public enum Kind {
        SINGLE_BLOCK
    }
}
