/*
 * Hooks Forge's layered GUI drawing in two places. Each layer passed to add is first given to
 * ForgeClient.cleanHud together with its name, and whatever that returns is registered instead. In
 * resolveLayers, ForgeClient.addTopLayers is called on this draw right after the layer-order event
 * has been fired, so its layers are added once the event's listeners have run.
 */
package com.sytelix.justreplay.forge.mixin;

import com.sytelix.justreplay.forge.ForgeClient;

import net.minecraft.resources.Identifier;
import net.minecraftforge.client.gui.overlay.ForgeLayer;
import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hooks the registration of the Forge GUI layers, and adds the top layers once the layer order is computed. */
@Mixin(value = ForgeLayeredDraw.class, remap = false)
public abstract class ForgeLayeredDrawMixin {

    /**
     * argsOnly with HEAD replaces the layer argument before add uses it; the name argument is
     * captured only so cleanHud can see it.
     */
    @ModifyVariable(
            method =
                    "add(Lnet/minecraft/resources/Identifier;Lnet/minecraftforge/client/gui/overlay/ForgeLayer;)Lnet/minecraftforge/client/gui/overlay/ForgeLayeredDraw;",
            at = @At("HEAD"),
            argsOnly = true)
    private ForgeLayer justreplay$cleanHud(ForgeLayer layer, Identifier name) {
        return ForgeClient.cleanHud(name, layer);
    }

    @Inject(
            method = "resolveLayers",
            at =
                    @At(
                            value = "INVOKE",
                            target =
                                    "Lnet/minecraftforge/client/event/ForgeEventFactoryClient;onComputeLayerOrder(Lnet/minecraftforge/client/gui/overlay/ForgeLayeredDraw;)V",
                            shift = At.Shift.AFTER))
    private void justreplay$topLayers(CallbackInfoReturnable<ForgeLayeredDraw> cir) {
        // The cast through Object is needed because the mixin class is not a ForgeLayeredDraw at
        // compile time, although it is one at run time.
        ForgeClient.addTopLayers((ForgeLayeredDraw) (Object) this);
    }
}
