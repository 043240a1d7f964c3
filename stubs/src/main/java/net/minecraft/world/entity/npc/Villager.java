// Stand-in for the host's Villager: a villager, for an entity id the mod names (summons, actors, the editor's mob list), written from the mod's calls.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Villager extends Mob {
    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }
}
