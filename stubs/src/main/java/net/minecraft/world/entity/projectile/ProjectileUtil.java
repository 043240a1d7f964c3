// Stand-in for the host's ProjectileUtil: entity ray picking, written from the mod's calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class ProjectileUtil {
    /** Nearest entity in box, other than shooter, whose inflated bounds the segment from -> to crosses. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB box,
            Predicate<Entity> filter, double maxDistSqr) {
        double best = maxDistSqr;
        EntityHitResult result = null;
        // Unlike Minecraft, this stub has no special case for entities sharing the shooter's root
        // vehicle.
        for (Entity e : shooter.level().getEntities(shooter, box, filter)) {
            AABB bounds = e.getBoundingBox().inflate(e.getPickRadius());
            Optional<Vec3> hit = bounds.contains(from) ? Optional.of(from) : bounds.clip(from, to);
            if (hit.isPresent()) {
                double d = from.distanceToSqr(hit.get());
                if (d < best) {
                    best = d;
                    result = new EntityHitResult(e, hit.get());
                }
            }
        }
        return result;
    }
}
