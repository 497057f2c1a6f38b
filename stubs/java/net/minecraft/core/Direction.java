// Stand-in for the host's Direction, written from the project's calls.
package net.minecraft.core;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** The six faces of a block. Horizontal ones have a yaw: south 0, west 90, north 180, east 270. */
public enum Direction implements StringRepresentable {
    DOWN(-1, 0, -1, 0),
    UP(-1, 0, 1, 0),
    NORTH(180, 0, 0, -1),
    SOUTH(0, 0, 0, 1),
    WEST(90, -1, 0, 0),
    EAST(270, 1, 0, 0);

    private final int yaw;
    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(int yaw, int stepX, int stepY, int stepZ) {
        this.yaw = yaw;
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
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
