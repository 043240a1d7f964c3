// Stand-in for the host's BedBlock: a two-part bed with its facing, written from the mod's calls.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BedBlock extends Block {
    public static final EnumProperty<Direction> FACING =
            new EnumProperty<>("facing", List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST));
    public static final EnumProperty<BedPart> PART = new EnumProperty<>("part", List.of(BedPart.values()));

    public BedBlock(String name) {
        super(name, new VoxelShape(new AABB(0, 0, 0, 1, 0.5625, 1)), FACING, PART);
    }
}
