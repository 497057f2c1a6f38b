// Stand-in for the host's VoxelShape, written from the project's calls.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** The shape of a block: boxes within its cube, in block units. */
public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    /** Where the line from one point to another first enters the shape placed at the block, or null. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        // A start point inside a box gives a hit at the start, facing UP, with inside false,
        // whereas the game's clip reports such a hit with inside true.
        BlockHitResult nearest = null;
        double best = Double.MAX_VALUE;
        for (AABB box : boxes) {
            AABB placed = box.move(pos.getX(), pos.getY(), pos.getZ());
            double[] entry = enter(placed, from, to);
            if (entry != null && entry[0] < best) {
                best = entry[0];
                Vec3 at = from.add(to.subtract(from).scale(entry[0]));
                nearest = new BlockHitResult(at, Direction.values()[(int) entry[1]], pos, false);
            }
        }
        return nearest;
    }

    /** The share of the way at which the line enters the box, and the face it enters by; null if it misses. */
    private static double[] enter(AABB box, Vec3 from, Vec3 to) {
        double[] min = {box.minX, box.minY, box.minZ};
        double[] max = {box.maxX, box.maxY, box.maxZ};
        double[] start = {from.x, from.y, from.z};
        double[] delta = {to.x - from.x, to.y - from.y, to.z - from.z};
        Direction[][] faces = {{Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP}, {Direction.NORTH, Direction.SOUTH}};
        double near = 0;
        double far = 1;
        Direction face = Direction.UP;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(delta[axis]) < 1.0E-9) {
                if (start[axis] < min[axis] || start[axis] > max[axis]) return null;
                continue;
            }
            double t1 = (min[axis] - start[axis]) / delta[axis];
            double t2 = (max[axis] - start[axis]) / delta[axis];
            Direction enterFace = delta[axis] > 0 ? faces[axis][0] : faces[axis][1];
            if (t1 > t2) {
                double swap = t1;
                t1 = t2;
                t2 = swap;
            }
            if (t1 > near) {
                near = t1;
                face = enterFace;
            }
            far = Math.min(far, t2);
            if (near > far) return null;
        }
        return new double[] {near, face.ordinal()};
    }
}
