// Stand-in for the host's VoxelShape: a block's shape as boxes in block coordinates, written from the mod's calls.
package net.minecraft.world.phys.shapes;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    private static final double EPS = 1.0E-7;
    private final List<AABB> boxes;

    public VoxelShape(AABB... boxes) {
        this.boxes = List.of(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    /** The box around all parts; an empty shape has none. */
    public AABB bounds() {
        if (isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        AABB b = boxes.get(0);
        double x0 = b.minX, y0 = b.minY, z0 = b.minZ, x1 = b.maxX, y1 = b.maxY, z1 = b.maxZ;
        for (AABB o : boxes) {
            x0 = Math.min(x0, o.minX);
            y0 = Math.min(y0, o.minY);
            z0 = Math.min(z0, o.minZ);
            x1 = Math.max(x1, o.maxX);
            y1 = Math.max(y1, o.maxY);
            z1 = Math.max(z1, o.maxZ);
        }
        return new AABB(x0, y0, z0, x1, y1, z1);
    }

    public double max(Direction.Axis axis) {
        if (isEmpty()) {
            return Double.NEGATIVE_INFINITY;
        }
        AABB b = bounds();
        return switch (axis) {
            case X -> b.maxX;
            case Y -> b.maxY;
            case Z -> b.maxZ;
        };
    }

    /** Nearest hit of the segment on the shape placed at pos, or null when it misses. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        Vec3 best = null;
        AABB bestBox = null;
        for (AABB local : boxes) {
            AABB box = local.move(pos);
            Optional<Vec3> hit = box.clip(from, to);
            if (hit.isPresent() && (best == null || from.distanceToSqr(hit.get()) < from.distanceToSqr(best))) {
                best = hit.get();
                bestBox = box;
            }
        }
        if (best == null) {
            return null;
        }
        // A start inside a box gives the start point here, with the face found below; the game
        // returns a point just along the ray, facing against it, and null for a near-zero segment.
        return new BlockHitResult(best, face(bestBox, best), pos, bestBox.contains(from));
    }

    private static Direction face(AABB b, Vec3 p) {
        if (Math.abs(p.y - b.maxY) < EPS) return Direction.UP;
        if (Math.abs(p.y - b.minY) < EPS) return Direction.DOWN;
        if (Math.abs(p.z - b.minZ) < EPS) return Direction.NORTH;
        if (Math.abs(p.z - b.maxZ) < EPS) return Direction.SOUTH;
        if (Math.abs(p.x - b.minX) < EPS) return Direction.WEST;
        return Direction.EAST;
    }
}
