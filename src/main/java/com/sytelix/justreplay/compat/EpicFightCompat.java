/*
 * Carries Epic Fight animation and player state into recordings and replays using reflection only,
 * so nothing here links against the mod directly. reflect() resolves every class, method and
 * constructor once, and every public entry point checks it first. While capturing,
 * onLiveServerbound rewrites the local player's own Epic Fight requests into the server-side
 * packets other players would have received. writeCurrent and writeEntities put mode, living
 * motions and running animations into a snapshot, encoding elapsed time inside the transition
 * modifier. On playback, filterPlayback and adjustSkipped turn those packets into plain instant
 * plays and queue Pending entries in the shared PENDING list; applyPending then moves each
 * animation to its recorded time, and onReplayEnd empties the list.
 */
package com.sytelix.justreplay.compat;

import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.record.Recorder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2596;
import net.minecraft.class_2658;
import net.minecraft.class_2817;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_6880;
import net.minecraft.class_746;
import net.minecraft.class_8710;

public final class EpicFightCompat {

    private static final String NET = "yesman.epicfight.network.";
    private static final String NAMESPACE = "epicfight";
    /**
     * Snapshot marker added to a transition modifier: a snapshot animation with elapsed time e is
     * written as MARK - e, and real modifiers are assumed to stay above MARK / 2.
     */
    private static final float MARK = -10000.0F;

    // Payloads that only concern the recording player; they are dropped on playback.
    private static final Set<String> LOCAL_ONLY = Set.of(
            NET + "server.SPSkillFeedback",
            NET + "server.SPPlayUISound",
            NET + "server.SPAddLearnedSkill",
            NET + "server.SPRemoveSkillAndLearn",
            NET + "server.SPSetSkillContainerValue",
            NET + "server.SPInitSkills");

    /**
     * Set after the first failed lookup so reflection is never retried; ready short-circuits once
     * everything resolved.
     */
    private static boolean reflectFailed;
    private static boolean ready;

    /**
     * Diagnostic counters, reported only as text by localRequests() and snapshotAndSeek().
     */
    private static final AtomicInteger LOCAL_ANIMATIONS = new AtomicInteger();
    private static final AtomicInteger LOCAL_MODES = new AtomicInteger();
    private static final AtomicInteger SNAPSHOT_ANIMATIONS = new AtomicInteger();
    private static final AtomicInteger SEEK_DROPPED = new AtomicInteger();

    /**
     * Instant-play packets waiting for applyPending() to set their elapsed time; filled by
     * filterPlayback and adjustSkipped.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    /**
     * Handles filled by reflect(); they stay null until it succeeds, and each caller checks
     * reflect() before touching them.
     */
    private static Class<?> spAnimator;
    private static Class<?> cpAnimator;
    private static Class<?> variable;
    private static Class<?> cpMode;
    private static Class<?> cpYRot;
    private static Class<?> cpInput;
    private static Class<?> syncPosition;
    private static Class<?> livingPatch;
    private static Class<?> playerPatch;
    private static Method acAction;
    private static Method acAnimation;
    private static Method acTransition;
    private static Method acPause;
    private static Method acVariables;
    private static Method cpClientOnly;
    private static Method cpResponse;
    private static Method spEntityId;
    private static Method spLayer;
    private static Method spPriority;
    private static Constructor<?> spCreate;
    private static Constructor<?> spCreateLayered;
    private static Object actionPlay;
    private static Object actionPlayInstantly;
    private static Method varAction;
    private static Method varAnimation;
    private static Method varKey;
    private static Method varBuf;
    private static Constructor<?> varCreate;
    private static Method cpModeMode;
    private static Method cpYRotValue;
    private static Method cpYRotDisable;
    private static Method cpInputForward;
    private static Method cpInputStrafe;
    private static Constructor<?> setPlayerMode;
    private static Constructor<?> setPlayerYRot;
    private static Constructor<?> disablePlayerYRot;
    private static Constructor<?> spInput;
    private static Method syncElapsed;
    private static Method syncPos;
    private static Method syncLerp;
    private static Constructor<?> syncCreate;
    private static Constructor<?> livingMotionCreate;
    private static Method getPatch;
    private static Method getPlayerMode;
    private static Method getAnimator;
    private static Method getAllLayers;
    private static Method getLivingAnimations;
    private static Method getPlayerFor;
    private static Field compositeLiving;
    private static Field layerPlayer;
    private static Method layerIsOff;
    private static Method playerIsEmpty;
    private static Method playerIsEnd;
    private static Method playerAnimation;
    private static Method playerRealAnimation;
    private static Method playerElapsed;
    private static Method playerSetElapsed;
    private static Method accGet;
    private static Method accInRegistry;
    private static Method accName;
    private static Method dynIsRepeat;
    private static Method dynTotalTime;
    private static Method dynPlaySpeed;

    private EpicFightCompat() {
    }

    private static boolean reflect() {
        // Once ready, every later call returns at once without touching the class loader.
        if (ready) {
            return true;
        }
        if (reflectFailed || !ReplayCompat.EPIC_FIGHT) {
            return false;
        }
        try {
            // Passing false to Class.forName loads the classes without running their static
            // initializers.
            ClassLoader loader = EpicFightCompat.class.getClassLoader();
            Class<?> abstractControl = Class.forName(NET + "common.AbstractAnimatorControl", false, loader);
            Class<?> action = Class.forName(NET + "common.AbstractAnimatorControl$Action", false, loader);
            Class<?> layer = Class.forName(NET + "common.AbstractAnimatorControl$Layer", false, loader);
            Class<?> priority = Class.forName(NET + "common.AbstractAnimatorControl$Priority", false, loader);
            Class<?> accessor = Class.forName("yesman.epicfight.api.asset.AssetAccessor", false, loader);
            Class<?> dynamic = Class.forName("yesman.epicfight.api.animation.types.DynamicAnimation", false, loader);
            Class<?> mode = Class.forName("yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch$PlayerMode", false, loader);

            spAnimator = Class.forName(NET + "server.SPAnimatorControl", false, loader);
            cpAnimator = Class.forName(NET + "client.CPAnimatorControl", false, loader);
            variable = Class.forName(NET + "common.BiDirectionalAnimationVariable", false, loader);
            Class<?> variableAction = Class.forName(NET + "common.BiDirectionalAnimationVariable$Action", false, loader);
            cpMode = Class.forName(NET + "client.CPChangePlayerMode", false, loader);
            cpYRot = Class.forName(NET + "client.CPModifyEntityModelYRot", false, loader);
            cpInput = Class.forName(NET + "client.CPUpdatePlayerInput", false, loader);
            syncPosition = Class.forName(NET + "common.BiDirectionalSyncAnimationPositionPacket", false, loader);
            livingPatch = Class.forName("yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch", false, loader);
            playerPatch = Class.forName("yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch", false, loader);

            acAction = abstractControl.getMethod("action");
            acAnimation = abstractControl.getMethod("animation");
            acTransition = abstractControl.getMethod("transitionTimeModifier");
            acPause = abstractControl.getMethod("pause");
            acVariables = abstractControl.getMethod("animationVariables");
            cpClientOnly = cpAnimator.getMethod("isClientOnly");
            cpResponse = cpAnimator.getMethod("responseToSender");
            spEntityId = spAnimator.getMethod("entityId");
            spLayer = spAnimator.getMethod("layer");
            spPriority = spAnimator.getMethod("priority");
            // Two SPAnimatorControl constructors: the short one for recorded packets, the layered
            // one when a playback packet must keep its layer and priority.
            spCreate = spAnimator.getConstructor(action, accessor, int.class, float.class, boolean.class, List.class);
            spCreateLayered = spAnimator.getConstructor(action, accessor, int.class, float.class, boolean.class, List.class, layer, priority);
            actionPlay = action.getField("PLAY").get(null);
            actionPlayInstantly = action.getField("PLAY_INSTANTLY").get(null);

            varAction = variable.getMethod("action");
            varAnimation = variable.getMethod("animation");
            varKey = variable.getMethod("synchedAnimationVariableKey");
            varBuf = variable.getMethod("buf");
            varCreate = variable.getConstructor(variableAction, accessor, int.class, class_6880.class, byte[].class);

            cpModeMode = cpMode.getMethod("mode");
            cpYRotValue = cpYRot.getMethod("modelYRot");
            cpYRotDisable = cpYRot.getMethod("disable");
            cpInputForward = cpInput.getMethod("forward");
            cpInputStrafe = cpInput.getMethod("strafe");
            setPlayerMode = Class.forName(NET + "server.SPModifyPlayerData$SetPlayerMode", false, loader).getConstructor(int.class, mode);
            setPlayerYRot = Class.forName(NET + "server.SPModifyPlayerData$SetPlayerYRot", false, loader).getConstructor(int.class, float.class);
            disablePlayerYRot = Class.forName(NET + "server.SPModifyPlayerData$DisablePlayerYRot", false, loader).getConstructor(int.class);
            spInput = Class.forName(NET + "server.SPUpdatePlayerInput", false, loader).getConstructor(int.class, float.class, float.class);

            syncElapsed = syncPosition.getMethod("elapsedTime");
            syncPos = syncPosition.getMethod("position");
            syncLerp = syncPosition.getMethod("lerpSteps");
            syncCreate = syncPosition.getConstructor(int.class, float.class, class_243.class, int.class);

            livingMotionCreate = Class.forName(NET + "server.SPChangeLivingMotion", false, loader)
                    .getConstructor(List.class, List.class, int.class, boolean.class);

            getPatch = Class.forName("yesman.epicfight.world.capabilities.EpicFightCapabilities", false, loader)
                    .getMethod("getUnparameterizedEntityPatch", class_1297.class, Class.class);
            getPlayerMode = playerPatch.getMethod("getPlayerMode");
            getAnimator = livingPatch.getMethod("getClientAnimator");
            Class<?> clientAnimator = Class.forName("yesman.epicfight.api.client.animation.ClientAnimator", false, loader);
            Class<?> animator = Class.forName("yesman.epicfight.api.animation.Animator", false, loader);
            getAllLayers = clientAnimator.getMethod("getAllLayers");
            getLivingAnimations = animator.getMethod("getLivingAnimations");
            getPlayerFor = animator.getMethod("getPlayerFor", accessor);
            // compositeLivingAnimations is read as a declared field rather than a public accessor,
            // so it must be made accessible first.
            compositeLiving = clientAnimator.getDeclaredField("compositeLivingAnimations");
            compositeLiving.setAccessible(true);

            Class<?> layerClass = Class.forName("yesman.epicfight.api.client.animation.Layer", false, loader);
            layerPlayer = layerClass.getField("animationPlayer");
            layerIsOff = layerClass.getMethod("isOff");
            Class<?> player = Class.forName("yesman.epicfight.api.animation.AnimationPlayer", false, loader);
            playerIsEmpty = player.getMethod("isEmpty");
            playerIsEnd = player.getMethod("isEnd");
            playerAnimation = player.getMethod("getAnimation");
            playerRealAnimation = player.getMethod("getRealAnimation");
            playerElapsed = player.getMethod("getElapsedTime");
            playerSetElapsed = player.getMethod("setElapsedTime", float.class);

            accGet = accessor.getMethod("get");
            accInRegistry = accessor.getMethod("inRegistry");
            accName = accessor.getMethod("registryName");
            dynIsRepeat = dynamic.getMethod("isRepeat");
            dynTotalTime = dynamic.getMethod("getTotalTime");
            // getPlaySpeed takes the patch and the animation as arguments and is invoked on the
            // animation itself, see playSpeed().
            dynPlaySpeed = dynamic.getMethod("getPlaySpeed", livingPatch, dynamic);
            ready = true;
            JustReplay.LOGGER.info("Epic Fight detected: the local player's animations and mode are recorded for its actor");
            return true;
        } catch (Throwable t) {
            // Any missing class or member, or a changed signature, disables support for the rest
            // of the session and warns only once.
            reflectFailed = true;
            ReplayCompat.warnOnce("epicfight.reflect", "Epic Fight support disabled, its classes changed", t);
            // ready is true here only if every lookup had already succeeded before the throw.
            return ready;
        }
    }

    private static boolean isEpicFight(class_8710 payload) {
        // A payload counts as Epic Fight when its class lives in the mod's package or the
        // namespace of its id is "epicfight".
        return payload.getClass().getName().startsWith("yesman.epicfight.")
                || NAMESPACE.equals(payload.method_56479().comp_2242().method_12836());
    }

    // While capturing, records tracker-facing copies of the local player's own Epic Fight requests.
    static void onLiveServerbound(class_2596<?> packet) throws Exception {
        // Only Epic Fight custom payloads sent while a capture is active are handled, and only
        // when reflection succeeded.
        if (!(packet instanceof class_2817 custom) || !isEpicFight(custom.comp_1647())
                || Recorder.capturing() == null || !reflect()) {
            return;
        }
        class_310 mc = class_310.method_1551();
        class_746 player = mc.field_1724;
        if (player == null) {
            return;
        }
        // The copies carry the local player's own entity id, so playback shows them on that
        // player's actor.
        List<class_8710> copies = forTrackers(custom.comp_1647(), player.method_5628());
        if (copies.isEmpty()) {
            return;
        }
        Runnable write = () -> {
            for (class_8710 copy : copies) {
                Recorder.recordLocalEffect(new class_2658(copy));
            }
        };
        // When method_18854 is true the recording happens at once; otherwise the writes are handed
        // to mc.execute so they run on that executor.
        if (mc.method_18854()) {
            write.run();
        } else {
            mc.execute(write);
        }
    }

    /**
     * Turns a client request into the server-side payloads for the given entity: an animator
     * request becomes its copied variables or an SPAnimatorControl, variables and positions are
     * copied for the entity, and mode, rotation and input requests become their SP counterparts.
     */
    private static List<class_8710> forTrackers(class_8710 payload, int id) throws Exception {
        // Each request maps to at most one packet, except a responding animator request, which
        // yields one packet per variable.
        List<class_8710> out = new ArrayList<>(2);
        Class<?> type = payload.getClass();
        // Types are compared by identity with the reflected classes, so subclasses fall through
        // and produce nothing.
        if (type == cpAnimator) {
            List<Object> variables = new ArrayList<>();
            for (Object v : (List<?>) acVariables.invoke(payload)) {
                variables.add(copyVariable(v, id));
            }
            // When responseToSender is set only the copied variables are kept and no
            // SPAnimatorControl is built; otherwise the variables travel inside the new animator
            // packet.
            if ((Boolean) cpResponse.invoke(payload)) {
                for (Object v : variables) {
                    out.add((class_8710) v);
                }
            } else {
                out.add((class_8710) spCreate.newInstance(acAction.invoke(payload),
                        acAnimation.invoke(payload), id, acTransition.invoke(payload),
                        acPause.invoke(payload), variables));
            }
            // Counted once per animator request, whichever branch produced its packets.
            LOCAL_ANIMATIONS.incrementAndGet();
        } else if (type == variable) {
            out.add((class_8710) copyVariable(payload, id));
        } else if (type == cpMode) {
            out.add((class_8710) setPlayerMode.newInstance(id, cpModeMode.invoke(payload)));
            LOCAL_MODES.incrementAndGet();
        } else if (type == cpYRot) {
            // A disable request becomes DisablePlayerYRot; otherwise the requested model rotation
            // is forwarded with SetPlayerYRot.
            out.add((class_8710) (((Boolean) cpYRotDisable.invoke(payload)).booleanValue()
                    ? disablePlayerYRot.newInstance(id)
                    : setPlayerYRot.newInstance(id, cpYRotValue.invoke(payload))));
        } else if (type == cpInput) {
            out.add((class_8710) spInput.newInstance(id, cpInputForward.invoke(payload),
                    cpInputStrafe.invoke(payload)));
        } else if (type == syncPosition) {
            out.add((class_8710) syncCreate.newInstance(id, syncElapsed.invoke(payload),
                    syncPos.invoke(payload), syncLerp.invoke(payload)));
        }
        return out;
    }

    private static Object copyVariable(Object v, int id) throws Exception {
        class_2540 buf = (class_2540) varBuf.invoke(v);
        // A null buffer becomes an empty array; otherwise its backing array is cloned so the new
        // payload holds its own bytes.
        byte[] bytes = buf == null ? new byte[0] : buf.array().clone();
        // The copy keeps action, animation and variable key but takes the given entity id.
        return varCreate.newInstance(varAction.invoke(v), varAnimation.invoke(v), id,
                varKey.invoke(v), bytes);
    }

    // Writes the player's mode and running animations into the snapshot.
    static void writeCurrent(class_1657 player, Consumer<class_2596<?>> out) {
        if (!reflect()) {
            return;
        }
        try {
            // Players without a PlayerPatch are skipped silently.
            Object patch = patch(player, playerPatch);
            if (patch == null) {
                return;
            }
            Object mode = getPlayerMode.invoke(patch);
            if (mode != null) {
                // The mode is written before the animator state, so playback sets the mode before
                // the animations play.
                out.accept(payload(setPlayerMode.newInstance(player.method_5628(), mode)));
            }
            writeAnimator(player, patch, out);
        } catch (Throwable t) {
            ReplayCompat.warnOnce("epicfight.snapshot.player", "Cannot write a player's Epic Fight state into the snapshot", t);
        }
    }

    static void writeEntities(class_638 level, Consumer<class_2596<?>> out) {
        if (!reflect() || level == null) {
            return;
        }
        for (class_1297 entity : level.method_18112()) {
            // Players are left to writeCurrent(), so only non-player class_1309 entities are
            // handled here.
            if (!(entity instanceof class_1309) || entity instanceof class_1657) {
                continue;
            }
            // Each entity has its own try, so one bad patch does not stop the others from being
            // written.
            try {
                Object patch = patch(entity, livingPatch);
                if (patch != null) {
                    writeAnimator(entity, patch, out);
                }
            } catch (Throwable t) {
                ReplayCompat.warnOnce("epicfight.snapshot.entity", "Cannot write an entity's Epic Fight state into the snapshot", t);
            }
        }
    }

    private static Object patch(class_1297 entity, Class<?> type) throws Exception {
        Object result = getPatch.invoke(null, entity, type);
        // The lookup result is unwrapped from an Optional; an empty Optional or any other result
        // gives null.
        return result instanceof Optional<?> optional ? optional.orElse(null) : null;
    }

    private static class_2596<?> payload(Object payload) {
        return new class_2658((class_8710) payload);
    }

    private static void writeAnimator(class_1297 entity, Object patch, Consumer<class_2596<?>> out) throws Exception {
        Object animator = getAnimator.invoke(patch);
        if (animator == null) {
            return;
        }
        // Both the public living-motion map and the private composite map are merged into one
        // living-motion packet.
        Map<?, ?> living = (Map<?, ?>) getLivingAnimations.invoke(animator);
        Map<?, ?> composite = (Map<?, ?>) compositeLiving.get(animator);
        List<Object> motions = new ArrayList<>();
        List<Object> animations = new ArrayList<>();
        Set<Object> livingNames = new HashSet<>();
        for (Map<?, ?> map : List.of(living, composite)) {
            if (map == null) {
                continue;
            }
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Null entries and animations not in the registry are skipped, since only
                // registered ones can be named in the packet.
                if (entry.getKey() == null || entry.getValue() == null
                        || !(Boolean) accInRegistry.invoke(entry.getValue())) {
                    continue;
                }
                motions.add(entry.getKey());
                animations.add(entry.getValue());
                // Names are collected so the layer loop below does not write a living-motion
                // animation a second time.
                livingNames.add(accName.invoke(entry.getValue()));
            }
        }
        // No packet is written when neither map has a usable entry.
        if (!motions.isEmpty()) {
            out.accept(payload(livingMotionCreate.newInstance(motions, animations, entity.method_5628(), false)));
        }
        for (Object layer : (Collection<?>) getAllLayers.invoke(animator)) {
            // Layers that are off, and players that are empty or already at their end, have
            // nothing to restore.
            if (layer == null || (Boolean) layerIsOff.invoke(layer)) {
                continue;
            }
            Object player = layerPlayer.get(layer);
            if (player == null || (Boolean) playerIsEmpty.invoke(player) || (Boolean) playerIsEnd.invoke(player)) {
                continue;
            }
            Object real = playerRealAnimation.invoke(player);
            // Living motion animations were already written above.
            if (real == null || !(Boolean) accInRegistry.invoke(real) || livingNames.contains(accName.invoke(real))) {
                continue;
            }
            Object realAnimation = accGet.invoke(real);
            // Repeating animations are skipped; only one-shot animations are written with a time.
            if (realAnimation == null || (Boolean) dynIsRepeat.invoke(realAnimation)) {
                continue;
            }
            Object playing = playerAnimation.invoke(player);
            // The elapsed time is trusted only when the player's current animation resolves to the
            // same object as the real one; otherwise it starts from 0.
            float elapsed = playing != null && accGet.invoke(playing) == realAnimation
                    ? ((Float) playerElapsed.invoke(player)).floatValue() : 0.0F;
            // Elapsed time is packed into the transition modifier: 1.5 s elapsed gives -10000 -
            // 1.5 = -10001.5, and negative elapsed values are clamped to 0 first.
            out.accept(payload(spCreate.newInstance(actionPlayInstantly, real, entity.method_5628(),
                    MARK - Math.max(0.0F, elapsed), false, new ArrayList<>())));
            SNAPSHOT_ANIMATIONS.incrementAndGet();
        }
    }

    // Drops local-only payloads and replaces snapshot-marked animations with clean ones,
    // remembering their elapsed time for applyPending().
    static class_2596<?> filterPlayback(class_2596<?> packet) {
        if (!(packet instanceof class_2658 custom) || !isEpicFight(custom.comp_1646())) {
            return packet;
        }
        class_8710 payload = custom.comp_1646();
        // Local-only payloads become null, which the caller receives in place of the packet.
        if (LOCAL_ONLY.contains(payload.getClass().getName())) {
            return null;
        }
        // Only SPAnimatorControl packets can carry a snapshot marker; everything else passes
        // through unchanged.
        if (!reflect() || payload.getClass() != spAnimator) {
            return packet;
        }
        try {
            float modifier = ((Float) acTransition.invoke(payload)).floatValue();
            // A modifier of -10001.5 is below MARK / 2 (-5000) and the action is PLAY_INSTANTLY,
            // so it is a marker; an ordinary modifier such as 0 or -2 returns the packet as it is.
            if (modifier > MARK / 2 || acAction.invoke(payload) != actionPlayInstantly) {
                return packet;
            }
            // The clean copy has a transition modifier of 0 and keeps pause, variables, layer and
            // priority, so only the marker is removed.
            Object clean = spCreateLayered.newInstance(actionPlayInstantly, acAnimation.invoke(payload),
                    spEntityId.invoke(payload), 0.0F, acPause.invoke(payload), acVariables.invoke(payload),
                    spLayer.invoke(payload), spPriority.invoke(payload));
            // The elapsed time is recovered as MARK - modifier: -10000 - (-10001.5) = 1.5 seconds,
            // with no late ticks yet.
            PENDING.add(new Pending(clean, ((Integer) spEntityId.invoke(payload)).intValue(),
                    acAnimation.invoke(payload), MARK - modifier, 0));
            return payload(clean);
        } catch (Throwable t) {
            ReplayCompat.warnOnce("epicfight.marker", "Cannot read an Epic Fight snapshot animation", t);
            return packet;
        }
    }

    /**
     * An animation packet skipped over by a seek: dropped if a non-repeating animation would
     * already have finished by now, otherwise played instantly and queued so applyPending()
     * moves it to the time it would have reached.
     */
    static class_2596<?> adjustSkipped(class_2596<?> packet, int late) {
        if (!(packet instanceof class_2658 custom) || !reflect()
                || custom.comp_1646().getClass() != spAnimator) {
            return packet;
        }
        class_8710 payload = custom.comp_1646();
        try {
            Object action = acAction.invoke(payload);
            boolean instantThere = action == actionPlayInstantly;
            // Only PLAY and PLAY_INSTANTLY actions are adjusted; other actions are passed on
            // unchanged.
            if (!instantThere && action != actionPlay) {
                return packet;
            }
            int id = ((Integer) spEntityId.invoke(payload)).intValue();
            Object accessor = acAnimation.invoke(payload);
            Object animation = accGet.invoke(accessor);
            class_638 level = class_310.method_1551().field_1687;
            class_1297 entity = level == null ? null : level.method_8469(id);
            Object patch = entity == null ? null : patch(entity, livingPatch);
            // Without a resolved animation or a living patch for the entity the packet cannot be
            // timed, so it goes out unchanged.
            if (animation == null || patch == null) {
                return packet;
            }
            float base = 0.0F;
            // If the last queued entry holds this very payload object, as after filterPlayback
            // produced it, its base time is reused and the entry removed so it is not queued
            // twice.
            Pending marker = PENDING.isEmpty() ? null : PENDING.get(PENDING.size() - 1);
            if (marker != null && marker.payload == payload) {
                base = marker.baseSeconds;
                PENDING.remove(PENDING.size() - 1);
            }
            // Each late tick counts 0.05 s scaled by play speed: base 0.5 with 40 late ticks at
            // speed 1 reaches 0.5 + 2.0 = 2.5 s.
            float reached = base + late * 0.05F * playSpeed(patch, animation);
            // A one-shot animation whose reached time is at or past its total length would already
            // have finished, so the packet is dropped by returning null.
            if (!(Boolean) dynIsRepeat.invoke(animation) && reached >= (Float) dynTotalTime.invoke(animation)) {
                SEEK_DROPPED.incrementAndGet();
                return null;
            }
            Object instant = payload;
            // A PLAY request is replaced by PLAY_INSTANTLY with no transition so the elapsed time
            // set later is not blended away.
            if (!instantThere) {
                instant = spCreateLayered.newInstance(actionPlayInstantly, accessor, id, 0.0F,
                        acPause.invoke(payload), acVariables.invoke(payload), spLayer.invoke(payload),
                        spPriority.invoke(payload));
            }
            PENDING.add(new Pending(instant, id, accessor, base, late));
            // The original packet is reused when the payload itself was kept, avoiding a new
            // wrapper.
            return instant == payload ? packet : payload(instant);
        } catch (Throwable t) {
            ReplayCompat.warnOnce("epicfight.skip", "Cannot adjust a skipped Epic Fight animation", t);
            return packet;
        }
    }

    private static float playSpeed(Object patch, Object animation) {
        try {
            float speed = ((Float) dynPlaySpeed.invoke(animation, patch, animation)).floatValue();
            // NaN, infinite, zero or negative speeds, and any reflection failure, fall back to
            // 1.0.
            return Float.isFinite(speed) && speed > 0.0F ? speed : 1.0F;
        } catch (Throwable t) {
            return 1.0F;
        }
    }

    static void applyPending() {
        if (PENDING.isEmpty()) {
            return;
        }
        // The list is copied and cleared before the level check, so entries are dropped rather
        // than kept when no level is loaded.
        List<Pending> due = new ArrayList<>(PENDING);
        PENDING.clear();
        class_638 level = class_310.method_1551().field_1687;
        if (level == null || !reflect()) {
            return;
        }
        for (Pending pending : due) {
            try {
                class_1297 entity = level.method_8469(pending.entityId);
                Object patch = entity == null ? null : patch(entity, livingPatch);
                Object animator = patch == null ? null : getAnimator.invoke(patch);
                // The animation player for this animation is looked up; entries whose entity,
                // patch or animator is gone are skipped.
                Object player = animator == null ? null : getPlayerFor.invoke(animator, pending.animation);
                if (player == null) {
                    continue;
                }
                Object playing = playerAnimation.invoke(player);
                class_2960 name = playing == null ? null : (class_2960) accName.invoke(playing);
                // The time is applied only if that player is still playing the queued animation by
                // name.
                if (name == null || !name.equals(accName.invoke(pending.animation))) {
                    continue;
                }
                Object animation = accGet.invoke(pending.animation);
                float time = pending.baseSeconds + pending.lateTicks * 0.05F * playSpeed(patch, animation);
                float total = ((Float) dynTotalTime.invoke(animation)).floatValue();
                // Repeating animations wrap: base 0.5 plus 20 late ticks gives 1.5 s, which with a
                // 1.0 s total becomes 0.5 s; one-shots are capped at their total.
                if (((Boolean) dynIsRepeat.invoke(animation)).booleanValue() && total > 0.0F) {
                    time %= total;
                } else if (total > 0.0F) {
                    time = Math.min(time, total);
                }
                // A time of zero or less is left alone, so the animation simply plays from its
                // start.
                if (time > 0.0F) {
                    playerSetElapsed.invoke(player, time);
                }
            } catch (Throwable t) {
                ReplayCompat.warnOnce("epicfight.time", "Cannot move an Epic Fight animation to its time", t);
            }
        }
    }

    static void onReplayEnd() {
        // Clearing here keeps queued times from one replay out of the next.
        PENDING.clear();
    }

    static boolean blockServerbound(class_2596<?> packet) {
        // Reports Epic Fight serverbound payloads so the caller can keep them from being sent.
        return packet instanceof class_2817 custom && isEpicFight(custom.comp_1647());
    }

    public static String localRequests() {
        // Formatted as animator requests / mode requests recorded from the local player.
        return LOCAL_ANIMATIONS.get() + "/" + LOCAL_MODES.get();
    }

    public static String snapshotAndSeek() {
        // Formatted as animations written into snapshots / animations dropped because a seek
        // passed their end.
        return SNAPSHOT_ANIMATIONS.get() + "/" + SEEK_DROPPED.get();
    }

    /**
     * payload is compared by identity in adjustSkipped; time is baseSeconds plus lateTicks scaled
     * by play speed.
     */
    private record Pending(Object payload, int entityId, Object animation, float baseSeconds, int lateTicks) {
    }
}
