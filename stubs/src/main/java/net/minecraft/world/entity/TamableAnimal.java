// Stand-in for the host's TamableAnimal: a tameable animal that can sit, written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Mob {
    private boolean inSittingPose;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /**
     * Unlike Minecraft, stored in an unsynced field.
     */
    public void setInSittingPose(boolean sitting) {
        inSittingPose = sitting;
    }
}
