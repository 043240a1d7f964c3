// Stand-in for the host's EntityRenderDispatcher: culls, extracts and submits entities, drawing nothing, written from the mod's calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class EntityRenderDispatcher {
    private final AvatarRenderer playerRenderer = new AvatarRenderer();
    /** Renders the other living entities, with no model of their own. */
    private final LivingEntityRenderer livingRenderer = new LivingEntityRenderer() { };

    /** Headless: nothing is culled. */
    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double camX, double camY, double camZ) {
        return true;
    }

    /** A fresh render state of the entity's kind, filled by its renderer. */
    public <E extends Entity> EntityRenderState extractEntity(E entity, float partialTicks) {
        // Non-living entities get a bare state and are never submitted; the host's renders them
        // through their own renderers.
        if (!(entity instanceof LivingEntity living)) return new EntityRenderState();
        LivingEntityRenderState state = entity instanceof Avatar ? new AvatarRenderState() : new LivingEntityRenderState();
        renderer(state).extractRenderState(living, state, partialTicks);
        return state;
    }

    /** Submits the state's entity at (x, y, z) from the camera through its renderer. */
    public <S extends EntityRenderState> void submit(S state, CameraRenderState camera, double x, double y, double z,
                                                     PoseStack poseStack, SubmitNodeCollector submitNodeCollector) {
        if (!(state instanceof LivingEntityRenderState living)) return;
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        renderer(living).submit(living, poseStack, submitNodeCollector, camera);
        poseStack.popPose();
    }

    private LivingEntityRenderer renderer(LivingEntityRenderState state) {
        return state instanceof AvatarRenderState ? playerRenderer : livingRenderer;
    }

    /**
     * The same renderer for every player, where the host's picks one by the skin's model type.
     */
    public AvatarRenderer getPlayerRenderer(AbstractClientPlayer player) {
        return playerRenderer;
    }
}
