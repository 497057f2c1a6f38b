// Stand-in for the host's QuadCollection, written from the project's calls.
package net.minecraft.client.resources.model.geometry;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import net.minecraft.core.Direction;

/** Baked quads: the unculled ones, and per face those hidden when the neighbour on that face covers it. */
public final class QuadCollection {
    private final List<BakedQuad> all;
    private final List<BakedQuad> unculled;
    private final Map<Direction, List<BakedQuad>> culled;

    private QuadCollection(List<BakedQuad> all, List<BakedQuad> unculled, Map<Direction, List<BakedQuad>> culled) {
        this.all = all;
        this.unculled = unculled;
        this.culled = culled;
    }

    /** Every quad, in the order added. */
    public List<BakedQuad> getAll() {
        return all;
    }

    /** The unculled quads (side null) or those culled by the side. */
    public List<BakedQuad> getQuads(@Nullable Direction side) {
        return side == null ? unculled : culled.getOrDefault(side, List.of());
    }

    /** Collects quads into a collection. */
    public static final class Builder {
        private final List<BakedQuad> all = new ArrayList<>();
        private final List<BakedQuad> unculled = new ArrayList<>();
        private final Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);

        public Builder addUnculledFace(BakedQuad quad) {
            all.add(quad);
            unculled.add(quad);
            return this;
        }

        public Builder addCulledFace(Direction side, BakedQuad quad) {
            all.add(quad);
            culled.computeIfAbsent(side, ignored -> new ArrayList<>()).add(quad);
            return this;
        }

        public QuadCollection build() {
            Map<Direction, List<BakedQuad>> sides = new EnumMap<>(Direction.class);
            culled.forEach((side, quads) -> sides.put(side, List.copyOf(quads)));
            return new QuadCollection(List.copyOf(all), List.copyOf(unculled), sides);
        }
    }
}
