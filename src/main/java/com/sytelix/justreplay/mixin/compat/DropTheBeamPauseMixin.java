package com.sytelix.justreplay.mixin.compat;

import com.sytelix.justreplay.compat.DropTheBeamCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stops drop-the-beam's video and music players from following the game pause during a replay.
 */
@Pseudo
@Mixin(targets = {
    "thefricadelle.dropthebeam.client.display.video.VideoPlayers",
    "thefricadelle.dropthebeam.client.audio.MusicClient"
}, remap = false)
public abstract class DropTheBeamPauseMixin {

    /**
     * Cancels followGamePause while replaying, so the replay alone controls playback.
     */
    @Inject(method = "followGamePause", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void justreplay$replayOwnsThePause(CallbackInfo ci) {
        // The handler is static, so each target must declare a static no-arg followGamePause. With
        // require = 0, a target without it loads unchanged.
        if (DropTheBeamCompat.isReplaying()) {
            ci.cancel();
        }
    }
}
