/*
 * Tells the WaterFrames compat code once display data has been loaded from a tag, sharing one
 * change path with control packets.
 */
package com.sytelix.justreplay.mixin.compat;

import com.sytelix.justreplay.compat.WaterFramesCompat;

import net.minecraft.class_2487;
import net.minecraft.class_2586;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Optional WaterFrames hook. */
@Pseudo
@Mixin(targets = "me.srrapero720.waterframes.common.block.data.DisplayData", remap = false)
public abstract class WaterFramesDataMixin {
    /**
     * TAIL, so the report comes after load has filled in the fields.
     */
    @Inject(method = "load", at = @At("TAIL"), require = 0, remap = false)
    private void justreplay$loaded(final class_2487 tag, final @Coerce class_2586 tile, final CallbackInfo ci) {
        // Only the tile is passed on; the tag itself is not read here.
        WaterFramesCompat.onDataChanged(tile);
    }
}
