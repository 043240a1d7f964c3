package com.sytelix.justreplay.mixin;

import com.sytelix.justreplay.editor.ActorManager;
import com.sytelix.justreplay.editor.EntityEdits;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives editor actors their custom skin, and other players the skin held by
 * their entity edit, when one is set.
 */
@Mixin(AbstractClientPlayer.class)
public abstract class ActorSkinMixin {

    /**
     * An actor's custom skin wins over the entity-edit skin. When neither is set, the hook returns
     * nothing and vanilla's skin is used.
     */
    @Inject(method = "getSkin", at = @At("HEAD"), cancellable = true)
    private void justreplay$actorSkin(CallbackInfoReturnable<PlayerSkin> cir) {
        PlayerSkin skin = ActorManager.customSkin((AbstractClientPlayer) (Object) this);
        if (skin == null) {
            // Fall back to the skin stored with the entity edits.
            skin = EntityEdits.skinOf((AbstractClientPlayer) (Object) this);
        }
        if (skin != null) {
            cir.setReturnValue(skin);
        }
    }
}
