// Stand-in for the host's Direction: the six block faces, written from the mod's calls.
package net.minecraft.core;

import net.minecraft.util.Mth;

public enum Direction {
    DOWN(0, -1, 0, -1),
    UP(0, 1, 0, -1),
    NORTH(0, 0, -1, 2),
    SOUTH(0, 0, 1, 0),
    WEST(-1, 0, 0, 1),
    EAST(1, 0, 0, 3);

    private final int stepX;
    private final int stepY;
    private final int stepZ;
    private final int horizontal;

    Direction(int stepX, int stepY, int stepZ, int horizontal) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.horizontal = horizontal;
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

    /** DOWN 0, UP 1, NORTH 2, SOUTH 3, WEST 4, EAST 5. */
    public int get3DDataValue() {
        return ordinal();
    }

    public String getName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** Yaw of a horizontal facing: SOUTH 0, WEST 90, NORTH 180, EAST 270. */
    public float toYRot() {
        return (horizontal & 3) * 90.0F;
    }

    public static Direction fromYRot(double yRot) {
        int h = Mth.floor(yRot / 90.0 + 0.5) & 3;
        return switch (h) {
            case 0 -> SOUTH;
            case 1 -> WEST;
            case 2 -> NORTH;
            default -> EAST;
        };
    }

    public static Direction byName(String name) {
        for (Direction d : values()) {
            if (d.getName().equals(name)) return d;
        }
        return null;
    }

    /**
     * The game's Axis also offers methods such as choose; this stub's Axis has only its three
     * constants.
     */
    public enum Axis {
        X, Y, Z
    }
}
