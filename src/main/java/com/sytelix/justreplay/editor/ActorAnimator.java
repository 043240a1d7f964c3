package com.sytelix.justreplay.editor;

import com.mojang.blaze3d.vertex.PoseStack;
import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.compat.EmotecraftCompat;
import com.sytelix.justreplay.mixin.EntityInvoker;
import com.sytelix.justreplay.mixin.HoglinAccessor;
import com.sytelix.justreplay.mixin.IronGolemAccessor;
import com.sytelix.justreplay.mixin.LivingEntityAccessor;
import com.sytelix.justreplay.mixin.RavagerAccessor;
import com.sytelix.justreplay.mixin.WalkAnimationStateAccessor;
import com.sytelix.justreplay.mixin.ZoglinAccessor;
import com.sytelix.justreplay.replay.ReplaySession;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.illager.AbstractIllager;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.phys.Vec3;

/**
 * Animates editor actors from their keyframes and their scripted actions.
 *
 * <p>Most of an actor's state is evaluated from the cursor by {@link #frame}:
 * position and rotation, pose flags, and the short timers (swing, hurt, jump arc,
 * attack counter) computed from the ticks elapsed since their action. The walk
 * animation, a follow chase and the dragon's flap are carried per actor in a
 * {@link State}.</p>
 */
public final class ActorAnimator {

    /** Arm poses forced by the WAVE, POINT, CHEER and HANDS_UP actions. */
    public enum Gesture {WAVE, POINT, POINT_AT, CHEER, HANDS_UP}

    /** Dance styles: each one drives the limbs on the beat. */
    public enum DanceStyle {BOUNCE, PUMP, HANDS, WAVE, SHUFFLE, HEADBANG, JUMP, DJ, HAKKEN, JUMPSTYLE}

    /**
     * An active dance: a style played on a beat grid.
     *
     * @param style  the limb pattern
     * @param bpm    beats per minute
     * @param origin tick of the beat grid's first beat
     * @param energy amplitude multiplier
     * @param lag    per-dancer phase offset in beats
     */
    public record Dance(DanceStyle style, double bpm, double origin,
                        float energy, float lag) {
        /** Fractional beat position at the given (sub-)tick. */
        public double beats(double tick) {
            // Ticks convert to beats at 20 ticks per second. At 120 bpm, 20 ticks after the origin
            // is 20 / 20 × 120 / 60 = 2 beats, plus the dancer's lag.
            return (tick - origin) / 20.0 * bpm / 60.0 + lag;
        }

        static Dance parse(String param, String id) {
            // An empty or unknown style falls back to BOUNCE, because valueOf throws on it.
            // Missing or unparsable bpm and origin fall back to 128 and 0.
            String[] f = (param == null ? "" : param).split("\\|");
            DanceStyle style;
            try { style = DanceStyle.valueOf(f[0].trim().toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException e) { style = DanceStyle.BOUNCE; }
            double bpm = f.length > 1 ? parseDouble(f[1], 128) : 128;
            double origin = f.length > 2 ? parseDouble(f[2], 0) : 0;
            // Per-dancer energy and a slight beat offset, stable from the id hash.
            int h = id.hashCode();
            // The low byte gives an energy from 0.75 to 1.2: byte 0 gives 0.75, and byte 255 gives
            // 1.2.
            float energy = 0.75f + (h & 0xFF) / 255f * 0.45f;
            // The next byte gives a lag from -0.04 to +0.04 beats.
            float lag = (((h >> 8) & 0xFF) / 255f - 0.5f) * 0.08f;
            // Bpm is clamped to 20..300.
            return new Dance(style, Mth.clamp(bpm, 20, 300), origin, energy, lag);
        }

        /** Whole-body hop height (blocks) at this (sub-)tick for the leg styles; 0 for the others. */
        double hop(double tick) {
            double height;
            double per;
            switch (style) {
                case JUMP -> { per = 2.0; height = 0.42; }
                case HAKKEN -> { per = 1.0; height = 0.16; }
                case JUMPSTYLE -> { per = 1.0; height = 0.30; }
                default -> { return 0; }
            }
            // JUMP hops once every 2 beats and the other leg styles once per beat. sin(πf) is 0 at
            // the start and end of each hop and peaks halfway. For JUMP with energy 1 the peak is
            // 0.42 blocks.
            double phase = beats(tick) / per;
            double f = phase - Math.floor(phase);
            return height * energy * Math.sin(Math.PI * f);
        }
    }

    /** Heights of the jump arc per tick after take-off (vanilla jump velocity, gravity and drag). */
    private static final double[] JUMP;

    static {
        // This simulates a vanilla jump: velocity starts at 0.42, then each tick 0.08 gravity is
        // removed and 0.98 drag applied. The heights run 0.42, 0.7532, … and the table stops at
        // the first height at or below 0, or after 32 ticks.
        double[] heights = new double[32];
        double height = 0.0;
        double velocity = 0.42;
        int count = 0;
        while (count < heights.length) {
            height += velocity;
            velocity = (velocity - 0.08) * 0.98;
            if (height <= 0.0) {
                break;
            }
            heights[count++] = height;
        }
        JUMP = Arrays.copyOf(heights, count);
    }

    /** Pace of guided moves and follow chases, in blocks per tick. */
    private static final double WALK_SPEED = 0.21585000000000001;
    private static final double RUN_SPEED = 0.2806;
    /** Number of past frames fed to the dragon's flight history. */
    private static final int DRAGON_HISTORY = 26;
    private static final int HURT_TICKS = 10;

    /** Gesture currently forced on each actor entity id. */
    private static final java.util.Map<Integer, Gesture> GESTURES = new java.util.HashMap<>();
    /** Dance currently playing on each actor entity id. */
    private static final java.util.Map<Integer, Dance> DANCES = new java.util.HashMap<>();

    /** Humanoid actors currently in the sitting pose. */
    private static final Set<Integer> SITTING = new HashSet<>();

    /**
     * A custom emote playing from a CUSTOM_EMOTE action, with its start tick,
     * speed and clip range.
     */
    private record CustomEmote(EmoteLibrary.Emote emote, int tick, double speed, int clipFrom, int clipTo) {
    }

    /** Per-actor playing custom keyframed emote (humanoids only). */
    private static final java.util.Map<Integer, CustomEmote> CUSTOM_EMOTES = new java.util.HashMap<>();

    private final Map<String, State> states = new HashMap<>();

    /** @return whether the actor is a humanoid put in the sitting pose. */
    public static boolean isSitting(Entity entity) {
        return ActorManager.isActorEntity(entity) && SITTING.contains(entity.getId());
    }

    /** Lifts the arms into a forced gesture, on top of the vanilla animation. */
    public static void applyGesture(Entity entity, float ageInTicks,
                                    ModelPart head, ModelPart right, ModelPart left) {
        if (!ActorManager.isActorEntity(entity)) {
            return;
        }
        Gesture gesture = GESTURES.get(entity.getId());
        // With a dance, applyDance applies the gesture after the dance's own arms.
        if (gesture == null || DANCES.containsKey(entity.getId())) {
            return; // dances apply the gesture themselves, after their own arm pattern
        }
        applyGestureArms(gesture, ageInTicks, head, right, left);
    }

    /** Sets the arms for a gesture; shared by gestures and dances. */
    private static void applyGestureArms(Gesture gesture, float ageInTicks,
                                         ModelPart head, ModelPart right, ModelPart left) {
        switch (gesture) {
            case WAVE -> {
                right.xRot = 0;
                right.yRot = 0;
                right.zRot = 2.6f + 0.35f * Mth.sin(ageInTicks * 0.6f);
            }
            case POINT -> {
                right.xRot = (float) -Math.PI / 2;
                right.yRot = -0.1f;
                right.zRot = 0;
            }
            case POINT_AT -> { // the arm follows the head's aim
                // This reads the head rotation at call time, so the head must already be aimed.
                right.xRot = (float) -Math.PI / 2 + head.xRot;
                right.yRot = -0.1f + head.yRot;
                right.zRot = 0;
            }
            case CHEER -> {
                float bounce = 0.15f * Mth.sin(ageInTicks * 0.5f);
                right.xRot = 0;
                right.yRot = 0;
                right.zRot = 2.7f + bounce;
                left.xRot = 0;
                left.yRot = 0;
                left.zRot = -2.7f - bounce;
            }
            case HANDS_UP -> {
                right.xRot = (float) -Math.PI;
                right.yRot = 0;
                right.zRot = -0.3f;
                left.xRot = (float) -Math.PI;
                left.yRot = 0;
                left.zRot = 0.3f;
            }
        }
    }

    /** Poses the model from the actor's playing custom emote at the current frame time. */
    public static void applyCustomEmote(Entity entity, HumanoidModel<?> model) {
        if (!ActorManager.isActorEntity(entity)) {
            return;
        }
        CustomEmote custom = CUSTOM_EMOTES.get(entity.getId());
        ReplaySession session = ReplaySession.current();
        if (custom == null || session == null) {
            return;
        }
        float partialTick = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Emote time is scaled by the speed and is negative before the action's tick. At speed 2,
        // 10 ticks after the start samples the emote at 20.
        double elapsed = (CameraController.frameTime(session, partialTick) - custom.tick()) * custom.speed();
        EmoteLibrary.apply(model, EmoteLibrary.sample(custom.emote(), elapsed, custom.clipFrom(), custom.clipTo()));
    }

    /** Moves the whole model for the emotes that author the root bone too. */
    public static void applyCustomEmoteBody(Entity entity, PoseStack poseStack) {
        CustomEmote custom = CUSTOM_EMOTES.get(entity.getId());
        if (custom == null || !custom.emote().movesWholeBody() || !ActorManager.isActorEntity(entity)) {
            return;
        }
        ReplaySession session = ReplaySession.current();
        if (session == null) {
            return;
        }
        float partialTick = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double elapsed = (CameraController.frameTime(session, partialTick) - custom.tick()) * custom.speed();
        EmoteLibrary.applyWholeBody(poseStack,
                EmoteLibrary.sample(custom.emote(), elapsed, custom.clipFrom(), custom.clipTo()));
    }

    /**
     * Resolves a CUSTOM_EMOTE action's param to its emote in the library, writing
     * the speed (default 1x, given after a '|') into {@code speed[0]}.
     */
    public static EmoteLibrary.Emote customEmote(String param, double[] speed) {
        return EmoteLibrary.get(emoteName(param, speed));
    }

    /** The emote name of an emote param (speed stripped into {@code speed[0]}). */
    public static String emoteName(String param, double[] speed) {
        String name = param == null ? "" : param.trim();
        // The speed defaults to 1 even with no '|'. A number that fails to parse keeps 1, and the
        // name is still cut at the bar.
        speed[0] = 1;
        int bar = name.indexOf('|');
        if (bar >= 0) {
            try {
                // "wave|2" gives speed 2. Speeds below 0.05, including 0 and negatives, become
                // 0.05.
                speed[0] = Math.max(0.05, Double.parseDouble(name.substring(bar + 1).trim()));
            } catch (NumberFormatException ignored) {
            }
            name = name.substring(0, bar).trim();
        }
        return name;
    }

    /** Drives the limbs from the dancer's style and the beat clock, continuously. */
    public static void applyDance(Entity entity, HumanoidModel<?> model) {
        if (!ActorManager.isActorEntity(entity)) {
            return;
        }
        Dance dance = DANCES.get(entity.getId());
        ReplaySession session = ReplaySession.current();
        if (dance == null || session == null) {
            return;
        }
        float partialTick = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double beats = dance.beats(CameraController.frameTime(session, partialTick));
        float p = (float) (beats - Math.floor(beats)); // 0..1 within the beat
        float e = dance.energy();
        // cos(2πp) gives 1 on the beat, 0 at the half beat, and 1 again at the next beat.
        float dip = 0.5f + 0.5f * Mth.cos(p * 6.2831855f);   // 1 on the beat, 0 off-beat
        // sin(π × beats) changes sign every beat.
        float sway = Mth.sin((float) (beats * Math.PI));     // one side per beat
        // One full cycle of this spans 4 beats.
        float twoBeat = Mth.sin((float) (beats * Math.PI * 0.5)); // half-time phrase
        float drop = 0;                                      // whole-torso drop on the beat
        ModelPart right = model.rightArm;
        ModelPart left = model.leftArm;
        // Styles that assign a rotation replace the vanilla pose for that part. Those that use +=
        // layer on top of it.
        switch (dance.style()) {
            case BOUNCE -> {
                drop = 1.6f * dip * e;
                right.xRot = -0.55f - 0.45f * sway * e;
                left.xRot = -0.55f + 0.45f * sway * e;
                right.zRot = 0.15f;
                left.zRot = -0.15f;
                model.head.xRot += 0.18f * dip * e;   // nod on the beat
            }
            case PUMP -> {
                drop = 1.3f * dip * e;
                right.xRot = -2.55f + 0.75f * dip * e; // fist reaching up on the hit
                right.yRot = 0;
                right.zRot = -0.25f;
                left.xRot = -0.35f - 0.25f * sway;
                left.zRot = -0.1f;
                model.head.xRot += 0.22f * dip * e;
            }
            case HANDS -> {
                drop = 0.9f * dip * e;
                right.xRot = left.xRot = -2.95f;
                right.yRot = left.yRot = 0;
                right.zRot = -0.35f - 0.25f * (0.5f + 0.5f * twoBeat) * e;
                left.zRot = 0.35f + 0.25f * (0.5f - 0.5f * twoBeat) * e;
            }
            case WAVE -> {
                drop = 0.6f * dip * e;
                right.xRot = left.xRot = 0;
                right.zRot = 2.5f + 0.45f * twoBeat * e;   // both arms raise on the phrase
                left.zRot = -2.5f + 0.45f * twoBeat * e;
                model.body.yRot = 0.12f * twoBeat * e;     // slight sway
            }
            case SHUFFLE -> {
                // Feet shuffling: legs swing on the beat, arms hang loose, small bounce.
                drop = 1.0f * dip * e;
                model.rightLeg.xRot = 0.65f * sway * e;
                model.leftLeg.xRot = -0.65f * sway * e;
                model.rightLeg.zRot = 0.08f + 0.12f * dip;   // toes turn out on the beat
                model.leftLeg.zRot = -0.08f - 0.12f * dip;
                right.xRot = -0.9f - 0.5f * sway * e;        // arms dangle, swinging
                left.xRot = -0.9f + 0.5f * sway * e;
            }
            case HEADBANG -> {
                // Heavy: the whole head swings down on the beat, body counter-bobs, arms limp.
                drop = 1.2f * dip * e;
                model.head.xRot = 0.15f + 0.75f * dip * e;
                model.body.xRot = 0.18f * dip * e;
                right.xRot = -1.1f + 0.35f * dip;
                left.xRot = -1.1f + 0.35f * dip;
                right.zRot = 0.35f;
                left.zRot = -0.35f;
            }
            case JUMP -> {
                // The whole-body hop comes from Dance.hop in frame(); here the
                // legs tuck on the landing and the arms pump.
                right.xRot = -2.8f + 0.4f * dip * e;
                left.xRot = -2.8f + 0.4f * dip * e;
                right.yRot = 0;
                left.yRot = 0;
                right.zRot = -0.35f;
                left.zRot = 0.35f;
                model.rightLeg.xRot = 0.25f * dip;
                model.leftLeg.xRot = 0.25f * dip;
            }
            case DJ -> {
                // DJ set: one arm on the deck out front, the other alternating
                // between a raised pump and the mixer, the head nods, a little side sway.
                drop = 0.8f * dip * e;
                model.head.xRot = 0.1f + 0.45f * dip * e;
                right.xRot = -2.2f;            // right deck out front
                right.yRot = 0;
                right.zRot = -0.45f;
                boolean leftPumps = ((long) Math.floor(beats / 8.0)) % 2 == 1; // alternate every 8 beats
                left.xRot = leftPumps ? -2.6f + 0.7f * dip : -1.15f + 0.15f * sway;
                left.yRot = leftPumps ? 0 : 0.3f;
                left.zRot = leftPumps ? 0.3f : 0;
                model.body.yRot = 0.1f * sway;
            }
            case HAKKEN -> {
                // Hardstyle: alternating leg kicks on the beat while the arms
                // pump twice per beat.
                boolean rightKicks = (((long) Math.floor(beats)) % 2) == 0;
                float kick = Mth.sin(p * (float) Math.PI) * e;       // the kicking leg
                ModelPart kicking = rightKicks ? model.rightLeg : model.leftLeg;
                ModelPart base = rightKicks ? model.leftLeg : model.rightLeg;
                kicking.xRot = -1.15f * kick;
                kicking.zRot = rightKicks ? 0.08f : -0.08f;
                base.xRot = 0.3f * kick;                             // the standing leg bends
                base.zRot = 0;
                model.body.xRot = 0.22f;                             // lean forward
                model.head.xRot = 0.25f + 0.2f * dip;                // head bangs
                float punch = Mth.sin((float) (beats * Math.PI * 2)); // two punches per beat
                right.xRot = -1.25f - 0.55f * punch * e;
                left.xRot = -1.25f + 0.55f * punch * e;
                right.yRot = 0.35f;
                left.yRot = -0.35f;
                right.zRot = 0;
                left.zRot = 0;
                // Both arms move 1 model unit along z for the punches.
                right.z += 1;
                left.z += 1;
            }
            case JUMPSTYLE -> {
                // Jumpstyle legwork: alternating forward-back kicks on the beat,
                // arms swinging in opposition.
                boolean rightKicks = (((long) Math.floor(beats)) % 2) == 0;
                float throwLeg = Mth.sin(p * (float) Math.PI) * e;
                model.rightLeg.xRot = (rightKicks ? -0.9f : 0.5f) * throwLeg;
                model.leftLeg.xRot = (rightKicks ? 0.5f : -0.9f) * throwLeg;
                right.xRot = (rightKicks ? 0.7f : -1.4f) * throwLeg;
                left.xRot = (rightKicks ? -1.4f : 0.7f) * throwLeg;
                right.zRot = -0.15f;
                left.zRot = 0.15f;
                model.body.xRot = 0.1f;
            }
        }
        // Drop is added to the model y of the head, body and arms but not the legs, so the upper
        // body moves relative to the legs.
        if (drop != 0) {
            model.head.y += drop;
            model.body.y += drop;
            right.y += drop;
            left.y += drop;
        }
        // A gesture overrides the dance's arms.
        Gesture gesture = GESTURES.get(entity.getId());
        if (gesture != null) {
            // For non-players, apply sets tickCount to the cursor, so this age follows the replay
            // clock.
            applyGestureArms(gesture, entity.tickCount + partialTick, model.head, right, left);
        }
    }

    /** Clears any gesture, dance, custom emote or sitting pose kept for this entity. */
    public static void forget(Entity entity) {
        if (entity != null) {
            GESTURES.remove(entity.getId());
            DANCES.remove(entity.getId());
            CUSTOM_EMOTES.remove(entity.getId());
            SITTING.remove(entity.getId());
        }
    }

    /**
     * This only drops the per-instance State. The static render maps keyed by entity id are
     * cleared by forget(Entity).
     */
    void forget(ReplayProject.ActorData actor) {
        states.remove(actor.id);
    }

    /** Wipes every gesture/dance/emote/sit registry: the client-level render state is
     * session-specific and must not survive a world change. */
    public static void clearAllRenderState() {
        GESTURES.clear();
        DANCES.clear();
        CUSTOM_EMOTES.clear();
        SITTING.clear();
    }

    /** How a preview pins the entity's pose. */
    public enum PreviewPose {
        /** Keep the entity's current pose. */
        KEEP,
        /** Force the standing pose. */
        STAND,
        /** Force the sitting pose. */
        SIT,
        /** Force the sleeping pose. */
        SLEEP
    }

    /**
     * Places an entity at a fixed transform with no interpolation to play and,
     * unless {@link PreviewPose#KEEP}, pins the wanted pose.
     */
    public static void showPreview(Entity entity, double x, double y, double z,
                                   float yRot, PreviewPose pose) {
        // With KEEP, a humanoid already registered as sitting stays lowered.
        boolean sit = pose == PreviewPose.SIT
                || (pose == PreviewPose.KEEP && ActorAnimator.isSitting(entity));
        // A seated humanoid is lowered onto its seat; other entities sit as-is.
        if (sit && ActorAnimator.isHumanoid(entity)) {
            y -= 0.625;
        }
        if (pose != PreviewPose.KEEP) {
            entity.setPose(sit ? Pose.SITTING : pose == PreviewPose.SLEEP ? Pose.SLEEPING : Pose.STANDING);
            if (sit && ActorAnimator.isHumanoid(entity)) {
                SITTING.add(entity.getId());
            } else {
                SITTING.remove(entity.getId());
            }
            if (entity instanceof net.minecraft.world.entity.TamableAnimal tamable) {
                tamable.setInSittingPose(sit);
            }
        }
        entity.setPos(x, y, z);
        // Setting the old positions to the new ones leaves the renderer nothing to interpolate.
        entity.xOld = entity.xo = x;
        entity.yOld = entity.yo = y;
        entity.zOld = entity.zo = z;
        entity.setYRot(yRot);
        entity.yRotO = yRot;
        entity.setXRot(0);
        entity.xRotO = 0;
        entity.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        if (entity instanceof net.minecraft.world.entity.LivingEntity living) {
            living.yBodyRotO = living.yBodyRot = yRot;
            living.yHeadRotO = living.yHeadRot = yRot;
        }
    }

    /** Ticks since the most recent one of the given action types (-1 if none yet). */
    static int elapsedSince(List<ReplayProject.ActorAction> actions, int cursor, ActionType... types) {
        int latest = -1;
        for (ReplayProject.ActorAction a : actions) {
            // Actions must be ordered by tick. The loop stops at the first action after the
            // cursor, so anything listed out of order after it is never seen.
            if (a.tick > cursor) {
                break;
            } // sorted
            ActionType t = a.actionType();
            for (ActionType want : types) {
                if (t == want) {
                    // Later matches overwrite earlier ones, so the latest match wins. On the
                    // action's own tick the result is 0.
                    latest = cursor - a.tick;
                }
            }
        }
        return latest;
    }

    /** The most recent action of the given types still active at the cursor, or null. */
    public static ReplayProject.ActorAction activeState(List<ReplayProject.ActorAction> actions, int cursor,
                                                        ActionType... types) {
        // Candidates are the matching actions since the last IDLE, which ends them all.
        java.util.List<ReplayProject.ActorAction> candidates = new java.util.ArrayList<>();
        for (ReplayProject.ActorAction a : actions) {
            if (a.tick > cursor) {
                break;
            } // sorted
            ActionType t = a.actionType();
            // IDLE discards every earlier candidate. An IDLE listed after another action on the
            // same tick therefore ends that action too.
            if (t == ActionType.IDLE) {
                candidates.clear();
                continue;
            }
            for (ActionType want : types) {
                if (t == want) {
                    candidates.add(a);
                    break;
                }
            }
        }
        // The latest one still within its duration (or without one) wins.
        for (int i = candidates.size() - 1; i >= 0; i--) {
            ReplayProject.ActorAction a = candidates.get(i);
            // A duration of 0 or less means open-ended. Otherwise the action covers [tick, tick +
            // duration): tick 100 with duration 20 is active through 119. If the newest candidate
            // has expired, an older one still within its duration wins.
            if (a.duration <= 0 || cursor < a.tick + a.duration) {
                return a;
            }
        }
        return null;
    }

    // ---- Per-frame evaluation -------------------------

    /**
     * Evaluates the full avatar state at a tick: keyframed transform, the actions
     * overriding it, and the pose flags. {@code anchor} stands in for missing keyframes.
     */
    public static Frame frame(ReplayProject.ActorData actor, ReplayProject project, int cursor,
                              Entity entity, double[] anchor) {
        Frame f = new Frame();
        // anchor must be a {x, y, z, yaw, pitch} array whenever keyframeBase returns null.
        double[] base = keyframeBase(actor, cursor);
        if (base == null) {
            base = anchor;
        }
        f.x = base[0];
        f.y = base[1];
        f.z = base[2];
        f.yaw = (float) base[3];
        f.pitch = (float) base[4];

        List<ReplayProject.ActorAction> actions = actor.actions;

        // Wander: deterministic drift, so seek works.
        ReplayProject.ActorAction wander = activeState(actions, cursor, ActionType.WANDER);
        if (wander != null) {
            double radius = parseDouble(wander.param, 2);
            // The low 16 bits of the id hash give a per-actor phase from 0 to about 65.7.
            double seed = (actor.id.hashCode() & 0xFFFF) / 997.0;
            double[] off = wanderOffset(cursor, radius, seed);
            double[] next = wanderOffset(cursor + 1, radius, seed);
            f.x += off[0];
            f.z += off[1];
            // Face the movement direction.
            double dx = next[0] - off[0];
            double dz = next[1] - off[1];
            // Yaw only turns when the drift exceeds 0.001 block per tick, which avoids jitter near
            // the turning points.
            if (dx * dx + dz * dz > 1.0E-6) {
                // atan2(-dx, dz) follows Minecraft's yaw: 0 faces +z and 90 faces -x.
                f.yaw = (float) (Mth.atan2(-dx, dz) * Mth.RAD_TO_DEG);
            }
        }

        // Guided moves since the last keyframe offset the baseline toward their
        // destinations at walk/run speed.
        applyMoves(f, actor, cursor, base);
        f.headYaw = f.yaw;

        // Ground snapping places the actor on the terrain below it.
        if (shouldSnap(actor, entity, actions, cursor)) {
            f.y = groundY(f.x, f.y, f.z);
        }

        // Persistent states.
        ReplayProject.ActorAction state = activeState(actions, cursor,
                ActionType.DEATH, ActionType.SLEEP, ActionType.SWIM, ActionType.ELYTRA,
                ActionType.SPIN_ATTACK, ActionType.SIT, ActionType.CROUCH);
        if (state == null) {
            // Keyframed pose.
            f.pose = parsePose(actor.pose);
            f.crouch = f.pose == Pose.CROUCHING;
            f.sit = f.pose == Pose.SITTING;
            if (f.pose == Pose.FALL_FLYING) { // saved from a glide without an action
                f.fallFlying = true;
                f.fallFlyTicks = 20;
            }
            if (f.pose == Pose.SPIN_ATTACK) {
                f.spin = true;
            }
            if (f.pose == Pose.SWIMMING) {
                f.swimAmount = 1.0f;
            }
        } else {
            int elapsed = cursor - state.tick;
            switch (state.actionType()) {
                // deathTime is 1 on the action tick and holds at 20 from 19 ticks on.
                case DEATH -> f.deathTime = Math.min(20, elapsed + 1);
                case SLEEP -> f.pose = Pose.SLEEPING;
                case SWIM -> {
                    f.pose = Pose.SWIMMING;
                    // swimAmount is 0.09 on the action tick and reaches 1.0 at 11 ticks elapsed.
                    f.swimAmount = Math.min(1.0f, (elapsed + 1) * 0.09f); // settles in over ~11 ticks
                }
                case ELYTRA -> {
                    f.pose = Pose.FALL_FLYING;
                    f.fallFlying = true;
                    f.fallFlyTicks = elapsed; // ramp-up, computed: exact seek
                }
                case SPIN_ATTACK -> {
                    f.pose = Pose.SPIN_ATTACK;
                    f.spin = true;
                }
                case SIT -> {
                    f.pose = Pose.SITTING;
                    f.sit = true;
                }
                case CROUCH -> {
                    f.pose = Pose.CROUCHING;
                    f.crouch = true;
                }
                default -> {
                }
            }
        }

        // A seated humanoid is lowered onto its seat, once the pose is final, so a
        // keyframed sitting pose plants exactly like the SIT action does.
        if (f.sit && isHumanoid(entity)) {
            // This is the same 0.625 drop as in showPreview. It is applied after the pose is
            // resolved so that both a keyframed SITTING pose and the SIT action get it.
            f.y -= 0.625;
        }

        // DANCE: humanoids carry the style for the limb animation and hop with
        // the leg styles.
        ReplayProject.ActorAction dance = activeState(actions, cursor, ActionType.DANCE);
        if (dance != null && isHumanoid(entity)) {
            f.dance = Dance.parse(dance.param, actor.id);
            // The torso hop is height work: a seated body stays on its seat.
            if (!f.sit && f.pose == Pose.STANDING) {
                f.y += f.dance.hop(cursor);
            }
        } else if (dance != null && entity != null && !f.sit && f.pose == Pose.STANDING) {
            // Non-humanoids cannot play limb patterns: they bounce and sway on the
            // same beat clock instead.
            Dance proxy = Dance.parse(dance.param, actor.id);
            double beats = proxy.beats(cursor);
            // Leg styles hop; the others get a soft bounce.
            double hop = proxy.hop(cursor);
            // The soft bounce is 0 on each beat and peaks at 0.12 × energy blocks halfway between
            // beats.
            f.y += hop > 0 ? hop : 0.12 * proxy.energy() * Math.abs(Math.sin(Math.PI * beats));
            // The sway is ±9 × energy degrees over a 4-beat cycle, applied to both body and head.
            float sway = (float) (9.0 * proxy.energy() * Math.sin(Math.PI * beats * 0.5));
            f.yaw += sway;
            f.headYaw += sway;
        }

        // Jump: a fixed-duration rise-and-fall arc on the vertical.
        int jump = elapsedSince(actions, cursor, ActionType.JUMP);
        // JUMP[0] = 0.42 already applies on the action's own tick. Past the end of the table no
        // offset is added, and a new JUMP restarts the arc.
        if (jump >= 0 && jump < JUMP.length) {
            f.y += JUMP[jump];
        }

        // Walk/run: paces the leg swing in place.
        ReplayProject.ActorAction loco = activeState(actions, cursor, ActionType.WALK, ActionType.RUN);
        if (loco != null) {
            boolean run = loco.actionType() == ActionType.RUN;
            // forcedWalk is a minimum limb speed in applyLiving, not a movement.
            f.forcedWalk = run ? 1.0f : 0.7f;
            f.sprint = run;
        }

        // Swing: a 6-tick arm swing, in the off hand when the latest swing was SWING_OFF.
        int swing = elapsedSince(actions, cursor, ActionType.SWING_MAIN, ActionType.SWING_OFF, ActionType.ATTACK);
        if (swing >= 0 && swing < 6) {
            f.swingTime = swing;
            f.attackAnim = swing / 6.0f;
            // The off hand is used when the latest SWING_OFF is as recent as the latest of all
            // three types. A SWING_OFF and a SWING_MAIN on the same tick therefore swing the off
            // hand.
            f.swingHand = elapsedSince(actions, cursor, ActionType.SWING_OFF) == swing
                    ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        }
        // 10-tick attack animation counter (golems, ravagers, hoglins, zoglins).
        int attack = elapsedSince(actions, cursor, ActionType.ATTACK);
        if (attack >= 0 && attack < 10) {
            // The counter runs from 10 on the action tick down to 1.
            f.attackCounter = 10 - attack;
        }
        // Mobs stay aggressive for 20 ticks after striking.
        if (attack >= 0 && attack < 20) {
            f.aggressive = true;
        }
        // AGGRESSIVE is a persistent posture (unlike the bursts above): it ends
        // with an IDLE.
        if (activeState(actions, cursor, ActionType.AGGRESSIVE) != null) {
            f.aggressive = true;
        }

        // Hurt: red flash for 10 ticks.
        int hurt = elapsedSince(actions, cursor, ActionType.HURT);
        if (hurt >= 0 && hurt < HURT_TICKS) {
            f.hurtTime = HURT_TICKS - hurt;
        }

        // USE_ITEM / BLOCK / BOW / EAT: drive the real use-item state, so the vanilla
        // animations play (eating, blocking, bow draw). A drawn bow is aggressive.
        ReplayProject.ActorAction use = activeState(actions, cursor,
                ActionType.USE_ITEM, ActionType.BLOCK, ActionType.BOW, ActionType.EAT);
        if (use != null) {
            f.use = use.actionType();
            f.useParam = use.param == null ? "" : use.param;
            f.useElapsed = cursor - use.tick;
            if (f.use == ActionType.BOW) {
                f.aggressive = true;
            }
        }

        // Gestures: a per-actor arm pose forced on top of the vanilla animation.
        // POINT with a target turns the head toward it.
        ReplayProject.ActorAction gesture = activeState(actions, cursor,
                ActionType.WAVE, ActionType.POINT, ActionType.CHEER, ActionType.HANDS_UP);
        if (gesture != null) {
            // This relies on the ActionType names WAVE, POINT, CHEER and HANDS_UP matching the
            // Gesture constants.
            f.gesture = Gesture.valueOf(gesture.actionType().name());
            if (f.gesture == Gesture.POINT && gesture.param != null && !gesture.param.isBlank()) {
                Vec3 target = lookTarget(gesture.param, project, actor, cursor);
                if (target != null) {
                    lookAt(f, target, entity);
                    f.gesture = Gesture.POINT_AT; // the arm follows the head turn
                }
            }
        }

        // Looking: a continuous head aim.
        ReplayProject.ActorAction look = activeState(actions, cursor, ActionType.LOOK_AT, ActionType.LOOK_AROUND);
        if (look != null) {
            if (look.actionType() == ActionType.LOOK_AROUND) {
                double phase = (actor.id.hashCode() & 0xFF) / 41.0;
                // The head yaw stays within ±55° of the body and the pitch within ±12°.
                f.headYaw = f.yaw + (float) (55.0 * Math.sin(cursor * 0.045 + phase) * Math.sin(cursor * 0.017 + phase * 0.5));
                f.pitch = (float) (12.0 * Math.sin(cursor * 0.031 + phase));
            } else {
                Vec3 target = lookTarget(look.param, project, actor, cursor);
                if (target != null) {
                    lookAt(f, target, entity);
                }
            }
        }
        return f;
    }

    /** Turns the head at a target, at most 75° away from the body's facing. */
    private static void lookAt(Frame f, Vec3 target, Entity entity) {
        // 1.62 is the standing player eye height, used when there is no entity.
        double eye = entity != null ? entity.getEyeHeight() : CameraRig.EYE_HEIGHT;
        double dx = target.x - f.x;
        double dy = target.y - (f.y + eye);
        double dz = target.z - f.z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        float pointYaw = (float) (Mth.atan2(-dx, dz) * Mth.RAD_TO_DEG);
        // The angle is wrapped before clamping, so the head turns the short way and never more
        // than 75° off the body.
        float delta = Mth.clamp(Mth.wrapDegrees(pointYaw - f.yaw), -75.0f, 75.0f);
        f.headYaw = f.yaw + delta;
        // A target above the eyes gives a negative pitch, which means looking up. The pitch is
        // clamped to ±80°.
        f.pitch = Mth.clamp((float) (-Mth.atan2(dy, horiz) * Mth.RAD_TO_DEG), -80, 80);
    }

    /**
     * Tick of the latest keyframe at or before {@code cursor}, or
     * {@link Integer#MIN_VALUE} when there is none.
     */
    static int lastKeyframeTick(ReplayProject.ActorData actor, int cursor) {
        int latest = Integer.MIN_VALUE;
        for (ReplayProject.ActorKeyframe k : actor.keyframes) {
            if (k.tick <= cursor && k.tick > latest) {
                latest = k.tick;
            }
        }
        return latest;
    }

    /** @return whether a guided move can override the keyframe baseline. */
    private static boolean isMove(ActionType t) {
        return t == ActionType.WALK_TO || t == ActionType.RUN_TO;
    }

    /**
     * The keyframe baseline the moves run from: the keyframe interpolation at the
     * first valid move's start on/after the last keyframe, falling back to the
     * interpolation at the cursor otherwise.
     */
    static double[] keyframeBase(ReplayProject.ActorData actor, int cursor) {
        int lastKey = lastKeyframeTick(actor, cursor);
        for (ReplayProject.ActorAction a : actor.actions) {
            if (a.tick > cursor) {
                break;
            }
            // Only the first WALK_TO/RUN_TO with a parsable destination, on or after the last
            // keyframe, fixes the baseline. With no keyframe, lastKey is Integer.MIN_VALUE and any
            // such move qualifies.
            if (isMove(a.actionType()) && a.tick >= lastKey && parseVector(a.param) != null) {
                // The baseline is frozen at the move's start tick, so keyframe interpolation past
                // that tick does not shift where the moves start.
                return Interpolation.actor(actor.keyframes, a.tick);
            }
        }
        return Interpolation.actor(actor.keyframes, cursor);
    }

    /**
     * The actor's placement at a tick — interpolated position + rotation with its
     * guided moves applied, no pose override — as {@code {x, y, z, yaw, pitch}}.
     * Null without a keyframe and without an anchor fallback.
     */
    public static double[] placedState(ReplayProject.ActorData actor, int cursor, double[] anchor) {
        double[] base = keyframeBase(actor, cursor);
        if (base == null) {
            base = anchor;
        }
        if (base == null) {
            return null;
        }
        Frame f = new Frame();
        f.x = base[0];
        f.y = base[1];
        f.z = base[2];
        f.yaw = (float) base[3];
        applyMoves(f, actor, cursor, base);
        return new double[]{f.x, f.y, f.z, f.yaw, base[4]};
    }

    /**
     * Applies every move since the last keyframe as a guided offset over the
     * baseline. Each move's start is the baseline plus the offsets of the moves
     * before it, so the result is a function of the cursor alone.
     */
    private static void applyMoves(Frame f, ReplayProject.ActorData actor, int cursor, double[] base) {
        int lastKey = lastKeyframeTick(actor, cursor);
        double offX = 0.0;
        double offY = 0.0;
        double offZ = 0.0;
        for (ReplayProject.ActorAction a : actor.actions) {
            ActionType type = a.actionType();
            // Filtering does not assume any order, but the offsets chain in list order. Each move
            // starts where the moves listed before it end.
            if (!isMove(type) || a.tick > cursor || a.tick < lastKey) {
                continue;
            }
            double[] dest = parseVector(a.param);
            if (dest == null) {
                continue;
            }
            double sx = base[0] + offX;
            double sy = base[1] + offY;
            double sz = base[2] + offZ;
            double dx = dest[0] - sx;
            double dy = dest[1] - sy;
            double dz = dest[2] - sz;
            double horiz = Math.sqrt(dx * dx + dz * dz);
            // Same speeds as the follow chase, so every actor moves at the same pace.
            double speed = type == ActionType.RUN_TO ? RUN_SPEED : WALK_SPEED;
            // With no duration, the length comes from the horizontal distance at pace; height is
            // ignored. A 10-block WALK_TO takes ceil(10 / 0.21585) = 47 ticks, and a RUN_TO takes
            // ceil(10 / 0.2806) = 36. The minimum is 1 tick.
            int dur = a.duration > 0 ? a.duration : Math.max(1, (int) Math.ceil(horiz / speed));
            // Because a.tick <= cursor, t stays in [0, 1]. After the move ends, its full offset
            // stays applied.
            double t = Math.min(1.0, (double) (cursor - a.tick) / dur);
            offX += dx * t;
            offY += dy * t;
            offZ += dz * t;
            // Only while moving: face the way and pace the legs.
            if (t < 1.0 && horiz > 0.001) {
                f.yaw = (float) (Mth.atan2(-dx, dz) * Mth.RAD_TO_DEG);
                f.forcedWalk = type == ActionType.RUN_TO ? 1.0f : 0.7f;
                f.sprint = type == ActionType.RUN_TO;
            }
        }
        f.x += offX;
        f.y += offY;
        f.z += offZ;
    }

    /** Parses a move destination ("x y z", also comma/semicolon separated). */
    public static double[] parseVector(String param) {
        if (param == null) {
            return null;
        }
        // Spaces, commas and semicolons may be mixed: "1, 2; 3" parses. Tokens past the third are
        // ignored.
        String[] parts = param.trim().split("[\\s,;]+");
        if (parts.length < 3) {
            return null;
        }
        try {
            return new double[]{
                    Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), Double.parseDouble(parts[2])};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Whether the actor's height should be snapped to the terrain under it this
     * frame: only with ground snapping on, never for flyers, and not while an
     * airborne, swimming, sleeping or sitting state runs.
     */
    private static boolean shouldSnap(ReplayProject.ActorData actor, Entity entity,
                                      List<ReplayProject.ActorAction> actions, int cursor) {
        if (!actor.groundSnap || isFlyer(entity)) {
            return false;
        }
        // These states own the height while they run.
        return activeState(actions, cursor,
                ActionType.FLY, ActionType.ELYTRA, ActionType.SWIM, ActionType.SPIN_ATTACK,
                ActionType.SLEEP, ActionType.SIT) == null;
    }

    /** Creatures that live airborne: never ground the authored height. */
    private static boolean isFlyer(Entity entity) {
        return entity instanceof net.minecraft.world.entity.animal.FlyingAnimal
                || entity instanceof net.minecraft.world.entity.monster.Ghast
                || entity instanceof net.minecraft.world.entity.monster.Phantom
                || entity instanceof net.minecraft.world.entity.ambient.Bat
                || entity instanceof net.minecraft.world.entity.monster.Vex
                || entity instanceof net.minecraft.world.entity.monster.Blaze
                || entity instanceof net.minecraft.world.entity.boss.wither.WitherBoss
                || entity instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon;
    }

    /**
     * The collidable surface y under a column: the first block face hit by a ray
     * from 1.25 above the point down to 8 below it, or {@code y} when nothing is hit.
     */
    public static double groundY(double x, double y, double z) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return y;
        }
        // Surfaces from 1.25 above down to 8 below the point can be found. Beyond that the
        // authored height is kept.
        Vec3 from = new Vec3(x, y + 1.25, z);
        Vec3 to = new Vec3(x, y - 8, z);
        net.minecraft.world.phys.BlockHitResult hit = mc.level.clip(new net.minecraft.world.level.ClipContext(
                from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE,
                net.minecraft.world.phys.shapes.CollisionContext.empty()));
        // Fluids are ignored, so an actor over water snaps to the bottom under it.
        return hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK ? hit.getLocation().y : y;
    }

    /**
     * Resolves a FOLLOW parameter to the followed entity's position: "recorder"
     * (or empty), another actor by name or id, or any entity in the loaded world by
     * UUID, player name or custom name. Null while none is around.
     */
    static Vec3 followTarget(String param, ReplayProject project, ReplayProject.ActorData self) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return null;
        }
        String key = param == null ? "" : param.trim();
        ReplaySession session = ReplaySession.current();
        if (key.isEmpty() || key.equalsIgnoreCase("recorder")) {
            Entity recorder = session == null ? null : session.findRecorder(mc);
            return recorder == null ? null : recorder.position();
        }
        for (ReplayProject.ActorData a : project.actors) {
            // The first other actor matching by name (any case) or exact id, and with a live
            // entity, wins. The actor's own name never resolves to itself.
            if (a == self || !(a.name.equalsIgnoreCase(key) || a.id.equals(key))) {
                continue;
            }
            Entity entity = session == null ? null : session.actors().entityOf(a);
            if (entity != null) {
                return entity.position();
            }
        }
        for (Entity entity : mc.level.entitiesForRendering()) {
            // The world search skips actor entities and the local player.
            if (ActorManager.isActorEntity(entity) || entity == mc.player) {
                continue;
            }
            // && binds tighter than ||, so the custom-name test only runs when hasCustomName is
            // true.
            if (entity.getUUID().toString().equalsIgnoreCase(key)
                    || entity instanceof Player p && p.getGameProfile().name().equalsIgnoreCase(key)
                    || entity.hasCustomName()
                    && entity.getCustomName().getString().equalsIgnoreCase(key)) {
                return entity.position();
            }
        }
        return null;
    }

    /** Target of LOOK_AT / POINT: "camera" (or empty) for the camera, else an actor name or id. */
    private static Vec3 lookTarget(String param, ReplayProject project,
                                   ReplayProject.ActorData self, int cursor) {
        String key = param == null ? "" : param.trim();
        if (key.isEmpty() || key.equalsIgnoreCase("camera")) {
            // The current camera position.
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            // This is the camera position at call time, not at the cursor.
            return mc.gameRenderer.getMainCamera().position();
        }
        for (ReplayProject.ActorData a : project.actors) {
            if (a != self && (a.name.equalsIgnoreCase(key) || a.id.equals(key))) {
                // The target is the other actor's keyframe position at the cursor, 1.5 above its
                // feet.
                double[] t = Interpolation.actor(a.keyframes, cursor);
                if (t != null) {
                    return new Vec3(t[0], t[1] + 1.5, t[2]);
                }
            }
        }
        return null;
    }

    /** Smooth pseudo-random drift around the origin within about the radius. */
    private static double[] wanderOffset(double cursor, double radius, double seed) {
        // The radius has a floor of 0.25. Frequencies scale with 1/r, so wider wanders do not
        // speed up. The weights 0.6 + 0.4 keep each axis within ±r.
        double r = Math.max(0.25, radius);
        double slow = 0.08 / r;
        double fast = 0.13 / r;
        double x = r * (0.6 * Math.sin(cursor * slow + seed) + 0.4 * Math.sin(cursor * fast * 1.3 + seed * 2.1));
        double z = r * (0.6 * Math.cos(cursor * slow * 0.9 + seed * 1.7) + 0.4 * Math.sin(cursor * fast + seed * 0.3));
        return new double[]{x, z};
    }

    /** Entities with a humanoid model, whose limbs gestures, dances and emotes can drive. */
    private static boolean isHumanoid(Entity entity) {
        return entity instanceof Player || entity instanceof Zombie
                || entity instanceof AbstractSkeleton || entity instanceof AbstractPiglin
                || entity instanceof AbstractIllager;
    }

    static double parseDouble(String value, double fallback) {
        try {
            // A null value throws inside the try and returns the fallback.
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    static Pose parsePose(String name) {
        try {
            // A null or unknown name gives STANDING.
            return Pose.valueOf(name);
        } catch (Exception e) {
            return Pose.STANDING;
        }
    }

    // ---- Time-based state ---------------------------------------------------------------

    /** Per-actor playback state that cannot be reconstructed from the cursor alone. */
    private static final class State {
        /** Walk-limb animation carried across ticks. */
        float walkSpeed;
        float walkPosition;
        int lastCursor = Integer.MIN_VALUE;
        /** Whether the entity was last set fall flying. */
        boolean fallFlying;
        /** The entity's transform when first animated, used without keyframes. */
        double[] anchor;

        /** Carried position and yaw of a FOLLOW chase. */
        double[] follow;
        int lastFollowCursor = Integer.MIN_VALUE;

        /** Dragon flap-time accumulator. */
        float flap;
        int lastFlapCursor = Integer.MIN_VALUE;
    }

    /** Plain data holder for one evaluated frame. */
    public static final class Frame {
        public double x;
        public double y;
        public double z;
        public float yaw;
        public float pitch;
        public float headYaw;
        Pose pose = Pose.STANDING;
        boolean sit;
        boolean crouch;
        boolean sprint;
        boolean aggressive;
        boolean spin;
        boolean fallFlying;
        int deathTime;
        int hurtTime;
        int fallFlyTicks = -1;
        int attackCounter;
        float attackAnim;
        float swimAmount;
        int swingTime = -1;
        /** Hand the swing in effect plays. */
        net.minecraft.world.InteractionHand swingHand = net.minecraft.world.InteractionHand.MAIN_HAND;
        /** Pacing speed for the held WALK/RUN pose; 0 when no such action is active. */
        float forcedWalk;
        /** Active USE_ITEM/BLOCK/BOW/EAT, its param, and the ticks it has run. */
        ActionType use;
        String useParam = "";
        int useElapsed;
        Gesture gesture;
        Dance dance;
    }

    /**
     * Puts the actor's entity in its state at the cursor, with the previous tick
     * as the interpolation start (the same frame when paused), and fires the
     * one-shot actions crossed since the last call.
     */
    public void apply(ReplayProject.ActorData actor, ReplayProject project, Entity entity, int cursor, boolean paused) {
        State state = states.computeIfAbsent(actor.id, id -> new State());
        if (state.anchor == null) {
            // The anchor is captured from the entity on the first apply and stays until
            // forget(actor). It stands in whenever the keyframes give no transform.
            state.anchor = new double[]{entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot()};
        }
        double[] anchor = state.anchor;
        Frame now = frame(actor, project, cursor, entity, anchor);
        // When paused, the previous frame is the current one, so nothing interpolates between
        // ticks.
        Frame before = paused ? now : frame(actor, project, cursor - 1, entity, anchor);
        // This must run before the frames are written to the entity, because an active FOLLOW
        // overwrites the position and yaw of both now and before.
        applyFollow(actor, project, cursor, paused, state, now, before);

        entity.setPose(now.pose);
        entity.setShiftKeyDown(now.crouch);
        entity.setSprinting(now.sprint);
        // The old positions are set to the previous tick so that the partial-tick render
        // interpolates between the two frames.
        entity.xo = entity.xOld = before.x;
        entity.yo = entity.yOld = before.y;
        entity.zo = entity.zOld = before.z;
        entity.yRotO = before.yaw;
        entity.xRotO = before.pitch;
        entity.setPos(now.x, now.y, now.z);
        entity.setYRot(now.yaw);
        entity.setXRot(now.pitch);
        // Gliding reads its velocity for the body tilt.
        entity.setDeltaMovement(now.fallFlying && !paused
                ? new Vec3(now.x - before.x, now.y - before.y, now.z - before.z) : Vec3.ZERO);
        if (!(entity instanceof Player)) {
            // Non-player tickCount follows the cursor, clamped at 0, so tick-driven animations
            // look the same at a given cursor.
            entity.tickCount = Math.max(0, cursor);
        }
        if (entity instanceof LivingEntity living) {
            applyLiving(living, now, before, state, paused);
        }
        if (entity instanceof EnderDragon dragon) {
            applyDragon(actor, project, dragon, cursor, paused, state, now, before, anchor);
        }

        // These static maps are what the model hooks read at render time, so they are rewritten on
        // every apply.
        if (now.gesture != null) {
            GESTURES.put(entity.getId(), now.gesture);
        } else {
            GESTURES.remove(entity.getId());
        }
        if (now.dance != null) {
            DANCES.put(entity.getId(), now.dance);
        } else {
            DANCES.remove(entity.getId());
        }

        // Custom keyframed emotes play on humanoids only.
        ReplayProject.ActorAction custom = isHumanoid(entity)
                ? activeState(actor.actions, cursor, ActionType.CUSTOM_EMOTE) : null;
        EmoteLibrary.Emote emote = null;
        double[] speed = {1.0};
        if (custom != null) {
            emote = customEmote(custom.param, speed);
        }
        if (emote != null) {
            CUSTOM_EMOTES.put(entity.getId(),
                    new CustomEmote(emote, custom.tick, speed[0], custom.clipFrom, custom.clipTo));
        } else {
            CUSTOM_EMOTES.remove(entity.getId());
        }

        // Emotecraft emotes play on players, stopped once past their clip end.
        if (entity instanceof Player) {
            ReplayProject.ActorAction played = activeState(actor.actions, cursor, ActionType.EMOTE);
            if (played != null && played.param != null && !played.param.isBlank()) {
                double[] playedSpeed = {1.0};
                String name = emoteName(played.param, playedSpeed);
                // The Emotecraft position starts at clipFrom (a negative clipFrom counts as 0) and
                // advances at the given speed. clipFrom 10 at speed 2, 5 ticks in, is 20. A
                // negative clipTo means no end.
                double emoteTick = Math.max(0, played.clipFrom) + (cursor - played.tick) * playedSpeed[0];
                if (played.clipTo >= 0 && emoteTick > played.clipTo) {
                    EmotecraftCompat.stopActorEmote(entity);
                } else {
                    EmotecraftCompat.applyActorEmote(entity, name, played.tick, played.clipFrom, playedSpeed[0],
                            cursor);
                }
            } else {
                EmotecraftCompat.stopActorEmote(entity);
            }
        }

        if (now.sit && isHumanoid(entity)) {
            SITTING.add(entity.getId());
        } else {
            SITTING.remove(entity.getId());
        }
        if (entity instanceof TamableAnimal tamable) {
            tamable.setInSittingPose(now.sit);
        }
        if (entity instanceof Mob mob) {
            mob.setAggressive(now.aggressive);
        }
        // One-shot effects only fire when playing forward by a short step, not on seeks.
        if (!paused && state.lastCursor != Integer.MIN_VALUE && cursor > state.lastCursor
                && cursor - state.lastCursor <= 20) {
            fireCrossed(actor, entity, state.lastCursor, cursor);
        }
        // This is updated on every call, including paused frames and seeks, so the next forward
        // step counts only from here.
        state.lastCursor = cursor;
    }

    /**
     * Runs an active FOLLOW chase: the actor closes in on the target at walk or
     * run pace, keeping the wanted distance, and jumps close when far behind.
     * A keyframe placed after the follow started ends it.
     */
    private static void applyFollow(ReplayProject.ActorData actor, ReplayProject project, int cursor, boolean paused,
                                    State state, Frame now, Frame before) {
        ReplayProject.ActorAction follow = activeState(actor.actions, cursor, ActionType.FOLLOW);
        // Only a keyframe strictly after the follow's tick ends it; a keyframe on the same tick
        // does not.
        if (follow != null && lastKeyframeTick(actor, cursor) > follow.tick) {
            follow = null;
        }
        if (follow == null) {
            state.follow = null;
            return;
        }
        String[] parts = (follow.param == null ? "" : follow.param).split("\\|");
        double distance = parts.length > 1 ? parseDouble(parts[1], 2.5) : 2.5;
        Vec3 target = followTarget(parts[0], project, actor);
        if (state.follow == null) {
            // On the first active tick the chase starts from the evaluated frame. It is carried in
            // State until the follow ends.
            state.follow = new double[]{now.x, now.y, now.z, now.yaw};
        }
        double[] prev = state.follow.clone();
        // The chase advances at most once per cursor value, and only while playing. A paused
        // frame, a repeated cursor or a null target leaves it in place. Any new cursor value, even
        // one behind the last, advances it by one step.
        if (target != null && !paused && cursor != state.lastFollowCursor) {
            double dx = target.x - state.follow[0];
            double dz = target.z - state.follow[2];
            double gap = Math.sqrt(dx * dx + dz * dz);
            // Beyond 24 blocks the follower jumps straight to the wanted distance on the line to
            // the target, instead of walking.
            if (gap > 24.0) {
                state.follow[0] = target.x - dx / gap * distance;
                state.follow[2] = target.z - dz / gap * distance;
            } else if (gap > distance) {
                // The step is capped by the remaining gap, so the chase stops at exactly the
                // wanted distance. With distance 2.5, a gap of 8 steps at RUN_SPEED (more than 4
                // past the distance), a gap of 5 steps at WALK_SPEED, and a gap of 2.6 steps 0.1.
                double step = Math.min(gap - distance, gap > distance + 4.0 ? RUN_SPEED : WALK_SPEED);
                state.follow[0] += dx / gap * step;
                state.follow[2] += dz / gap * step;
            }
            if (gap > 0.001) {
                state.follow[3] = (float) (Mth.atan2(-dx, dz) * Mth.RAD_TO_DEG);
            }
            // Height follows the target, ground-snapped under the follower's own column when
            // groundSnap is on.
            state.follow[1] = actor.groundSnap ? groundY(state.follow[0], target.y, state.follow[2]) : target.y;
            state.lastFollowCursor = cursor;
        }
        double moved = Math.hypot(state.follow[0] - prev[0], state.follow[2] - prev[2]);
        now.x = state.follow[0];
        now.y = state.follow[1];
        now.z = state.follow[2];
        now.yaw = (float) state.follow[3];
        now.headYaw = now.yaw;
        if (moved > 0.001) {
            // Running once the step is clearly above walking pace.
            boolean running = moved > WALK_SPEED * 1.1;
            now.forcedWalk = running ? 1.0f : 0.7f;
            now.sprint = running;
        }
        // While paused, before equals now, so the renderer interpolates no motion.
        before.x = paused ? now.x : prev[0];
        before.y = paused ? now.y : prev[1];
        before.z = paused ? now.z : prev[2];
        before.yaw = paused ? now.yaw : (float) prev[3];
    }

    /** Feeds the dragon's flight history from past frames and advances its wing flap. */
    private void applyDragon(ReplayProject.ActorData actor, ReplayProject project, EnderDragon dragon, int cursor,
                             boolean paused, State state, Frame now, Frame before, double[] anchor) {
        // The history is fed oldest first, so the current frame is the last record. This costs up
        // to 24 extra frame evaluations per call.
        for (int back = DRAGON_HISTORY - 1; back >= 0; back--) {
            Frame past = back == 0 ? now
                    : back == 1 && !paused ? before : frame(actor, project, cursor - back, dragon, anchor);
            // The recorded yaw is turned 180° and wrapped to -180..180.
            dragon.flightHistory.record(past.y, Mth.wrapDegrees(past.yaw + 180.0f));
        }
        if (paused) {
            // Paused: both flap values are equal, which freezes the wings.
            dragon.oFlapTime = dragon.flapTime = state.flap;
            state.lastFlapCursor = cursor;
            return;
        }
        float old = state.flap;
        // The flap only accumulates on consecutive forward ticks. Standing still it gains 0.2 per
        // tick; moving 0.5 block per tick horizontally it gains 0.2 / 6 ≈ 0.033; each block
        // climbed per tick doubles the rate.
        if (cursor == state.lastFlapCursor + 1) {
            // Vanilla flap rate: slower when moving fast, faster when climbing.
            double dx = now.x - before.x;
            double dz = now.z - before.z;
            float rate = 0.2f / ((float) Math.sqrt(dx * dx + dz * dz) * 10.0f + 1.0f);
            rate *= (float) Math.pow(2.0, now.y - before.y);
            state.flap += rate;
        } else if (cursor != state.lastFlapCursor) {
            // After a seek, restart from a phase derived from the cursor.
            state.flap = cursor * 0.2f;
            old = state.flap;
        }
        state.lastFlapCursor = cursor;
        dragon.oFlapTime = old;
        dragon.flapTime = state.flap;
    }

    /** Applies the living-entity parts of a frame: rotations, limbs, swings, hurt, death and flags. */
    private void applyLiving(LivingEntity living, Frame now, Frame before, State state, boolean paused) {
        living.yBodyRotO = before.yaw;
        living.yBodyRot = now.yaw;
        living.yHeadRotO = before.headYaw;
        living.yHeadRot = now.headYaw;
        WalkAnimationStateAccessor walk = (WalkAnimationStateAccessor) living.walkAnimation;
        if (paused) {
            if (living instanceof Player) {
                // Paused players have their limb speed zeroed and their carried limb position
                // restored. Other entities keep their walk state.
                walk.justreplay$setSpeedOld(0.0f);
                walk.justreplay$setSpeed(0.0f);
                walk.justreplay$setPosition(state.walkPosition);
            }
        } else {
            double dx = now.x - before.x;
            double dz = now.z - before.z;
            // A horizontal step of 0.25 block per tick or more reaches full limb speed (×4, capped
            // at 1). WALK_SPEED gives about 0.86, and forcedWalk sets the floor.
            float target = (float) Math.min(1.0, Math.sqrt(dx * dx + dz * dz) * 4.0);
            target = Math.max(target, now.forcedWalk);
            // Sleeping, dying and sitting actors keep their legs still.
            if (now.pose == Pose.SLEEPING || now.deathTime > 0 || now.sit) {
                target = 0.0f;
            }
            // Ease the limb speed toward the target, like vanilla does.
            float old = state.walkSpeed;
            // Each tick closes 40% of the gap. From 0 toward 1 the speed goes 0.4, 0.64, 0.784.
            state.walkSpeed = old + (target - old) * 0.4f;
            state.walkPosition += state.walkSpeed;
            walk.justreplay$setSpeedOld(old);
            walk.justreplay$setSpeed(state.walkSpeed);
            walk.justreplay$setPosition(state.walkPosition);
        }
        living.oAttackAnim = before.attackAnim;
        living.attackAnim = now.attackAnim;
        living.swinging = now.swingTime >= 0;
        living.swingTime = Math.max(0, now.swingTime);
        living.swingingArm = now.swingHand;
        // hurtDuration is pinned to match the 10-tick countdown computed in frame.
        living.hurtDuration = HURT_TICKS;
        living.hurtTime = now.hurtTime;
        living.deathTime = now.deathTime;
        LivingEntityAccessor access = (LivingEntityAccessor) living;
        access.justreplay$setSwimAmountO(before.swimAmount);
        access.justreplay$setSwimAmount(now.swimAmount);
        // Living entity flag 4: spin attack.
        access.justreplay$setLivingEntityFlag(4, now.spin);
        if (living instanceof Player player) {
            // Players only get start/stopFallFlying on a change; state.fallFlying remembers what
            // was last set.
            if (now.fallFlying && !state.fallFlying) {
                player.startFallFlying();
            } else if (!now.fallFlying && state.fallFlying) {
                player.stopFallFlying();
            }
        } else {
            // Shared flag 7: fall flying.
            ((EntityInvoker) living).justreplay$setSharedFlag(7, now.fallFlying);
        }
        state.fallFlying = now.fallFlying;
        access.justreplay$setFallFlyTicks(now.fallFlying ? Math.max(0, now.fallFlyTicks) : 0);
        applyUse(living, access, now);
        int counter = now.attackCounter;
        if (living instanceof IronGolem) {
            ((IronGolemAccessor) living).justreplay$setAttackAnimation(counter);
        } else if (living instanceof Ravager) {
            ((RavagerAccessor) living).justreplay$setAttackAnimation(counter);
        } else if (living instanceof Hoglin) {
            ((HoglinAccessor) living).justreplay$setAttackAnimation(counter);
        } else if (living instanceof Zoglin) {
            ((ZoglinAccessor) living).justreplay$setAttackAnimation(counter);
        }
    }

    /** Drives the vanilla use-item state (living flags 1: using, 2: off hand) from the frame. */
    private static void applyUse(LivingEntity living, LivingEntityAccessor access, Frame now) {
        if (now.use == null) {
            access.justreplay$setLivingEntityFlag(1, false);
            return;
        }
        InteractionHand hand = useHand(living, now.use, now.useParam);
        // Switching hands: drop the stale use first so the new stack is picked up.
        if (living.isUsingItem() && living.getUseItem() != living.getItemInHand(hand)) {
            access.justreplay$setLivingEntityFlag(1, false);
        }
        access.justreplay$setLivingEntityFlag(2, hand == InteractionHand.OFF_HAND);
        access.justreplay$setLivingEntityFlag(1, true);
        ItemStack used = living.getUseItem();
        if (used.isEmpty()) {
            return;
        }
        int duration = used.getUseDuration(living);
        if (duration <= 0) {
            return;
        }
        int remaining;
        if (now.use != ActionType.EAT && used.getUseAnimation() != ItemUseAnimation.EAT
                && used.getUseAnimation() != ItemUseAnimation.DRINK) {
            // Non-eating uses count down and hold at 1, so a drawn bow stays drawn. Duration 20 at
            // 30 ticks elapsed gives 1.
            remaining = Math.max(1, duration - now.useElapsed);
        } else {
            // Eating and drinking loop over the item's use duration.
            remaining = duration - now.useElapsed % duration;
        }
        access.justreplay$setUseItemRemaining(remaining);
    }

    /**
     * The hand a use action plays in: for BLOCK/BOW/EAT the hand holding a fitting
     * item, otherwise the param ("off" for the off hand).
     */
    private static InteractionHand useHand(LivingEntity living, ActionType type, String param) {
        ItemUseAnimation wanted = switch (type) {
            case BLOCK -> ItemUseAnimation.BLOCK;
            case BOW -> ItemUseAnimation.BOW;
            case EAT -> ItemUseAnimation.EAT;
            default -> null;
        };
        if (wanted == null) {
            // The param is never null here, because Frame.useParam defaults to "".
            return param.trim().equalsIgnoreCase("off") ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        }
        for (InteractionHand hand : InteractionHand.values()) {
            ItemUseAnimation held = living.getItemInHand(hand).getUseAnimation();
            if (held == wanted || wanted == ItemUseAnimation.BOW && held == ItemUseAnimation.CROSSBOW
                    || wanted == ItemUseAnimation.EAT && held == ItemUseAnimation.DRINK) {
                return hand;
            }
        }
        // When no hand holds a fitting item, BLOCK falls back to the off hand and the other types
        // to the main hand.
        return type == ActionType.BLOCK ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    /** Fires the one-shot entity effects of the actions crossed in {@code (from, to]}. */
    private static void fireCrossed(ReplayProject.ActorData actor, Entity entity, int from, int to) {
        for (ReplayProject.ActorAction action : actor.actions) {
            ActionType type = action.actionType();
            // The death poof plays near the end of the 20-tick death animation.
            int at = type == ActionType.DEATH ? action.tick + 18 : action.tick;
            // The range is half-open: an action exactly on from has already fired on the previous
            // step.
            if (at <= from || at > to) {
                continue;
            }
            try {
                switch (type) {
                    case DEATH -> {
                        if (entity instanceof LivingEntity) {
                            entity.handleEntityEvent((byte) 60);
                        }
                    }
                    case HURT -> {
                        if (entity instanceof LivingEntity living) {
                            living.handleDamageEvent(living.damageSources().generic());
                        }
                    }
                    case ATTACK -> {
                        // Mobs with their own attack animation event.
                        if (entity instanceof IronGolem || entity instanceof Ravager || entity instanceof Hoglin
                                || entity instanceof Zoglin || entity instanceof Warden) {
                            entity.handleEntityEvent((byte) 4);
                        }
                    }
                    // The param is parsed as a number and narrowed to a byte, so 300 wraps to 44.
                    // An unparsable param gives 0.
                    case ENTITY_EVENT -> entity.handleEntityEvent((byte) (int) parseDouble(action.param, 0.0));
                    default -> {
                    }
                }
            } catch (Throwable t) {
                JustReplay.LOGGER.warn("Actor {} action {} failed: {}", actor.name, type, t.toString());
            }
        }
    }
}
