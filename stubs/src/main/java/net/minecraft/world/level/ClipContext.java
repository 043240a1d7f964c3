// Stand-in for the host's ClipContext: a block ray's ends and which shapes it meets, written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext collisionContext) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        // The entity is ignored and an empty collision context is used, unlike the host, which
        // builds the collision context from the entity.
        this(from, to, block, fluid, CollisionContext.empty());
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    public VoxelShape getBlockShape(BlockState state, Level level, BlockPos pos) {
        return block == Block.COLLIDER ? state.getCollisionShape(level, pos) : state.getShape(level, pos);
    }

    public enum Block {
        COLLIDER, OUTLINE, VISUAL
    }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER
    }
}
