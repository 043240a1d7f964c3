// Stand-in for the host's Avatar: a humanoid with player-like skin layers, written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.level.Level;

public abstract class Avatar extends LivingEntity {
    protected Avatar(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public boolean isModelPartShown(PlayerModelPart part) {
        // Always true here, whereas the game reads the part's bit from the player's synced skin
        // customisation.
        return true;
    }
}
