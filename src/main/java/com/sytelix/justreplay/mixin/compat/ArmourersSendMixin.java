package com.sytelix.justreplay.mixin.compat;

import com.sytelix.justreplay.compat.ArmourersWorkshopCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drops outbound Armourer's Workshop packets that {@link ArmourersWorkshopCompat#blockServerbound}
 * rejects before they are sent to the server. {@code require = 0} keeps this inert when the target
 * is absent.
 */
@Pseudo
@Mixin(targets = "moe.plushie.armourers_workshop.init.platform.NetworkManager", remap = false)
public abstract class ArmourersSendMixin {

    @Inject(method = "sendToServer(Lmoe/plushie/armourers_workshop/core/network/CustomPacket;)V",
            at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void justreplay$dropReplayRequests(@Coerce Object packet, CallbackInfo ci) {
        if (ArmourersWorkshopCompat.blockServerbound(packet)) {
            ci.cancel();
        }
    }
}
