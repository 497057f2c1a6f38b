// Stand-in for the host's Direction, written from the project's calls.
package net.minecraft.core;

/** The six faces of a block. Horizontal ones have a yaw: south 0, west 90, north 180, east 270. */
public enum Direction {
    DOWN(-1),
    UP(-1),
    NORTH(180),
    SOUTH(0),
    WEST(90),
    EAST(270);

    private final int yaw;

    Direction(int yaw) {
        this.yaw = yaw;
    }

    public float toYRot() {
        return yaw < 0 ? 0 : yaw;
    }

    /** The horizontal direction nearest to a yaw. */
    public static Direction fromYRot(double yRot) {
        int quarter = Math.floorMod((int) Math.floor(yRot / 90.0 + 0.5), 4);
        return switch (quarter) {
            case 0 -> SOUTH;
            case 1 -> WEST;
            case 2 -> NORTH;
            default -> EAST;
        };
    }
}
