/*
 * Widens block picking so the look ray can hit furniture selector boxes that reach beyond their
 * own block. nearest scans every cell along the ray segment, widened by given margins, and looks
 * up each candidate block's furniture profile. It turns each compartment's selector box by the
 * block's rotation and clips the ray against it, keeping the closest hit that lies in front of the
 * earlier hit. extend applies this to vehicles, and TallPick uses it downward only for tall
 * furniture.
 */
package com.ixnovik.immersiveloot;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * Lets the look ray hit a vehicle where its model is, not only where its block is. Vehicle blocks
 * (tag {@code b7_loot:automotive_vehicles}) carry a model much larger than their cell, and their
 * compartments' selector boxes reach out with it; a ray through such a box hits the vehicle even
 * when the block's own shape is elsewhere.
 */
final class VehicleShapes {
    /**
     * How many blocks a vehicle's selector boxes may reach past its cell, on every side. A car
     * model five blocks long on a centred anchor reaches two blocks to the front and back.
     */
    static final int VEHICLE_REACH = 2;

    private VehicleShapes() {
    }

    /**
     * The nearest hit on a vehicle's selector box in front of the earlier hit, or the earlier hit
     * itself. Never throws: MachineLoot calls it without a guard, so any failure keeps the earlier
     * hit.
     */
    static BlockHitResult extend(BlockGetter level, Vec3 eye, Vec3 view, BlockHitResult vanilla) {
        try {
            // Vehicles are widened two blocks on every side, and any vehicle profile is accepted
            // whatever its box height.
            BlockHitResult vehicle = nearest(level, eye, view, vanilla, VEHICLE_REACH, VEHICLE_REACH,
                    VEHICLE_REACH, AutomotiveLootService::isVehicle, profile -> true);
            return vehicle != null ? vehicle : vanilla;
        } catch (LinkageError | RuntimeException rejected) {
            return vanilla;
        }
    }

    /**
     * Finds the nearest selector-box hit of candidate furniture strictly in front of the earlier
     * hit. The hit names the furniture's own block and lies on the box surface, so
     * FurnitureService.select picks that compartment from it. Null when no box is hit first.
     *
     * <p>Boxes can reach outside their block, so the scan covers the segment's cells widened by
     * {@code down} blocks below, {@code up} above and {@code side} to each side. Example: eye
     * (0.5, 65.6, 0.5) and end (3.2, 65.1, 0.5) with down 2 and no other widening scan x 0..3,
     * y 63..65 and z 0, which is 12 positions.
     */
    static BlockHitResult nearest(BlockGetter level, Vec3 eye, Vec3 view, BlockHitResult vanilla,
            int down, int up, int side, Predicate<BlockState> candidate,
            Predicate<FurnitureProfile> shaped) {
        // On a miss the segment runs from eye to view, so view is an end point here.
        Vec3 end = vanilla.getType() == HitResult.Type.MISS ? view : vanilla.getLocation();
        // All comparisons use squared distances, so no square root is taken. The order is the same
        // because both sides are non-negative.
        double best = eye.distanceToSqr(end);
        BlockHitResult selected = null;
        BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
        // The floor of the smaller and larger coordinate gives the cell range the segment crosses.
        // Flooring handles negative coordinates, where casting alone would round toward zero.
        int x0 = (int) Math.floor(Math.min(eye.x, end.x)) - side;
        int x1 = (int) Math.floor(Math.max(eye.x, end.x)) + side;
        int y0 = (int) Math.floor(Math.min(eye.y, end.y)) - down;
        int y1 = (int) Math.floor(Math.max(eye.y, end.y)) + up;
        int z0 = (int) Math.floor(Math.min(eye.z, end.z)) - side;
        int z1 = (int) Math.floor(Math.max(eye.z, end.z)) + side;
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    scan.set(x, y, z);
                    BlockState state = level.getBlockState(scan);
                    // Air is skipped before the candidate predicate, so the predicate never sees
                    // air.
                    if (state.isAir() || !candidate.test(state)) {
                        continue;
                    }
                    // A real Level uses the level-aware profile lookup. Any other BlockGetter
                    // falls back to the lookup by state alone.
                    FurnitureProfile profile = level instanceof Level world
                            ? ProfileRegistry.forState(world, state) : ProfileRegistry.forState(state);
                    if (profile == null || !shaped.test(profile)) {
                        continue;
                    }
                    int rotation = FurnitureService.rotation(profile, state);
                    // The mutable scan position is copied, because the hit keeps a reference to
                    // the position and scan moves on the next step.
                    BlockPos cell = scan.immutable();
                    for (FurnitureProfile.Compartment compartment : profile.compartments()) {
                        double[] box = local(compartment.selectorBounds(), rotation);
                        // Shapes.box takes block units relative to the cell; clip moves the box to
                        // that cell and returns null when the segment misses it.
                        BlockHitResult hit = Shapes.box(box[0], box[1], box[2], box[3], box[4], box[5])
                                .clip(eye, end, cell);
                        if (hit == null || hit.getType() != HitResult.Type.BLOCK) {
                            continue;
                        }
                        double distance = eye.distanceToSqr(hit.getLocation());
                        // best starts at the distance to the earlier hit, so only boxes strictly in
                        // front of it can win. A later box must be closer by more than 1e-6 to
                        // replace an equal hit.
                        if (distance < best - 1.0E-6) {
                            best = distance;
                            selected = hit;
                        }
                    }
                }
            }
        }
        return selected;
    }

    /**
     * Turns a selector box, in sixteenths of the unrotated model, into blocks relative to its cell,
     * turned by the variant's rotation the way FurnitureService.selection turns back. Example at
     * rotation 90: the model box x 0..16, z 0..4 becomes x 0.75..1, z 0..1.
     */
    static double[] local(double[] bounds, int rotation) {
        // Profiles only admit multiples of 90 degrees, so the turn is exact.
        int quarter = Math.floorMod(rotation, 360) / 90;
        // Only quarter turns occur, so cosine and sine are exact integers and the rotated corners
        // carry no rounding error.
        int cos = quarter == 0 ? 1 : quarter == 2 ? -1 : 0;
        int sin = quarter == 1 ? 1 : quarter == 3 ? -1 : 0;
        double minX = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        // Rotating the box's four x/z corners about the model centre (8, 8) and taking their min
        // and max gives the turned box. Example at rotation 90: x becomes 16 - modelZ and z
        // becomes modelX.
        for (double modelX : new double[] {bounds[0], bounds[3]}) {
            for (double modelZ : new double[] {bounds[2], bounds[5]}) {
                double x = cos * (modelX - 8) - sin * (modelZ - 8) + 8;
                double z = sin * (modelX - 8) + cos * (modelZ - 8) + 8;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minZ = Math.min(minZ, z);
                maxZ = Math.max(maxZ, z);
            }
        }
        // Height is not turned, only scaled from pixels to blocks: a top of 24 becomes 1.5.
        return new double[] {minX / 16, bounds[1] / 16, minZ / 16, maxX / 16, bounds[4] / 16, maxZ / 16};
    }
}
