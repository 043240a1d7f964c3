// Stand-in for the host's Pillager: a pillager, for an entity id the mod names (summons, actors, the editor's mob list), written from the mod's calls.
package net.minecraft.world.entity.monster.illager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Pillager extends AbstractIllager {
    public Pillager(EntityType<? extends Pillager> type, Level level) {
        super(type, level);
    }
}
