/*
 * Records Better Combat's attack animations and accounts for them during replay, reaching the
 * mod's packet record only through reflection. When an attack-animation payload goes to the server
 * while `Recorder.capturing()` is non-null, the payload is rebuilt on the client thread with the
 * local player's entity id and stored as a clientbound local effect. During replay,
 * `onReplayStart` zeroes the counters, `onRecorded` counts each replayed attack and those aimed at
 * the recorder entity, and `adjustSkipped` drops attacks that are too late. `reflect()` resolves
 * the reflective handles lazily and caches them in static fields that every entry point shares. A
 * failed lookup disables the integration.
 */
package com.sytelix.justreplay.compat;

import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.record.Recorder;
import com.sytelix.justreplay.replay.ReplaySession;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/**
 * Better Combat attack animations, reached reflectively: recorded for the local player and
 * counted while replaying.
 */
public final class BetterCombatCompat {
    /**
     * Used both for the attack-animation id and for the namespace match in `blockServerbound`.
     */
    private static final String NAMESPACE = "bettercombat";
    private static final Identifier ATTACK_ANIMATION =
            Identifier.fromNamespaceAndPath(NAMESPACE, "attack_animation");

    private BetterCombatCompat() {
    }

    /**
     * The accessors are kept in record-component order, so invoking them in turn yields the
     * argument list for `create`, the canonical constructor. `playerIdIndex` is the slot of the
     * int `playerId` component inside that list.
     */
    private record Reflect(Class<?> attackAnimation, Constructor<?> create, Method[] accessors,
                           int playerIdIndex, Method playerId, Method animationName, Method length,
                           String stopSymbol) {
    }

    private static Reflect reflect;
    /**
     * Once set, lookups are never retried. A false `ReplayCompat.BETTER_COMBAT` returns null
     * without setting it.
     */
    private static boolean reflectFailed;

    private static Reflect reflect() {
        if (reflect != null || reflectFailed || !ReplayCompat.BETTER_COMBAT) return reflect;
        try {
            // Passing false looks the class up without running its static initialiser.
            Class<?> attack = Class.forName("net.bettercombat.network.Packets$AttackAnimation", false,
                    BetterCombatCompat.class.getClassLoader());
            RecordComponent[] components = attack.getRecordComponents();
            Class<?>[] types = new Class<?>[components.length];
            Method[] accessors = new Method[components.length];
            int playerIdIndex = -1;
            for (int i = 0; i < components.length; i++) {
                types[i] = components[i].getType();
                accessors[i] = components[i].getAccessor();
                // Only a component named `playerId` with the primitive int type qualifies, because
                // `record` overwrites that slot with an int entity id.
                if ("playerId".equals(components[i].getName()) && types[i] == int.class) playerIdIndex = i;
            }
            // Thrown inside the try, so the catch below disables support instead of letting the
            // exception escape.
            if (playerIdIndex < 0) throw new IllegalStateException("no player id in the attack animation");
            // A public static field, read with a null receiver.
            Field stop = attack.getField("StopSymbol");
            // Parameter types are taken in component order, which selects the record's canonical
            // constructor.
            reflect = new Reflect(attack,
                    attack.getDeclaredConstructor(types),
                    accessors,
                    playerIdIndex,
                    attack.getMethod("playerId"),
                    attack.getMethod("animationName"),
                    attack.getMethod("length"),
                    (String) stop.get(null));
            JustReplay.LOGGER.info("Better Combat detected: the local player's attack animations "
                    + "are recorded for its actor");
        } catch (Throwable t) {
            // Catching Throwable also covers linkage errors from missing or changed classes.
            reflectFailed = true;
            ReplayCompat.warnOnce("bettercombat.reflect",
                    "Better Combat support disabled, its classes changed", t);
        }
        return reflect;
    }

    /** Whether the payload is Better Combat's attack animation. */
    private static boolean isAttack(CustomPacketPayload payload) {
        // Only the type id is compared, so callers still check the payload's class before using
        // the reflected accessors.
        return ATTACK_ANIMATION.equals(payload.type().id());
    }

    private static final java.util.concurrent.atomic.AtomicInteger LOCAL_ATTACKS =
            new java.util.concurrent.atomic.AtomicInteger();
    private static final java.util.concurrent.atomic.AtomicInteger LOCAL_STOPS =
            new java.util.concurrent.atomic.AtomicInteger();

    /**
     * Records the local player's own attack animations, sent to the server, as local effects
     * carrying the player's id. Recording runs on the client thread.
     */
    static void onLiveServerbound(Packet<?> packet) throws Exception {
        // The cheap checks come first, so reflection is only attempted for attack payloads sent
        // while capturing.
        if (!(packet instanceof ServerboundCustomPayloadPacket custom)
                || !isAttack(custom.payload())
                || Recorder.capturing() == null) return;
        Reflect r = reflect();
        if (r == null || !r.attackAnimation.isInstance(custom.payload())) return;
        Minecraft mc = Minecraft.getInstance();
        // Off the client thread the work is queued with `execute`, and failures are warned about
        // there because no caller remains to receive them. On the thread, exceptions propagate to
        // the caller.
        if (mc.isSameThread()) {
            record(r, mc, custom.payload());
        } else {
            mc.execute(() -> {
                try {
                    record(r, mc, custom.payload());
                } catch (Throwable t) {
                    ReplayCompat.warnOnce("bettercombat.serverbound",
                            "Cannot record a Better Combat attack", t);
                }
            });
        }
    }

    private static void record(Reflect r, Minecraft mc, CustomPacketPayload payload) throws Exception {
        LocalPlayer player = mc.player;
        // Checked again at run time, since a queued task may run after the player leaves or a
        // replay starts.
        if (player == null || ReplaySession.isRunning()) return;
        Object[] args = new Object[r.accessors.length];
        // Every component is copied from the sent payload; only the player id is then replaced.
        // For example, if the local entity id is 42, the stored packet carries 42 in the
        // `playerId` slot whatever value was sent.
        for (int i = 0; i < args.length; i++) args[i] = r.accessors[i].invoke(payload);
        args[r.playerIdIndex] = player.getId();
        // Wrapped as a clientbound packet so that replaying it plays the animation as if the
        // server had sent it.
        Recorder.recordLocalEffect(new ClientboundCustomPayloadPacket(
                (CustomPacketPayload) r.create.newInstance(args)));
        // Payloads whose animation name equals the stop symbol count as stops; every other one
        // counts as an attack.
        if (r.stopSymbol.equals(r.animationName.invoke(payload))) LOCAL_STOPS.incrementAndGet();
        else LOCAL_ATTACKS.incrementAndGet();
    }

    /**
     * `REPLAYED` counts every replayed attack; `REPLAYED_ACTOR` counts those whose player id
     * matches the recorder entity.
     */
    private static final java.util.concurrent.atomic.AtomicInteger REPLAYED =
            new java.util.concurrent.atomic.AtomicInteger();
    private static final java.util.concurrent.atomic.AtomicInteger REPLAYED_ACTOR =
            new java.util.concurrent.atomic.AtomicInteger();

    /** Resets the replay counters when a replay starts. */
    static void onReplayStart() {
        REPLAYED.set(0);
        REPLAYED_ACTOR.set(0);
    }

    /** Counts a replayed attack and whether it targets the recorded player. */
    static void onRecorded(Packet<?> packet) {
        if (!(packet instanceof ClientboundCustomPayloadPacket custom) || !isAttack(custom.payload())) return;
        Reflect r = reflect();
        if (r == null || !r.attackAnimation.isInstance(custom.payload())) return;
        // Incremented before the id is read, so an attack whose read fails still counts in
        // `REPLAYED` but not in `REPLAYED_ACTOR`.
        REPLAYED.incrementAndGet();
        try {
            ReplaySession session = ReplaySession.current();
            // With no session or no recorder entity, the attack is never counted for the actor.
            Entity recorder = session == null ? null : session.findRecorder(Minecraft.getInstance());
            if (recorder != null && recorder.getId() == (int) r.playerId.invoke(custom.payload())) {
                REPLAYED_ACTOR.incrementAndGet();
            }
        } catch (Throwable t) {
            ReplayCompat.warnOnce("bettercombat.count",
                "Cannot read a replayed Better Combat attack", t);
        }
    }

    /**
     * Drops a skipped attack animation that is late by at least its length (and at least one),
     * or that cannot be read; other packets are kept.
     */
    static Packet<?> adjustSkipped(Packet<?> packet, int late) {
        if (!(packet instanceof ClientboundCustomPayloadPacket custom) || !isAttack(custom.payload())) {
            return packet;
        }
        Reflect r = reflect();
        if (r == null || !r.attackAnimation.isInstance(custom.payload())) return packet;
        try {
            float length = (float) r.length.invoke(custom.payload());
            // The threshold is the animation length, raised to at least 1. For a length of 0.5, a
            // lateness of 1 drops the packet; for 12.5, 12 keeps it and 13 drops it.
            return late >= Math.max(1f, length) ? null : packet;
        } catch (Throwable t) {
            // A payload whose length cannot be read is dropped rather than replayed.
            return null;
        }
    }

    /** Whether a serverbound packet is a Better Combat payload, which is blocked. */
    static boolean blockServerbound(Packet<?> packet) {
        // Matches any payload in the namespace, not only attacks, and needs no reflection.
        return packet instanceof ServerboundCustomPayloadPacket custom
                && NAMESPACE.equals(custom.payload().type().id().getNamespace());
    }

    /** Diagnostic: local Better Combat attacks recorded. */
    public static int localAttacks() {
        return LOCAL_ATTACKS.get();
    }

    /**
     * Diagnostic: recorded animations that carried the stop symbol.
     */
    public static int localStops() {
        return LOCAL_STOPS.get();
    }

    /** Diagnostic: attacks replayed, and how many of them target the recorded player. */
    public static String replayed() {
        // Formatted as total/actor; for example, 10 replayed with 7 on the recorder gives "10/7".
        return REPLAYED.get() + "/" + REPLAYED_ACTOR.get();
    }

    /**
     * Diagnostic: the attack status Better Combat keeps for an entity, read reflectively from
     * its attack animation stack.
     */
    public static String describe(Entity entity) {
        if (reflect() == null || entity == null) return "n/a";
        try {
            // Walks the class hierarchy up to Object, matching the field by type name so the
            // Better Combat class itself is never loaded here.
            for (Class<?> type = entity.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    // The first field of the matching type decides the result.
                    if (!field.getType().getName()
                            .equals("net.bettercombat.client.animation.AttackAnimationSubStack")) continue;
                    field.setAccessible(true);
                    Object stack = field.get(entity);
                    // A null stack or a null public `base` layer both report idle.
                    Object layer = stack == null ? null : stack.getClass().getField("base").get(stack);
                    if (layer == null) return "idle";
                    return (boolean) layer.getClass().getMethod("isActive").invoke(layer) ? "attacking" : "idle";
                }
            }
            return "n/a";
        } catch (Throwable t) {
            // Reflective calls wrap failures, so the cause is shown when there is one.
            return "error " + (t.getCause() != null ? t.getCause() : t);
        }
    }
}
