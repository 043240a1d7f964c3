// Stand-in for the host's Block: a kind of block with its states and shape, written from the mod's calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.IdMapper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();
    protected static final VoxelShape FULL = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));

    static {
        // Loads the block table, so the state registry is filled before anyone reads it.
        Object first = Blocks.AIR;
    }

    private final String name;
    private final VoxelShape shape;
    private final List<BlockState> states = new ArrayList<>();

    /** name is the id's path; every combination of the properties' values becomes a state. */
    public Block(String name, VoxelShape shape, Property<?>... properties) {
        this.name = name;
        this.shape = shape;
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> p : properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> c : combos) {
                for (Comparable<?> v : p.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                    m.put(p, v);
                    next.add(m);
                }
            }
            combos = next;
        }
        for (Map<Property<?>, Comparable<?>> c : combos) {
            BlockState state = new BlockState(this, c);
            states.add(state);
            BLOCK_STATE_REGISTRY.add(state);
        }
    }

    public static int getId(BlockState state) {
        return state == null ? 0 : Math.max(0, BLOCK_STATE_REGISTRY.getId(state));
    }

    /** The path of the block's id, e.g. "stone". */
    public String name() {
        return name;
    }

    public BlockState defaultBlockState() {
        // The default is the first combination, so each property takes its first listed value,
        // unlike the host, where the block sets its own default: stairs give TOP and beds HEAD
        // here, but BOTTOM and FOOT there.
        return states.get(0);
    }

    public MutableComponent getName() {
        return Component.translatable("block.minecraft." + name);
    }

    public VoxelShape getShape(BlockState state) {
        return shape;
    }

    /** The state equal to base except that property holds value. */
    public BlockState stateWith(BlockState base, Property<?> property, Comparable<?> value) {
        Map<Property<?>, Comparable<?>> wanted = new HashMap<>(base.getValues());
        wanted.put(property, value);
        for (BlockState s : states) {
            if (s.getValues().equals(wanted)) {
                return s;
            }
        }
        throw new IllegalArgumentException("Cannot set property " + property.getName() + " to " + value + " on " + this);
    }

    @Override
    public String toString() {
        return "Block{minecraft:" + name + "}";
    }
}
