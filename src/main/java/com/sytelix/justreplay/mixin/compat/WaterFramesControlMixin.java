/*
 * Tells the WaterFrames compat code that a display's data changed, once a display control packet
 * has been applied to its tile.
 */
package com.sytelix.justreplay.mixin.compat;

import com.sytelix.justreplay.compat.WaterFramesCompat;

import net.minecraft.class_2586;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Optional WaterFrames hook. */
@Pseudo
@Mixin(targets = "me.srrapero720.waterframes.common.network.packets.DisplayControlPacket", remap = false)
public abstract class WaterFramesControlMixin {
    /**
     * Runs at the end of execute so the tile already holds the new state.
     */
    @Inject(method = "execute(Lme/srrapero720/waterframes/common/block/entity/DisplayTile;Z)V",
        at = @At("TAIL"), require = 0, remap = false)
    private void justreplay$executed(final @Coerce class_2586 tile, final boolean server, final CallbackInfo ci) {
        // The server flag is not checked, so the change is reported whichever side executes the
        // packet.
        WaterFramesCompat.onDataChanged(tile);
    }
}
