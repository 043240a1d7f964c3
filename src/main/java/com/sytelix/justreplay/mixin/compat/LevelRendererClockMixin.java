package com.sytelix.justreplay.mixin.compat;

import com.sytelix.justreplay.compat.ReplayCompat;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Pins the level renderer's tick counter to the replay's animation ticks after each tick. A
 * negative value (no replay clock) leaves vanilla untouched. {@code require = 0} keeps this
 * inert if vanilla changes the method.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererClockMixin {

    @Shadow
    private int ticks;

    /**
     * At TAIL, vanilla has already advanced ticks, so the replay value overwrites that increment
     * every tick. Without a replay, counting resumes from the last value written.
     */
    @Inject(method = "tick", at = @At("TAIL"), require = 0)
    private void justreplay$replayClock(CallbackInfo ci) {
        int replayTicks = ReplayCompat.animationTicks();
        if (replayTicks >= 0) {
            this.ticks = replayTicks;
        }
    }
}
