// Stand-in for the host's BlockState: a block with one value per property, written from the mod's calls.
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) {
            throw new IllegalArgumentException("Cannot get property " + property.getName() + " of " + block);
        }
        return (T) v;
    }

    /** The state of the same block with property set to value. */
    public <T extends Comparable<T>> BlockState setValue(Property<T> property, T value) {
        return block.stateWith(this, property, value);
    }

    public VoxelShape getShape(Level level, BlockPos pos) {
        return block.getShape(this);
    }

    public VoxelShape getCollisionShape(Level level, BlockPos pos) {
        return block.getShape(this);
    }

    @Override
    public String toString() {
        // This prints the map's braces and the default text of the property objects, unlike the
        // host, which prints name=value pairs in square brackets.
        return block + (values.isEmpty() ? "" : values.toString());
    }
}
