// Stand-in for the host's VoxelShape, written from the project's calls.
package net.minecraft.world.phys.shapes;

/** The shape of a block. The stand-in's blocks are a full cube or nothing. */
public final class VoxelShape {
    private final boolean empty;

    public VoxelShape(boolean empty) {
        this.empty = empty;
    }

    public boolean isEmpty() {
        return empty;
    }
}
