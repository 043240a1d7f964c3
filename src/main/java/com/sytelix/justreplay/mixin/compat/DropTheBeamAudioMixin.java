package com.sytelix.justreplay.mixin.compat;

import com.sytelix.justreplay.compat.DropTheBeamCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gates drop-the-beam's audio feed through {@link DropTheBeamCompat}: the feed can be skipped,
 * marked as a paused pass while replay audio is muted, and given the live category volume.
 */
@Pseudo
@Mixin(targets = "thefricadelle.dropthebeam.client.audio.AudioOutput", remap = false)
public abstract class DropTheBeamAudioMixin {

    /**
     * Only ever set to true here, never cleared.
     */
    @Shadow(remap = false) private static boolean pausedPass;

    /**
     * Cancelling at HEAD skips the RETURN handler below. exitFeed therefore runs only after
     * enterFeed returned true.
     */
    @Inject(method = "feed", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void justreplay$enterFeed(CallbackInfo ci) {
        if (!DropTheBeamCompat.enterFeed()) {
            ci.cancel();
            return;
        }
        // Treat the pass as paused while replay audio is muted.
        if (DropTheBeamCompat.audioMuted()) {
            pausedPass = true;
        }
    }

    /**
     * This runs only when feed reaches a normal return.
     */
    @Inject(method = "feed", at = @At("RETURN"), require = 0, remap = false)
    private static void justreplay$exitFeed(CallbackInfo ci) {
        DropTheBeamCompat.exitFeed();
    }

    /**
     * This rewrites the first float argument before the body reads it, so the feed sees the live
     * category volume.
     */
    @ModifyVariable(method = "feed", at = @At("HEAD"), argsOnly = true, ordinal = 0, require = 0, remap = false)
    private static float justreplay$gameVolume(float category) {
        return DropTheBeamCompat.liveCategory(category);
    }
}
