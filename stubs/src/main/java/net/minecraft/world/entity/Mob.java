// Stand-in for the host's Mob: a living entity with an aggressive flag, written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private boolean aggressive;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /**
     * Unlike Minecraft, stored in an unsynced field.
     */
    public void setAggressive(boolean aggressive) {
        this.aggressive = aggressive;
    }
}
