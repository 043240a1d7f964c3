package com.sytelix.justreplay.mixin;

import com.sytelix.justreplay.replay.TimeControl;

import net.minecraft.client.resources.sounds.MinecartSoundInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Holds the speed the minecart rolling sound computes at zero while the world is frozen.
 */
@Mixin(MinecartSoundInstance.class)
public abstract class FreezeMinecartSoundMixin {

    /**
     * STORE with ordinal 0 rewrites the first float local stored in tick, and only while frozen.
     */
    @ModifyVariable(method = "tick", at = @At("STORE"), ordinal = 0)
    private float justreplay$speed(float speed) {
        return TimeControl.isFrozen() ? 0f : speed;
    }
}
