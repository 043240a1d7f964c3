// Stand-in for the host's AttributeInstance: one attribute's value on an entity, written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private double baseValue;

    public AttributeInstance(Holder<Attribute> attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    public Holder<Attribute> getAttribute() {
        return attribute;
    }

    /**
     * Base value only; Minecraft applies modifiers and clamps.
     */
    public double getValue() {
        return baseValue;
    }
}
