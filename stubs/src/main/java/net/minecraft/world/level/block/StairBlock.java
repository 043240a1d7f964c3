// Stand-in for the host's StairBlock: stairs facing their high step, written from the mod's calls.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public class StairBlock extends Block {
    public static final EnumProperty<Direction> FACING =
            new EnumProperty<>("facing", List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST));
    public static final EnumProperty<Half> HALF = new EnumProperty<>("half", List.of(Half.values()));

    public StairBlock(String name) {
        // Stairs have only FACING and HALF in this stub, unlike the host's stairs, which also have
        // a corner shape and a waterlogged flag.
        super(name, FULL, FACING, HALF);
    }

    /** A half-block slab plus the high step on the FACING side. */
    @Override
    public VoxelShape getShape(BlockState state) {
        boolean bottom = state.getValue(HALF) == Half.BOTTOM;
        AABB slab = bottom ? new AABB(0, 0, 0, 1, 0.5, 1) : new AABB(0, 0.5, 0, 1, 1, 1);
        double y0 = bottom ? 0.5 : 0.0;
        double y1 = bottom ? 1.0 : 0.5;
        AABB step = switch (state.getValue(FACING)) {
            case NORTH -> new AABB(0, y0, 0, 1, y1, 0.5);
            case SOUTH -> new AABB(0, y0, 0.5, 1, y1, 1);
            case WEST -> new AABB(0, y0, 0, 0.5, y1, 1);
            default -> new AABB(0.5, y0, 0, 1, y1, 1);
        };
        return new VoxelShape(slab, step);
    }
}
