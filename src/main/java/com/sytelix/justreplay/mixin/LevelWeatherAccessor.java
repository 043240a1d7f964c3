package com.sytelix.justreplay.mixin;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the level's current rain and thunder levels. */
@Mixin(Level.class)
public interface LevelWeatherAccessor {
    /**
     * Raw current values, without the partial-tick interpolation that getRainLevel(float) applies.
     */
    @Accessor("rainLevel") float justreplay$getRainLevel();
    @Accessor("thunderLevel") float justreplay$getThunderLevel();
}
