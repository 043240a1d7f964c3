// Stand-in for Simple Voice Chat's Position: a point in the world, written from the mod's calls.
package de.maxhenkel.voicechat.api;

public final class Position {
    private final double x;
    private final double y;
    private final double z;

    public Position(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
