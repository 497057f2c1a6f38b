// Stand-in for the host's Shapes, written from the project's calls.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

/** The common block shapes. */
public final class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    private static final VoxelShape EMPTY = new VoxelShape(List.of());

    private Shapes() {
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    /** One box, its corners in block units. */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        // Reversed corners are swapped into order here, whereas the game's Shapes.box throws
        // instead.
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }
}
