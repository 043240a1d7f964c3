/*
 * Changes how entities are culled, extracted and submitted for drawing, according to the editor's
 * entity edits and actor settings. shouldRender hides spectators in a running replay, keeps
 * upscaled or moved entities visible and culls hidden ones. extractEntity briefly adds an edit's
 * yaw turn to the entity's rotations and tags the resulting render state with its entity. submit
 * then uses that tag to skip hidden entities or to redraw the state scaled and offset. Redraws
 * call the dispatcher's own submit again, and a static flag lets that inner call fall through to
 * vanilla.
 */
package com.sytelix.justreplay.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.sytelix.justreplay.editor.ActorManager;
import com.sytelix.justreplay.editor.EntityEdits;
import com.sytelix.justreplay.editor.RenderStateEntity;
import com.sytelix.justreplay.editor.ReplayProject;
import com.sytelix.justreplay.editor.model.ModelRenderer;
import com.sytelix.justreplay.replay.ReplaySession;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies the editor's entity edits at render time: hiding, scaling,
 * offsetting and turning entities, with culling adjusted to match.
 */
@Mixin(EntityRenderDispatcher.class)
public abstract class EntityEditRenderMixin {

    /**
     * Set while this class re-enters submit itself, so the HEAD hook lets the nested call draw
     * normally instead of recursing.
     */
    @Unique private static boolean justreplay$redrawing;

    /** Rotations of the entity turned for extraction, restored once it is done. */
    @Unique private static final float[] justreplay$saved = new float[6];
    /**
     * The entity whose rotations are held in justreplay$saved, or null; the RETURN hook restores
     * only this entity.
     */
    @Unique private static Entity justreplay$turned;

    /**
     * Hides spectators during a replay, keeps upscaled or moved entities from
     * being culled at their recorded box, and culls hidden ones.
     */
    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true)
    private <E extends Entity> void justreplay$editedCulling(E entity, Frustum frustum,
                                                             double camX, double camY, double camZ,
                                                             CallbackInfoReturnable<Boolean> cir) {
        // Spectating players are never drawn while a replay runs, whatever their edits.
        if (entity instanceof Player player && player.isSpectator() && ReplaySession.isRunning()) {
            cir.setReturnValue(false);
            return;
        }
        // Upscaled actors outgrow their culling box.
        if (ActorManager.renderScale(entity) > 1.001f) {
            cir.setReturnValue(true);
            return;
        }
        if (ModelRenderer.isModelActor(entity.getId())) {
            // Model actors are decided by the entity's own shouldRender at the camera position,
            // which bypasses the frustum test.
            cir.setReturnValue(entity.shouldRender(camX, camY, camZ));
            return;
        }
        ReplayProject.EntityEdit edit = EntityEdits.editOf(entity);
        if (edit == null) {
            return; // no edit: vanilla decides
        }
        if (EntityEdits.isHidden(entity)) {
            EntityEdits.countSkipped();
            cir.setReturnValue(false);
        } else if (edit.scale > 1.001f || EntityEdits.offset(entity) != null) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Adds the edit's yaw turn to the entity's rotations for the duration of
     * its extraction; they are restored afterwards.
     */
    @Inject(method = "extractEntity", at = @At("HEAD"))
    private <E extends Entity> void justreplay$turnForExtract(E entity, float partialTicks,
                                                              CallbackInfoReturnable<EntityRenderState> cir) {
        // The offset holds x, y and z shifts at indices 0 to 2, which submit uses, and a yaw turn
        // in degrees at index 3.
        double[] o = EntityEdits.offset(entity);
        if (o == null) {
            return;
        }
        float turn = (float) o[3];
        justreplay$turned = entity;
        // Both the current and the previous yaw are turned, so interpolating between them keeps
        // the turn at every partial tick.
        justreplay$saved[0] = entity.getYRot();
        justreplay$saved[1] = entity.yRotO;
        entity.setYRot(justreplay$saved[0] + turn);
        entity.yRotO = justreplay$saved[1] + turn;
        if (entity instanceof LivingEntity living) {
            justreplay$saved[2] = living.yBodyRot;
            justreplay$saved[3] = living.yBodyRotO;
            justreplay$saved[4] = living.yHeadRot;
            justreplay$saved[5] = living.yHeadRotO;
            living.yBodyRot += turn;
            living.yBodyRotO += turn;
            living.yHeadRot += turn;
            living.yHeadRotO += turn;
        }
    }

    @Inject(method = "extractEntity", at = @At("RETURN"))
    private <E extends Entity> void justreplay$restoreAfterExtract(E entity, float partialTicks,
                                                                   CallbackInfoReturnable<EntityRenderState> cir) {
        // The state remembers its entity for the render hooks that only receive the state.
        ((RenderStateEntity) cir.getReturnValue()).justreplay$setEntity(entity);
        // States of entities without an offset return here with their rotations untouched.
        if (justreplay$turned != entity) {
            return;
        }
        justreplay$turned = null;
        entity.setYRot(justreplay$saved[0]);
        entity.yRotO = justreplay$saved[1];
        if (entity instanceof LivingEntity living) {
            living.yBodyRot = justreplay$saved[2];
            living.yBodyRotO = justreplay$saved[3];
            living.yHeadRot = justreplay$saved[4];
            living.yHeadRotO = justreplay$saved[5];
        }
    }

    @Inject(method = "submit", at = @At("HEAD"), cancellable = true)
    private <S extends EntityRenderState> void justreplay$editedSubmit(S state,
                                                                       CameraRenderState camera, double x, double y, double z,
                                                                       PoseStack poseStack, SubmitNodeCollector submitNodeCollector,
                                                                       CallbackInfo ci) {
        // A nested call from this class draws the state exactly as it is given.
        if (justreplay$redrawing) {
            return;
        }
        var entity = RenderStateEntity.of(state);
        // States that carry no tagged entity are drawn by vanilla.
        if (entity == null) {
            return;
        }
        // Actors draw at their own render scale.
        if (ActorManager.isActorEntity(entity)) {
            float actorScale = ActorManager.renderScale(entity);
            // Actors never go through entity edits; they are redrawn only when their scale differs
            // from 1 by at least 0.001, as with 0.5 or 1.2.
            if (Math.abs(actorScale - 1f) >= 0.001f) {
                ci.cancel();
                justreplay$submitScaled(state, camera, x, y, z, poseStack, submitNodeCollector, actorScale);
            }
            return;
        }
        ReplayProject.EntityEdit edit = EntityEdits.editOf(entity);
        if (edit == null) {
            return;
        }
        if (EntityEdits.isHidden(entity)) {
            EntityEdits.countSkipped();
            ci.cancel();
            return;
        }
        double[] o = EntityEdits.offset(entity);
        float scale = edit.scale;
        // Unlike the culling check, this threshold works in both directions, so a 0.8 scale is
        // redrawn here even though culling left it to vanilla.
        boolean scaled = Math.abs(scale - 1f) >= 0.001f;
        if (o == null) {
            // Scale alone: redraw scaled at the recorded position.
            if (scaled) {
                ci.cancel();
                justreplay$submitScaled(state, camera, x, y, z, poseStack, submitNodeCollector, scale);
            }
            return;
        }
        ci.cancel();
        EntityEdits.countOffset();
        // The flag makes the nested submit below pass straight through these hooks; finally clears
        // it even if drawing throws.
        justreplay$redrawing = true;
        try {
            if (scaled) {
                // Scaled around the offset position.
                justreplay$submitScaled(state, camera,
                        x + o[0], y + o[1], z + o[2],
                        poseStack, submitNodeCollector, scale);
            } else {
                ((EntityRenderDispatcher) (Object) this)
                        .submit(state, camera, x + o[0], y + o[1], z + o[2], poseStack, submitNodeCollector);
            }
        } finally {
            justreplay$redrawing = false;
        }
    }

    /**
     * Redraws the state at {@code (x, y, z)} (camera-relative), scaled
     * uniformly around that point.
     */
    @Unique
    private <S extends EntityRenderState> void justreplay$submitScaled(S state, CameraRenderState camera,
                                                                       double x, double y, double z,
                                                                       PoseStack poseStack,
                                                                       SubmitNodeCollector submitNodeCollector,
                                                                       float scale) {
        // The previous flag value is kept because this method also runs inside the offset redraw,
        // where the flag is already set.
        boolean was = justreplay$redrawing;
        justreplay$redrawing = true;
        poseStack.pushPose();
        try {
            poseStack.translate(x, y, z);
            // Translating before scaling makes the entity grow around its own position: at scale 2
            // and x 3, a model point one block out lands at x 5, where passing x to submit under
            // the scale would put it at 8.
            poseStack.scale(scale, scale, scale);
            ((EntityRenderDispatcher) (Object) this).submit(state, camera, 0.0, 0.0, 0.0, poseStack, submitNodeCollector);
        } finally {
            // Popping returns the caller's pose stack to the state it had before the redraw.
            poseStack.popPose();
            justreplay$redrawing = was;
        }
    }

}
