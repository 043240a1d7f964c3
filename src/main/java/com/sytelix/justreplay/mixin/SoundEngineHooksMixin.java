package com.sytelix.justreplay.mixin;

import com.sytelix.justreplay.client.hook.ClientHooks;
import com.sytelix.justreplay.export.VideoExporter;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SoundEngine.class)
public abstract class SoundEngineHooksMixin {
    @Shadow private boolean loaded;
    @Shadow public abstract SoundEngine.PlayResult play(SoundInstance s);
    @Unique private boolean justreplay$replaying;

    /**
     * Lets {@link ClientHooks#filterSound} drop or replace a sound. A replacement is played directly; the
     * {@link #justreplay$replaying} guard keeps it from being filtered again.
     */
    @Inject(method = "play", at = @At("HEAD"), cancellable = true)
    private void justreplay$play(SoundInstance sound, CallbackInfoReturnable<SoundEngine.PlayResult> cir) {
        // Sounds pass through unfiltered until the engine is loaded. While a replacement plays,
        // its nested play() call skips the filter.
        if (!loaded || justreplay$replaying) return;
        SoundInstance filtered = ClientHooks.filterSound(sound);
        // The same instance back means the sound is kept, and vanilla play continues.
        if (filtered == sound) return;
        // A null result drops the sound and reports it as not started.
        if (filtered == null) cir.setReturnValue(SoundEngine.PlayResult.NOT_STARTED);
        else {
            // The flag is reset in finally, so an exception from play() cannot leave later sounds
            // unfiltered.
            justreplay$replaying = true;
            try { cir.setReturnValue(play(filtered)); }
            finally { justreplay$replaying = false; }
        }
    }

    /** Ends the stopped sound in an export's audio, so looping sounds don't run on. */
    @Inject(method = "stop", at = @At("HEAD"))
    private void justreplay$stop(SoundInstance sound, CallbackInfo ci) {
        VideoExporter.onSoundStopped(sound);
    }

    /** Stopping every sound ends every logged one: a null name and source match any. */
    @Inject(method = "stopAll", at = @At("HEAD"))
    private void justreplay$stopAll(CallbackInfo ci) {
        VideoExporter.onSoundsStopped(null, null);
    }
}
