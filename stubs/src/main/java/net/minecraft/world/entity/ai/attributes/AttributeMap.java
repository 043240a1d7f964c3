// Stand-in for the host's AttributeMap: an entity's attribute instances, written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AttributeMap {
    private final List<AttributeInstance> syncable = new ArrayList<>();

    /**
     * Always empty; Minecraft lists the syncable attributes.
     */
    public Collection<AttributeInstance> getSyncableAttributes() {
        return syncable;
    }
}
