/*
 * Runs at the tail of PlayerModel.setupAnim, after vanilla has posed the parts, so BodyParts gets
 * the last say on visibility. The head is made visible again on every call, before any early
 * return. A head hidden during an earlier render therefore does not stay hidden.
 */
package com.sytelix.justreplay.mixin;

import com.sytelix.justreplay.editor.BodyParts;
import com.sytelix.justreplay.editor.RenderStateEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the body-part editor's hidden parts to a player's model after its animation setup.
 */
@Mixin(PlayerModel.class)
public abstract class PlayerBodyPartsMixin {
    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V", at = @At("TAIL"))
    private void justreplay$hideParts(AvatarRenderState state, CallbackInfo ci) {
        PlayerModel self = (PlayerModel)(Object)this;
        self.head.visible = true;
        // Render states that don't resolve to an AbstractClientPlayer leave the model with only
        // the head reset.
        if (!(RenderStateEntity.of(state) instanceof AbstractClientPlayer p)) return;
        // A value of 0 means there is no part to hide, so apply and the renderer lookup are
        // skipped.
        int hidden = BodyParts.hidden(p);
        // Only the model of the player's own renderer gets parts hidden.
        if (hidden != 0 && Minecraft.getInstance().getEntityRenderDispatcher().getPlayerRenderer(p).getModel() == self)
            BodyParts.apply(self, hidden);
    }
}
