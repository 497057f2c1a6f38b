/*
 * Recognizes multiblock furniture in the world. An anchor block whose state matches one of a
 * profile's variants fixes a quadrant yaw, and each assembly part must then sit at its rotated
 * offset with the expected block id and facing. candidates gathers every profile and anchor pair
 * that could explain a position, trying it both as an anchor and as a part. resolve accepts only
 * when exactly one such pair exists and every position of that match independently resolves back
 * to it; availability and valid are built on resolve. view and state reduce world block states to
 * plain string maps, so the matching runs against any View.
 */
package com.ixnovik.immersiveloot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

/** Rotational multiblock validation. */
public final class FurnitureAssembly {
    private FurnitureAssembly() {
    }

    /**
     * Rotates an offset about the Y axis by a multiple of 90 degrees, normalized with floorMod so
     * -90 acts as 270; for example yaw 90 turns (1,0,0) into (0,0,1), and any other angle throws.
     */
    public static BlockPos rotate(BlockPos value, int yaw) {
        return switch (Math.floorMod(yaw, 360)) {
            case 0 -> value;
            case 90 -> new BlockPos(-value.getZ(), value.getY(), value.getX());
            case 180 -> new BlockPos(-value.getX(), value.getY(), -value.getZ());
            case 270 -> new BlockPos(value.getZ(), value.getY(), -value.getX());
            default -> throw new IllegalArgumentException("Assembly yaw must be a quadrant");
        };
    }

    /**
     * Uses the same quadrant formulas as the BlockPos overload; insideSelector calls it with a
     * negated yaw to undo a rotation.
     */
    public static Vec3 rotate(Vec3 value, int yaw) {
        return switch (Math.floorMod(yaw, 360)) {
            case 0 -> value;
            case 90 -> new Vec3(-value.z, value.y, value.x);
            case 180 -> new Vec3(-value.x, value.y, -value.z);
            case 270 -> new Vec3(value.z, value.y, -value.x);
            default -> throw new IllegalArgumentException("Assembly yaw must be a quadrant");
        };
    }

    /**
     * Rotates origin around the block centre (0.5, 0, 0.5), then adds a pixel offset divided by
     * 16; pixels needs at least three entries, so origin (0,0,0) at yaw 180 becomes (1,0,1) before
     * the offset.
     */
    public static Vec3 modelPoint(Vec3 origin, double[] pixels, int yaw) {
        return rotate(origin.subtract(.5, 0, .5), yaw).add(.5, 0, .5)
                .add(pixels[0] / 16, pixels[1] / 16, pixels[2] / 16);
    }

    /**
     * Groups every assembly part of every profile under the part's block id, so a block lookup
     * lists each profile and part it could be; a profile using one block for two parts adds two
     * candidates, and the result is fully immutable.
     */
    public static Map<String, List<Candidate>> index(Collection<FurnitureProfile> profiles) {
        Map<String, List<Candidate>> ordered = new HashMap<>();
        profiles.forEach(profile -> profile.assembly().parts().forEach(part -> ordered
                .computeIfAbsent(part.blockId(), unused -> new ArrayList<>())
                .add(new Candidate(profile, part))));
        ordered.replaceAll((blockId, candidates) -> List.copyOf(candidates));
        return Map.copyOf(ordered);
    }

    /**
     * A null state means unknown: positions in unloaded chunks of a Level, or positions that make
     * the getter throw IndexOutOfBoundsException, are reported as absent instead of read.
     */
    public static View view(BlockGetter getter) {
        return pos -> {
            if (getter instanceof Level level && !level.hasChunkAt(pos)) {
                return null;
            }
            try {
                return state(getter.getBlockState(pos));
            } catch (IndexOutOfBoundsException ex) {
                return null;
            }
        };
    }

    /**
     * Produces the registry id plus each property name mapped to its serialized value, for example
     * {facing=north, waterlogged=false}.
     */
    public static State state(BlockState value) {
        Map<String, String> properties = new HashMap<>();
        for (Property<?> property : value.getProperties()) {
            properties.put(property.getName(), value(value, property));
        }
        return new State(
                BuiltInRegistries.BLOCK.getKey(value.getBlock()).toString(),
                Map.copyOf(properties));
    }

    /**
     * The generic parameter ties the property to its value type so getName accepts the value read
     * from the state.
     */
    private static <T extends Comparable<T>> String value(BlockState value, Property<T> property) {
        return property.getName(value.getValue(property));
    }

    /**
     * Returns the yaw of the first variant whose listed properties all equal the state's; a
     * variant listing no properties matches any state of the block, so variant order decides ties.
     */
    private static Integer yaw(FurnitureProfile profile, State state) {
        if (state == null || !profile.blockId().equals(state.blockId())) {
            return null;
        }
        for (FurnitureProfile.Variant variant : profile.variants()) {
            if (variant.properties().entrySet().stream().allMatch(
                    entry -> entry.getValue().equals(state.properties().get(entry.getKey())))) {
                return Math.floorMod(variant.y(), 360);
            }
        }
        return null;
    }

    /**
     * Maps horizontal facing onto the variant yaw convention; a missing or non-horizontal facing
     * gives -1, which no floorMod result equals, so such a part never matches.
     */
    private static int facing(State state) {
        if (state == null) {
            return -1;
        }
        return switch (state.properties().getOrDefault("facing", "")) {
            case "north" -> 0;
            case "east" -> 90;
            case "south" -> 180;
            case "west" -> 270;
            default -> -1;
        };
    }

    /**
     * Example: anchor yaw 90, part offset (1,0,0) with relativeY 90 puts the part at anchor plus
     * (0,0,1) and requires it to face south (180); the first failing part rejects the whole match.
     */
    private static Match complete(View view, BlockPos anchor, FurnitureProfile profile) {
        Integer yaw = yaw(profile, view.state(anchor));
        if (yaw == null) {
            return null;
        }
        List<Located> partners = new ArrayList<>();
        for (FurnitureProfile.AssemblyPart part : profile.assembly().parts()) {
            BlockPos position = anchor.offset(rotate(part.offset(), yaw));
            State state = view.state(position);
            // Parts carrying any property besides facing and waterlogged are rejected.
            if (state == null || !Set.of("facing", "waterlogged").containsAll(state.properties().keySet())
                    || !part.blockId().equals(state.blockId())
                    || facing(state) != Math.floorMod(yaw + part.relativeY(), 360)) {
                return null;
            }
            partners.add(new Located(part, position));
        }
        return new Match(profile, anchor.immutable(), yaw, List.copyOf(partners));
    }

    /**
     * Keys matches by profile id and anchor, so the same assembly reached through the anchor route
     * and through one or more part routes counts once.
     */
    private static Map<Identity, Match> candidates(View view, BlockPos position,
            ProfileRegistry.Snapshot snapshot) {
        State state = view.state(position);
        if (state == null) {
            return Map.of();
        }
        Map<Identity, Match> matches = new HashMap<>();
        // Route one treats the position as the anchor; profiles without parts are skipped, so
        // single blocks never produce a match here.
        for (FurnitureProfile profile : snapshot.byBlock().getOrDefault(state.blockId(), List.of())) {
            if (profile.assembly().parts().isEmpty()) {
                continue;
            }
            Match match = complete(view, position, profile);
            if (match != null) {
                matches.put(new Identity(profile.id(), position), match);
            }
        }
        // Route two treats the position as a part: for each distinct variant yaw where its facing
        // fits, the anchor is back-computed by subtracting the rotated offset and then checked in
        // full.
        for (Candidate candidate : snapshot.assemblyParts().getOrDefault(state.blockId(), List.of())) {
            for (Integer yaw : candidate.profile().variants().stream()
                    .map(variant -> Math.floorMod(variant.y(), 360)).distinct().toList()) {
                if (facing(state) != Math.floorMod(yaw + candidate.part().relativeY(), 360)) {
                    continue;
                }
                BlockPos anchor = position.subtract(rotate(candidate.part().offset(), yaw));
                Match match = complete(view, anchor, candidate.profile());
                // Only keep matches whose anchor variant has the yaw that was tried.
                if (match != null && match.yaw() == yaw) {
                    matches.put(new Identity(candidate.profile().id(), anchor), match);
                }
            }
        }
        return matches;
    }

    /**
     * An empty or ambiguous candidate set yields empty, so a block that two assemblies could claim
     * is treated as unassembled.
     */
    public static Optional<Match> resolve(View view, BlockPos position, ProfileRegistry.Snapshot snapshot) {
        Map<Identity, Match> candidates = candidates(view, position, snapshot);
        if (candidates.size() != 1) {
            return Optional.empty();
        }
        Match match = candidates.values().iterator().next();
        Identity identity = new Identity(match.profile().id(), match.anchor());
        // Every part must independently identify the same anchor.
        for (BlockPos pos : match.positions()) {
            // positions includes the anchor, so it is rechecked too, costing one candidates call
            // per position.
            Map<Identity, Match> partCandidates = candidates(view, pos, snapshot);
            if (partCandidates.size() != 1 || !partCandidates.containsKey(identity)) {
                return Optional.empty();
            }
        }
        return Optional.of(match);
    }

    /**
     * Selects the client or server profile snapshot from the level's side.
     */
    public static Optional<Match> resolve(Level level, BlockPos position) {
        return resolve(view(level), position,
                level.isClientSide() ? ProfileRegistry.clientSnapshot() : ProfileRegistry.serverSnapshot());
    }

    /**
     * Check order matters: an unloaded or wrongly stated anchor is INVALID, any unloaded part
     * position is WAITING_FOR_PARTNERS, a profile without parts is VALID, and otherwise resolve
     * must land on this exact anchor and profile.
     */
    public static Availability availability(View view, Predicate<BlockPos> loaded, BlockPos anchor,
            FurnitureProfile profile, ProfileRegistry.Snapshot snapshot) {
        if (!loaded.test(anchor)) {
            return Availability.INVALID;
        }
        Integer yaw = yaw(profile, view.state(anchor));
        if (yaw == null) {
            return Availability.INVALID;
        }
        for (FurnitureProfile.AssemblyPart part : profile.assembly().parts()) {
            if (!loaded.test(anchor.offset(rotate(part.offset(), yaw)))) {
                return Availability.WAITING_FOR_PARTNERS;
            }
        }
        if (profile.assembly().parts().isEmpty()) {
            return Availability.VALID;
        }
        return resolve(view, anchor, snapshot)
                .filter(match -> match.anchor().equals(anchor)
                        && match.profile().id().equals(profile.id())).isPresent()
                ? Availability.VALID : Availability.INVALID;
    }

    public static Availability availability(Level level, BlockPos anchor, FurnitureProfile profile) {
        return availability(view(level), level::hasChunkAt, anchor, profile,
                level.isClientSide() ? ProfileRegistry.clientSnapshot() : ProfileRegistry.serverSnapshot());
    }

    /**
     * Unlike availability, this neither waits for loading nor inspects the anchor when the profile
     * has no parts.
     */
    public static boolean valid(Level level, BlockPos anchor, FurnitureProfile profile) {
        if (profile.assembly().parts().isEmpty()) {
            return true;
        }
        return resolve(level, anchor).filter(match -> match.anchor().equals(anchor)
                && match.profile().id().equals(profile.id())).isPresent();
    }

    /** Converts the clicked global model coordinate into the profile's unrotated frame. */
    public static boolean insideSelector(FurnitureProfile profile, int yaw, Vec3 worldPoint) {
        // Example: yaw 90 and point (0.5,0,1) give (0,0,0.5) after subtracting, (0.5,0,0) after
        // rotating by -90, and (16,0,8) in pixels; bounds are read as min x, y, z then max x, y,
        // z.
        Vec3 model = rotate(worldPoint.subtract(.5, 0, .5), -yaw).add(.5, 0, .5).scale(16);
        for (FurnitureProfile.Compartment compartment : profile.compartments()) {
            double[] bounds = compartment.selectorBounds();
            // A small epsilon tolerates clicks right on the edges.
            if (model.x >= bounds[0] - .05 && model.y >= bounds[1] - .05 && model.z >= bounds[2] - .05
                    && model.x <= bounds[3] + .05 && model.y <= bounds[4] + .05
                    && model.z <= bounds[5] + .05) {
                return true;
            }
        }
        return false;
    }

    /**
     * Implementations return null for a position they cannot read.
     */
    @FunctionalInterface
    public interface View {
        State state(BlockPos position);
    }

    public enum Availability {
        VALID,
        WAITING_FOR_PARTNERS,
        INVALID
    }

    public record Candidate(FurnitureProfile profile, FurnitureProfile.AssemblyPart part) {}

    /**
     * positions lists the anchor first, then partners in profile part order.
     */
    public record Match(FurnitureProfile profile, BlockPos anchor, int yaw, List<Located> partners) {
        public List<BlockPos> positions() {
            List<BlockPos> result = new ArrayList<>();
            result.add(anchor);
            partners.forEach(part -> result.add(part.position()));
            return List.copyOf(result);
        }
    }

    public record Located(FurnitureProfile.AssemblyPart part, BlockPos position) {}

    public record State(String blockId, Map<String, String> properties) {}

    /**
     * Serves only as the deduplication key inside candidates and resolve.
     */
    private record Identity(String profile, BlockPos anchor) {}
}
