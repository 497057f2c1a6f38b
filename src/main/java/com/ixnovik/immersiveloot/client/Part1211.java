/*
 * Holds a frozen snapshot of a model's quads, split into quads drawn regardless of culling and
 * batches keyed by cull direction. A part is made either by of, which samples a BakedModel for a
 * block state, or by filling a Builder through add and calling build. Both routes end in the
 * constructor, which copies every list, so later changes to the builder or source lists never
 * reach the part. Readers then ask for one batch with getQuads or for every quad with all.
 */
package com.ixnovik.immersiveloot.client;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jspecify.annotations.Nullable;

/**
 * Immutable model part: unculled quads plus one batch per cullface direction.
 */
public final class Part1211 {
    private final List<BakedQuad> unculled;
    private final Map<Direction, List<BakedQuad>> culled;
    /** Particle sprite; may be null. */
    @Nullable final TextureAtlasSprite particle;
    final boolean ambientOcclusion;

    Part1211(List<BakedQuad> unculled, Map<Direction, List<BakedQuad>> culled,
            @Nullable TextureAtlasSprite particle, boolean ambientOcclusion) {
        // List.copyOf makes immutable copies, so getQuads can hand the lists out directly; it also
        // throws on null quads.
        this.unculled = List.copyOf(unculled);
        // Directions absent from the input stay absent here, and getQuads turns them into an empty
        // list.
        Map<Direction, List<BakedQuad>> frozen = new EnumMap<>(Direction.class);
        culled.forEach((direction, quads) -> frozen.put(direction, List.copyOf(quads)));
        this.culled = frozen;
        this.particle = particle;
        this.ambientOcclusion = ambientOcclusion;
    }

    public List<BakedQuad> getQuads(@Nullable Direction cullFace) {
        return cullFace == null ? unculled : culled.getOrDefault(cullFace, List.of());
    }

    public List<BakedQuad> all() {
        // The result is a new mutable list: unculled quads first, then each direction in
        // Direction.values() order.
        ArrayList<BakedQuad> out = new ArrayList<>(unculled);
        for (Direction direction : Direction.values()) {
            out.addAll(getQuads(direction));
        }
        return out;
    }

    /** Snapshots a baked model's quads, reseeding the RandomSource with the same seed for each cullface. */
    static Part1211 of(BakedModel model, BlockState state, RandomSource random) {
        Builder b = new Builder(model.getParticleIcon(), model.useAmbientOcclusion());
        // One seed is drawn and restored before every getQuads call, so a model that uses the
        // random source answers all seven queries from the same sequence.
        long seed = random.nextLong();
        random.setSeed(seed);
        b.unculled.addAll(model.getQuads(state, null, random, ModelData.EMPTY, null));
        for (Direction direction : Direction.values()) {
            random.setSeed(seed);
            // computeIfAbsent creates a list even for a face with no quads, so every direction
            // ends up with a key.
            b.culled.computeIfAbsent(direction, d -> new ArrayList<>())
                    .addAll(model.getQuads(state, direction, random, ModelData.EMPTY, null));
        }
        return b.build();
    }

    /**
     * Mutable collector whose lists the part's constructor copies, so a builder can keep growing
     * after build without changing parts it already made.
     */
    static final class Builder {
        final List<BakedQuad> unculled = new ArrayList<>();
        final Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
        @Nullable final TextureAtlasSprite particle;
        final boolean ambientOcclusion;

        Builder(@Nullable TextureAtlasSprite particle, boolean ambientOcclusion) {
            this.particle = particle;
            this.ambientOcclusion = ambientOcclusion;
        }

        /**
         * A null cull face sends the quad to the unculled list; returning this allows chained
         * adds.
         */
        Builder add(@Nullable Direction cullFace, BakedQuad quad) {
            if (cullFace == null) {
                unculled.add(quad);
            } else {
                culled.computeIfAbsent(cullFace, d -> new ArrayList<>()).add(quad);
            }
            return this;
        }

        Part1211 build() {
            return new Part1211(unculled, culled, particle, ambientOcclusion);
        }
    }
}
