// Stand-in for the host's LivingEntityRenderer: extracts and submits living entities (draws nothing), written from the mod's calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public abstract class LivingEntityRenderer {
    /** Packed overlay coordinates: no white flash and no red hurt tint. */
    public static int getOverlayCoords(LivingEntityRenderState state, float whiteOverlayProgress) {
        // Ignores both arguments; the host's packs the flash and hurt state into the value.
        return 10 << 16;
    }

    /** The model posed for each state; none for a renderer without one. */
    public HumanoidModel<?> getModel() {
        return null;
    }

    /** Fills the state from the entity for this frame: its name tag, when shown. */
    public void extractRenderState(LivingEntity entity, LivingEntityRenderState state, float partialTick) {
        state.nameTag = shouldShowName(entity, 0.0) ? entity.getDisplayName() : null;
    }

    /** Players and named entities show their name. */
    protected boolean shouldShowName(LivingEntity entity, double distanceToCameraSq) {
        // Ignores the distance and skips the host's visibility checks.
        return entity instanceof Player || entity.hasCustomName();
    }

    /** Submits the entity at the pose stack's origin: its body pose, then its model posed for the state. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void submit(LivingEntityRenderState state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector,
                       CameraRenderState camera) {
        poseStack.pushPose();
        setupRotations(state, poseStack, 0.0F, 1.0F);
        HumanoidModel model = getModel();
        if (model != null) {
            model.setupAnim(state);
        }
        poseStack.popPose();
    }

    /** Turns the body in the pose stack; headless, no turn is drawn. */
    protected void setupRotations(LivingEntityRenderState state, PoseStack poseStack, float bodyRot, float scale) {
    }
}
