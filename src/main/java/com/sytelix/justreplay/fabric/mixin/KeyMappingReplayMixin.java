/*
 * Lets FabricReplayKeys edit the static key-to-mappings table after each rebuild, and see every
 * key click and every press or release before vanilla handles it.
 */
package com.sytelix.justreplay.fabric.mixin;

import com.mojang.blaze3d.platform.InputConstants;
import com.sytelix.justreplay.fabric.FabricReplayKeys;

import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands {@code MAP} to {@link FabricReplayKeys} after the standard rebuild so replay keys are hidden from it, and forwards key clicks and state changes. */

@Mixin(KeyMapping.class)
public abstract class KeyMappingReplayMixin {

    @Shadow @Final private static Map<InputConstants.Key, List<KeyMapping>> MAP;

    /**
     * At RETURN, once vanilla has refilled MAP, so whatever FabricReplayKeys removes stays removed
     * until the next rebuild.
     */
    @Inject(method = "resetMapping", at = @At("RETURN"))
    private static void justreplay$hideReplayKeys(final CallbackInfo ci) {
        FabricReplayKeys.hide(MAP);
    }

    /**
     * Injected at HEAD without cancelling, so the replay keys see the event first and vanilla
     * still processes it.
     */
    @Inject(method = "click", at = @At("HEAD"))
    private static void justreplay$click(final InputConstants.Key key, final CallbackInfo ci) {
        FabricReplayKeys.click(key);
    }

    @Inject(method = "set", at = @At("HEAD"))
    private static void justreplay$set(final InputConstants.Key key, final boolean down, final CallbackInfo ci) {
        FabricReplayKeys.set(key, down);
    }

}
