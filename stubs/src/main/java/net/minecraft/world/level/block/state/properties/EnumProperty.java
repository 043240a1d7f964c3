// Stand-in for the host's EnumProperty: a block state property over enum values, written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    public EnumProperty(String name, List<T> values) {
        super(name);
        this.values = values;
    }

    @Override
    public List<T> getPossibleValues() {
        return values;
    }
}
