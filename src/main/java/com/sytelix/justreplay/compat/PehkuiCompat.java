/*
 * Records the Pehkui scales attached to entities as replay packets and adjusts recorded scale
 * packets when a seek skips ticks. Each entry point first calls reflect(), which resolves the
 * Pehkui classes, fields and methods once and caches them in a shared static record. If Pehkui is
 * absent or the lookup fails, reflect() returns null and the callers return early or hand back
 * their input unchanged. writeEntities hands each non-player entity to writeCurrent. adjustSkipped
 * copies a recorded payload and moves its gradual scales forward.
 */
package com.sytelix.justreplay.compat;

import com.sytelix.justreplay.JustReplay;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2596;
import net.minecraft.class_2658;
import net.minecraft.class_8710;

/**
 * Records the per-entity scales Pehkui stores and replays them on the
 * replay actors. Pehkui's classes are resolved by name on first use; if
 * they are missing or changed, every hook becomes a no-op.
 */
public final class PehkuiCompat {

    private PehkuiCompat() {
    }

    /**
     * Handles resolved once by reflect(): the scale-type registry map, the per-type data lookup
     * and reset test, two payload constructors (from an entity with its scales, or read from a
     * buffer), the packet's write method, and its syncedScales field.
     */
    private record Reflect(Class<?> payload, Map<?, ?> types,
                           Method getScaleData, Method isReset,
                           Constructor<?> payloadNew, Constructor<?> payloadRead,
                           Method write, Field synced) {}

    private static Reflect reflect;
    private static boolean reflectFailed;

    private static Reflect reflect() {
        // A failed lookup sets reflectFailed, so later calls skip the lookup and return null.
        // Classes load with initialize=false, so looking one up does not run its static
        // initializers.
        if (reflect == null && !reflectFailed && ReplayCompat.PEHKUI) {
            try {
                ClassLoader loader = PehkuiCompat.class.getClassLoader();
                Class<?> packet = Class.forName("virtuoel.pehkui.network.ScalePacket", false, loader);
                Class<?> payload = Class.forName("virtuoel.pehkui.network.ScalePayload", false, loader);
                Class<?> registries = Class.forName("virtuoel.pehkui.api.ScaleRegistries", false, loader);
                Class<?> type = Class.forName("virtuoel.pehkui.api.ScaleType", false, loader);
                Class<?> data = Class.forName("virtuoel.pehkui.api.ScaleData", false, loader);
                reflect = new Reflect(payload,
                    (Map<?, ?>) registries.getField("SCALE_TYPES").get(null),
                    type.getMethod("getScaleData", class_1297.class),
                    data.getMethod("isReset"),
                    payload.getConstructor(class_1297.class, Collection.class),
                    payload.getConstructor(class_2540.class),
                    packet.getMethod("write", class_2540.class),
                    packet.getField("syncedScales"));
                JustReplay.LOGGER.info("Pehkui detected: entity scales are recorded and replayed, the local player's on its actor");
            } catch (Throwable e) {
                reflectFailed = true;
                reflect = null;
                ReplayCompat.warnOnce("pehkui.reflect",
                    "Pehkui support disabled, its classes changed", e);
            }
        }
        return reflect;
    }

    /** A single ScalePayload for the entity's current non-reset scales. */
    static void writeCurrent(class_1297 entity, Consumer<class_2596<?>> out) {
        Reflect r = reflect();
        // A null entity or missing Pehkui produces no packet.
        if (r == null || entity == null) return;
        try {
            List<Object> scales = new java.util.ArrayList<>();
            // Asks every registered scale type for this entity's data and keeps only the non-reset
            // ones. An entity whose scales are all reset therefore gets no packet.
            for (Object type : r.types.values()) {
                Object data = r.getScaleData.invoke(type, entity);
                if (data != null && !(boolean) r.isReset.invoke(data)) {
                    scales.add(data);
                }
            }
            if (!scales.isEmpty()) {
                // The Pehkui payload is wrapped in a class_2658 packet so it can be passed to the
                // same consumer as vanilla packets.
                out.accept(new class_2658((class_8710)
                    r.payloadNew.newInstance(entity, scales)));
            }
        } catch (Throwable e) {
            ReplayCompat.warnOnce("pehkui.snapshot",
                "Cannot record the Pehkui scales of " + entity, e);
        }
    }

    /** Snapshot pass: the full scale state of every loaded non-player entity. */
    static void writeEntities(Iterable<class_1297> entities, Consumer<class_2596<?>> out) {
        // Checking once up front avoids walking the whole entity list when Pehkui support is off.
        if (reflect() == null) return;
        for (class_1297 entity : entities) {
            // Instances of class_1657 (players) are skipped here.
            if (!(entity instanceof class_1657)) {
                writeCurrent(entity, out);
            }
        }
    }

    /**
     * A recorded ScalePayload for a seek onto a target between keyframes:
     * gradual scales are advanced by the skipped ticks, capped at their
     * total, instead of restarting.
     */
    static class_2596<?> adjustSkipped(class_2596<?> packet, int late) {
        // Any packet that is not a Pehkui scale payload inside a class_2658 is returned as it is.
        if (!(packet instanceof class_2658 r)) return packet;
        Reflect refl = reflect();
        if (refl == null || !refl.payload.isInstance(r.comp_1646())) return packet;
        try {
            boolean gradual = false;
            // First pass: a scale counts as gradual when its "ticks" are still below its
            // "total_ticks". If no scale is still in progress, the recorded packet is returned
            // untouched.
            for (Object tag : ((Map<?, ?>) refl.synced.get(r.comp_1646())).values()) {
                class_2487 scale = (class_2487) tag;
                gradual |= scale.method_10550("ticks") < scale.method_10550("total_ticks");
            }
            if (!gradual) return packet;
            // Serializing with write and reading back through the buffer constructor yields an
            // independent payload, so the ticks edited below do not alter the recorded packet.
            class_2540 buf = new class_2540(Unpooled.buffer());
            refl.write.invoke(r.comp_1646(), buf);
            Object copy = refl.payloadRead.newInstance(buf);
            for (Object tag : ((Map<?, ?>) refl.synced.get(copy)).values()) {
                class_2487 scale = (class_2487) tag;
                int total = scale.method_10550("total_ticks");
                // The sum is done in long and then capped at total, e.g. ticks 10, late 30, total
                // 20 gives min(40, 20) = 20, a finished resize.
                scale.method_10569("ticks", (int) Math.min((long) scale.method_10550("ticks") + late, total));
            }
            return new class_2658((class_8710) copy);
        } catch (Throwable e) {
            ReplayCompat.warnOnce("pehkui.seek",
                "Cannot move a Pehkui resize to the seek target", e);
            // On any reflective failure the unadjusted packet is replayed.
            return packet;
        }
    }
}
