/*
 * Checks that the mod's hooks in the host's entity render pose a seated preview actor, and that a
 * model registered for the actor stops the host from posing the player body. One preview actor and
 * one extracted render state are used for two submits. The model registration between them is the
 * only change, and the leg rotation is reset before the second submit.
 */
package com.sytelix.justreplay.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.sytelix.justreplay.HostRun;
import com.sytelix.justreplay.editor.model.ModelRenderer;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.junit.jupiter.api.Test;

/** The editor's render hooks on the host's entity render, with the mod's mixins applied. */
class ActorRenderHooksTest {

    @Test
    void seatedActorIsPosedAndModelActorTakesTheRenderOver() throws Throwable {
        // Runs the static inHost method through HostRun, so its body executes where the host
        // client, its entity renderers and the mod's mixins are loaded.
        HostRun.run(ActorRenderHooksTest.class, "inHost");
    }

    static void inHost() throws Exception {
        Minecraft mc = HostRun.client();
        RemotePlayer actor = new RemotePlayer(null, new GameProfile(UUID.randomUUID(), "Actor"));
        // The id -1000 is also the key used to register and unregister the model below, so all
        // three must stay equal.
        actor.setId(-1000);
        ActorAnimator.showPreview(actor, 0, 64, 0, 0, ActorAnimator.PreviewPose.SIT);
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        // The assertions read the leg rotation from this model instance, which is the renderer's
        // own model for the actor.
        PlayerModel model = dispatcher.getPlayerRenderer(actor).getModel();

        // The one extracted state is reused for both submits, so the model registration is the
        // only thing that differs between them.
        EntityRenderState state = dispatcher.extractEntity(actor, 0);
        assertSame(actor, RenderStateEntity.of(state), "the state knows its entity");
        dispatcher.submit(state, new CameraRenderState(), 0, 0, 0, new PoseStack(), new SubmitNodeCollector());
        // A rotation below -1 radian shows that the submit call swung the leg forward for the SIT
        // pose.
        assertTrue(model.rightLeg.xRot < -1, "a seated actor's legs are forward");

        // Reset first, so the next assertion can only pass if the second submit leaves the leg
        // alone.
        model.rightLeg.xRot = 0;
        ModelRenderer.register(-1000, new ReplayProject.ActorData());
        try {
            dispatcher.submit(state, new CameraRenderState(), 0, 0, 0, new PoseStack(), new SubmitNodeCollector());
            assertEquals(0, model.rightLeg.xRot, "a model actor's body is not posed by the host");
        } finally {
            // Unregistering in finally keeps the registration for id -1000 from outliving this
            // test even when the assertion throws.
            ModelRenderer.unregister(-1000);
        }
    }
}
