package com.sytelix.justreplay.editor.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.editor.ActionType;
import com.sytelix.justreplay.editor.ActorAnimator;
import com.sytelix.justreplay.editor.ReplayProject;
import com.sytelix.justreplay.replay.ReplaySession;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Draws the keyframed Blockbench models of the model actors.
 *
 * A model actor is a living entity with an id {@code <= -1000} registered here; its vanilla
 * body render is cancelled and the model is drawn with an entity cutout render type instead.
 */
public final class ModelRenderer {

    /**
     * Keyed by virtual actor id. Entries under an id above -1000 are never rendered, because both
     * lookups also check the id.
     */
    private static final Map<Integer, ReplayProject.ActorData> ACTORS = new HashMap<>();

    /** For each face, which bound (from/to) each of its four corners takes on every axis. */
    private static final int[][][] CORNERS = {
            {{1, 1, 0}, {0, 1, 0}, {0, 0, 0}, {1, 0, 0}},   // NORTH (-Z)
            {{1, 1, 1}, {1, 1, 0}, {1, 0, 0}, {1, 0, 1}},   // EAST  (+X)
            {{0, 1, 1}, {1, 1, 1}, {1, 0, 1}, {0, 0, 1}},   // SOUTH (+Z)
            {{0, 1, 0}, {0, 1, 1}, {0, 0, 1}, {0, 0, 0}},   // WEST  (-X)
            {{0, 1, 0}, {1, 1, 0}, {1, 1, 1}, {0, 1, 1}},   // UP    (+Y)
            {{0, 0, 1}, {1, 0, 1}, {1, 0, 0}, {0, 0, 0}}    // DOWN  (-Y)
    };
    private static final float[][] NORMALS = {
            {0, 0, -1}, {1, 0, 0}, {0, 0, 1}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}
    };
    /** The corners of each face are emitted in reverse winding. */
    private static final int[] ORDER = {0, 3, 2, 1};

    private ModelRenderer() {
    }

    public static void register(int virtualActorId, ReplayProject.ActorData actor) {
        ACTORS.put(virtualActorId, actor);
    }

    public static void unregister(int virtualActorId) {
        ACTORS.remove(virtualActorId);
    }

    public static boolean isModelActor(int entityId) {
        return entityId <= -1000 && ACTORS.containsKey(entityId);
    }

    /** True for a model actor, whose vanilla render must be cancelled. */
    public static boolean onRenderLiving(LivingEntity entity, LivingEntityRenderState state,
                                         float partialTick, PoseStack poseStack,
                                         SubmitNodeCollector collector) {
        ReplayProject.ActorData actor = ACTORS.get(entity.getId());
        // register accepts any id, so the range is checked again here.
        if (actor == null || entity.getId() > -1000) {
            return false;
        }
        ReplaySession session = ReplaySession.current();
        if (session == null) {
            // No session or no loaded model still cancels the vanilla render: the actor draws
            // nothing rather than its placeholder body.
            return true;
        }
        ModelLibrary.Loaded loaded = ModelLibrary.get(actor.model);
        if (loaded == null) {
            return true;
        }
        try {
            render(loaded, actor, entity, state, session.playback().cursor(), partialTick,
                    poseStack, collector);
        } catch (Throwable t) {
            drop(actor, entity.getId(), t);
        }
        return true;
    }

    /**
     * Stops rendering a model that failed to render.
     *
     * Failing in a render event means crashing the game: better lose one model actor.
     */
    private static void drop(ReplayProject.ActorData actor, int virtualActorId, Throwable t) {
        JustReplay.LOGGER.warn("Blockbench model {} failed to render: {}", actor.model, t.toString());
        // Reload also clears the failed mark, so the file is read again if the actor is registered
        // later. Once the actor is removed, onRenderLiving returns false and the vanilla body is
        // drawn again.
        ModelLibrary.reload(actor.model);
        ACTORS.remove(virtualActorId);
    }

    /** Leaving a replay drops every model actor and its cached models and keyframe state. */
    public static void onTick() {
        // The emptiness check keeps this from clearing everything on every tick outside a replay.
        if (ReplaySession.current() == null && (!ACTORS.isEmpty() || !ModelLibrary.isEmpty())) {
            ACTORS.clear();
            ModelLibrary.releaseAll();
            ActorAnimator.clearAllRenderState();
        }
    }

    private record Playing(BbModel.Animation animation, double seconds) {
    }

    /** The animation playing at the cursor: the active {@code ANIMATION} action, else the actor's default. */
    private static Playing playing(BbModel model, ReplayProject.ActorData actor, int cursor, float partialTick) {
        // Time in ticks. For example, cursor 41 with partialTick 0.5 gives 40.5. With an action
        // starting at tick 20, that is 20.5 ticks, which becomes 1.025 s below.
        double time = (cursor - 1) + partialTick;
        ReplayProject.ActorAction action = ActorAnimator.activeState(actor.actions, cursor, ActionType.ANIMATION);
        String name = actor.modelAnimation;
        String loop = "loop";
        double start = 0.0;
        if (action != null) {
            // "walk|once" gives name "walk" and mode "once". The limit of 2 keeps any later
            // separator inside the mode. Without a separator the mode is "", not "loop".
            String[] parts = action.param.split("[|;]", 2);
            name = parts[0].trim();
            loop = parts.length > 1 ? parts[1].trim().toLowerCase(Locale.ROOT) : "";
            start = action.tick;
        }
        BbModel.Animation animation = model.animation(name);
        if (animation == null) {
            return null;
        }
        // Time before the action start is clamped to 0. A negative local time means nothing plays,
        // and the bones stay at rest.
        double local = animation.localTime(Math.max(0.0, time - start) / 20.0, loop);
        return local < 0 ? null : new Playing(animation, local);
    }

    private static void render(ModelLibrary.Loaded loaded, ReplayProject.ActorData actor,
                               LivingEntity entity, LivingEntityRenderState state, int cursor,
                               float partialTick, PoseStack poseStack, SubmitNodeCollector collector) {
        BbModel model = loaded.model();
        Playing playing = playing(model, actor, cursor, partialTick);
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        // Head yaw is kept relative to the body and wrapped into [-180, 180), because the body
        // rotation is applied to the whole stack.
        float headYaw = Mth.wrapDegrees(Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot) - bodyYaw);
        float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        int overlay = LivingEntityRenderer.getOverlayCoords(state, 0.0F);
        int light = state.lightCoords;
        int entityId = entity.getId();

        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - bodyYaw));
        if (entity.deathTime > 0) {
            // Death tilt. For example, deathTime 5 with partialTick 0 gives sqrt(4 / 20 * 1.6) ≈
            // 0.57, about 51°. The tilt reaches a full 90° once deathTime + partialTick - 1
            // reaches 12.5.
            float f = Mth.sqrt(Math.min(1.0F, (entity.deathTime + partialTick - 1.0F) / 20.0F * 1.6F));
            poseStack.mulPose(Axis.ZP.rotationDegrees(f * 90.0F));
        }
        // With modelScale 1, 16 model units make one block.
        float scale = actor.modelScale / 16.0F; // Blockbench / minecraft model pixels
        poseStack.scale(scale, scale, scale);

        // Each pass draws only the faces whose texture index equals the pass index.
        for (int index = 0; index < loaded.textures().length; index++) {
            Identifier location = loaded.textures()[index];
            int texture = index;
            // One submission per texture; the geometry is built on a fresh stack from the submitted pose.
            collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(location), (pose, consumer) -> {
                try {
                    PoseStack stack = new PoseStack();
                    stack.last().set(pose);
                    Context ctx = new Context(model, playing, headYaw, pitch, overlay, light, texture, consumer);
                    for (BbModel.Cube cube : model.looseCubes) {
                        cube(ctx, cube, stack);
                    }
                    for (BbModel.Bone bone : model.roots) {
                        bone(ctx, bone, stack, 0);
                    }
                } catch (Throwable t) {
                    // In the geometry submission itself, the same rule applies: lose the
                    // model, never the game.
                    drop(actor, entityId, t);
                }
            });
        }
        // Balances the push above. The body rotation and scale must not leak into the rest of the
        // entity render.
        poseStack.popPose();
    }

    private static final class Context {
        final BbModel model;
        final Playing playing;
        final float headYaw;
        final float pitch;
        final int overlay;
        final int light;
        final int texture;
        final VertexConsumer consumer;

        Context(BbModel model, Playing playing, float headYaw, float pitch, int overlay, int light,
                int texture, VertexConsumer consumer) {
            this.model = model;
            this.playing = playing;
            this.headYaw = headYaw;
            this.pitch = pitch;
            this.overlay = overlay;
            this.light = light;
            this.texture = texture;
            this.consumer = consumer;
        }
    }

    private static void bone(Context ctx, BbModel.Bone bone, PoseStack poseStack, int depth) {
        // 64 levels is the cap, so a bone reached from itself stops instead of overflowing the
        // stack.
        if (depth > 64) {
            // Guard against a cyclic hierarchy in a hand-edited file.
            return;
        }
        float rx = bone.rotation[0];
        float ry = bone.rotation[1];
        float rz = bone.rotation[2];
        float px = 0;
        float py = 0;
        float pz = 0;
        float sx = 1;
        float sy = 1;
        float sz = 1;

        BbModel.BoneAnimation animation =
                ctx.playing != null ? ctx.playing.animation().bones.get(bone.uuid) : null;
        if (animation != null) {
            double t = ctx.playing.seconds();
            double[] r = animation.rotation.sample(t);
            if (r != null) {
                // X and Y rotation keyframes are applied negated, Z as is.
                rx -= (float) r[0];
                ry -= (float) r[1];
                rz += (float) r[2];
            }
            double[] p = animation.position.sample(t);
            if (p != null) {
                // X position keyframes are mirrored, Y and Z applied as is.
                px = (float) -p[0];
                py = (float) p[1];
                pz = (float) p[2];
            }
            double[] s = animation.scale.sample(t);
            if (s != null) {
                sx = safeScale(s[0]);
                sy = safeScale(s[1]);
                sz = safeScale(s[2]);
            }
        }
        // The head bone follows the entity's head yaw and pitch on top of the keyframes.
        if (bone.isHead) {
            ry -= ctx.headYaw;
            rx -= ctx.pitch;
        }

        poseStack.pushPose();
        // Rotate and scale around the pivot.
        poseStack.translate(bone.origin[0] + px, bone.origin[1] + py, bone.origin[2] + pz);
        rotate(poseStack, rx, ry, rz);
        // An identity scale is skipped to save a matrix multiplication.
        if (sx != 1 || sy != 1 || sz != 1) {
            poseStack.scale(sx, sy, sz);
        }
        // Translating back here keeps cube coordinates in model space, so children inherit the
        // pivoted transform.
        poseStack.translate(-bone.origin[0], -bone.origin[1], -bone.origin[2]);
        for (BbModel.Cube cube : bone.cubes) {
            cube(ctx, cube, poseStack);
        }
        for (BbModel.Bone child : bone.children) {
            bone(ctx, child, poseStack, depth + 1);
        }
        poseStack.popPose();
    }

    // A zero scale would collapse the geometry: keep the magnitude at least 1e-4, sign kept.
    private static float safeScale(double value) {
        float v = (float) value;
        return Math.abs(v) < 1.0E-4f ? (v < 0 ? -1.0E-4f : 1.0E-4f) : v;
    }

    /** Euler rotation in degrees, applied Z, then Y, then X. */
    private static void rotate(PoseStack poseStack, float rx, float ry, float rz) {
        if (rz != 0) {
            poseStack.mulPose(Axis.ZP.rotationDegrees(rz));
        }
        if (ry != 0) {
            poseStack.mulPose(Axis.YP.rotationDegrees(ry));
        }
        if (rx != 0) {
            poseStack.mulPose(Axis.XP.rotationDegrees(rx));
        }
    }

    private static void cube(Context ctx, BbModel.Cube cube, PoseStack poseStack) {
        // Cubes with no face on this pass's texture return before any push or pop.
        boolean any = false;
        for (BbModel.Face face : cube.faces) {
            if (face != null && face.texture == ctx.texture) {
                any = true;
                break;
            }
        }
        if (!any) {
            return;
        }
        // A cube rotates around its own origin, independently of its bone's pivot.
        boolean rotated = cube.rotation[0] != 0 || cube.rotation[1] != 0 || cube.rotation[2] != 0;
        if (rotated) {
            poseStack.pushPose();
            poseStack.translate(cube.origin[0], cube.origin[1], cube.origin[2]);
            rotate(poseStack, cube.rotation[0], cube.rotation[1], cube.rotation[2]);
            poseStack.translate(-cube.origin[0], -cube.origin[1], -cube.origin[2]);
        }
        PoseStack.Pose pose = poseStack.last();
        VertexConsumer consumer = ctx.consumer;
        // A face texture index past the model's texture list falls back to a 16×16 uv space.
        BbModel.Texture texture = ctx.texture < ctx.model.textures.size() ? ctx.model.textures.get(ctx.texture) : null;
        // A non-positive size also falls back to 16. For example, u 8 on a 16-wide texture gives
        // 0.5.
        float uvW = texture == null || texture.uvWidth <= 0 ? 16 : texture.uvWidth;
        float uvH = texture == null || texture.uvHeight <= 0 ? 16 : texture.uvHeight;
        float[][] bounds = { cube.from, cube.to };
        for (int f = 0; f < 6; f++) {
            BbModel.Face face = cube.faces[f];
            if (face == null || face.texture != ctx.texture) {
                continue;
            }
            // The four uv corners of the face, normalised to the texture size.
            float[][] uv = {
                    {face.u1 / uvW, face.v1 / uvH},
                    {face.u2 / uvW, face.v1 / uvH},
                    {face.u2 / uvW, face.v2 / uvH},
                    {face.u1 / uvW, face.v2 / uvH}
            };
            float[] normal = NORMALS[f];
            for (int corner : ORDER) {
                int[] c = CORNERS[f][corner];
                float x = bounds[c[0]][0];
                float y = bounds[c[1]][1];
                float z = bounds[c[2]][2];
                // A face with a blockbench rotation shifts its uv relative to its vertices.
                float[] coords = uv[Math.floorMod(corner - face.rotation, 4)];
                // -1 is opaque white, so the texture colours pass through unchanged.
                consumer.addVertex(pose, x, y, z)
                        .setColor(-1)
                        .setUv(coords[0], coords[1])
                        .setOverlay(ctx.overlay)
                        .setLight(ctx.light)
                        .setNormal(pose, normal[0], normal[1], normal[2]);
            }
        }
        if (rotated) {
            poseStack.popPose();
        }
    }
}
