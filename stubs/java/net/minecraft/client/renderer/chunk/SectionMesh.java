// Stand-in for the host's SectionMesh, written from the project's calls.
package net.minecraft.client.renderer.chunk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * The compiled geometry of one 16×16×16 section: per block (by {@link BlockPos#asLong()}), the model parts it
 * was built with. Their quads are in block-local coordinates (0..1 within the block).
 */
public final class SectionMesh {
    /** The mesh of a section that has none yet or holds nothing to draw. */
    public static final SectionMesh EMPTY = new SectionMesh(Map.of());

    private final Map<Long, List<BlockStateModelPart>> parts;

    public SectionMesh(Map<Long, List<BlockStateModelPart>> parts) {
        this.parts = Map.copyOf(parts);
    }

    public boolean isEmpty() {
        return parts.isEmpty();
    }

    /** The packed positions of the blocks that gave parts. */
    public Set<Long> positions() {
        return parts.keySet();
    }

    public List<BlockStateModelPart> parts(BlockPos pos) {
        return parts.getOrDefault(pos.asLong(), List.of());
    }

    /** Every quad of the block's parts: unculled ones, then those of each face. */
    public List<BakedQuad> quads(BlockPos pos) {
        List<BakedQuad> quads = new ArrayList<>();
        for (BlockStateModelPart part : parts(pos)) {
            quads.addAll(part.getQuads(null));
            for (Direction direction : Direction.values()) quads.addAll(part.getQuads(direction));
        }
        return quads;
    }
}
