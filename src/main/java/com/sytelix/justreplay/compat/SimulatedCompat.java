/*
 * Resolves Simulated's rope classes by reflection once, then, for each snapshot, scans the chunks
 * around the player for block entities that carry a rope holder behaviour, adding Sable plot
 * chunks when that compat is on. It collects each holder with its attachment point. For each
 * holder with a client strand, it emits one rope data payload per recorded snapshot tick, then a
 * stopped payload if the strand is stopped. Strand endpoints are mapped back to holder positions
 * by matching attachment points against the collected holders, so every holder is gathered before
 * any strand is written. A reflection failure disables the feature for the rest of the run, while
 * a failing rope is skipped on its own.
 */
package com.sytelix.justreplay.compat;

import com.sytelix.justreplay.JustReplay;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_2596;
import net.minecraft.class_2658;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_8710;

import org.joml.Vector3d;

/**
 * Writes Simulated rope strands into replay snapshots, as the same packet
 * payloads Simulated sends for them, for ropes found around the player.
 */
public final class SimulatedCompat {
    /** Squared distance under which an attachment matches a rope holder. */
    private static final double MATCH_SQR = 1.0e-6;

    /** Simulated reflection bundle, resolved once. */
    private record Reflect(Method getBehaviour, Object behaviourType, Method getClientStrand,
                           Method getAttachmentPoint, Method getUuid, Method getPoints,
                           Field startAttachment, Field endAttachment, Field stopped,
                           Method pointPosition, Method pointSnapshots,
                           Method snapshotTick, Method snapshotPosition,
                           Constructor<?> dataPacket, Constructor<?> stoppedPacket) {
    }

    /**
     * Null both before the first lookup and after a failed one; reflectFailed tells those two
     * cases apart.
     */
    private static Reflect reflect;
    /**
     * Set once the lookup throws, so later calls return null at once without retrying.
     */
    private static boolean reflectFailed;

    private SimulatedCompat() {
    }

    /**
     * Synchronized so two threads cannot resolve and assign the bundle at the same time; the check
     * at the top makes every call after the first a cheap return.
     */
    private static synchronized Reflect reflect() {
        if (reflect != null || reflectFailed) {
            return reflect;
        }
        try {
            ClassLoader loader = SimulatedCompat.class.getClassLoader();
            String base = "dev.simulated_team.simulated.";
            // Classes are loaded with initialize set to false; any missing class, field or method
            // throws and lands in the catch below.
            Class<?> smart = Class.forName("com.simibubi.create.foundation.blockEntity.SmartBlockEntity", false, loader);
            Class<?> behaviourType = Class.forName("com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType", false, loader);
            Class<?> holder = Class.forName(base + "content.blocks.rope.RopeStrandHolderBehavior", false, loader);
            Class<?> strand = Class.forName(base + "content.blocks.rope.strand.client.ClientRopeStrand", false, loader);
            Class<?> point = Class.forName(base + "content.blocks.rope.strand.client.ClientRopePoint", false, loader);
            Class<?> snapshot = Class.forName(base + "content.blocks.rope.strand.client.ClientRopePoint$Snapshot", false, loader);
            Class<?> data = Class.forName(base + "network.packets.rope.ClientboundRopeDataPacket", false, loader);
            Class<?> stop = Class.forName(base + "network.packets.rope.ClientboundRopeStoppedPacket", false, loader);
            // stopped is read through getDeclaredField and setAccessible, while every other member
            // is looked up as a public one.
            Field stopped = strand.getDeclaredField("stopped");
            stopped.setAccessible(true);
            // The data packet constructor must match exactly: tick, owner position, strand UUID,
            // point list, start and end positions; a changed signature makes getConstructor throw
            // and turns rope support off.
            reflect = new Reflect(
                    smart.getMethod("getBehaviour", behaviourType),
                    holder.getField("TYPE").get(null),
                    holder.getMethod("getClientStrand"),
                    holder.getMethod("getAttachmentPoint"),
                    strand.getMethod("getUuid"),
                    strand.getMethod("getPoints"),
                    strand.getField("startAttachment"),
                    strand.getField("endAttachment"),
                    stopped,
                    point.getMethod("position"),
                    point.getMethod("snapshots"),
                    snapshot.getMethod("interpolationTick"),
                    snapshot.getMethod("position"),
                    data.getConstructor(int.class, class_2338.class, UUID.class, List.class, class_2338.class, class_2338.class),
                    stop.getConstructor(class_2338.class));
            JustReplay.LOGGER.info("Simulated detected: ropes are written into snapshots");
        } catch (Throwable throwable) {
            reflectFailed = true;
            ReplayCompat.warnOnce("simulated.reflect",
                    "Simulated rope support disabled, its classes changed", throwable);
        }
        return reflect;
    }

    /** A rope holder, with its attachment point. */
    private record Holder(class_2338 pos, Object behaviour, class_243 attachment) {
    }

    /**
     * Writes the current Simulated rope state of every found holder into
     * `out`. Rebuilding them needs Simulated client classes, so it has to run
     * on the client.
     */
    static void writeSnapshot(Consumer<class_2596<?>> out) throws ReflectiveOperationException {
        Reflect refl = reflect();
        class_310 mc = class_310.method_1551();
        class_638 level = mc.field_1687;
        // Without the bundle, a client level or a player there is nothing to scan, and nothing is
        // written.
        if (refl == null || level == null || mc.field_1724 == null) {
            return;
        }
        // Scan the chunk box of the render distance, plus two chunks.
        List<class_2818> chunks = new java.util.ArrayList<>();
        // Example: a render distance of 8 gives radius 10, a 21 by 21 box of 441 chunk coordinates
        // centred on the player's chunk.
        int radius = mc.field_1690.method_42503().method_41753() + 2;
        int cx = mc.field_1724.method_31476().field_9181;
        int cz = mc.field_1724.method_31476().field_9180;
        for (int x = cx - radius; x <= cx + radius; x++) {
            for (int z = cz - radius; z <= cz + radius; z++) {
                class_2818 chunk = level.method_2935().method_2857(x, z, class_2806.field_12803, false);
                // Coordinates for which no chunk is returned are skipped.
                if (chunk != null) {
                    chunks.add(chunk);
                }
            }
        }
        // Sable plots hold chunks of their own.
        if (ReplayCompat.SABLE) {
            chunks.addAll(SableCompat.plotChunks());
        }

        List<Holder> holders = new java.util.ArrayList<>();
        for (class_2818 chunk : chunks) {
            // The block entity values are copied so the loop walks a fixed list even if the
            // chunk's map changes during it.
            for (class_2586 blockEntity : List.copyOf(chunk.method_12214().values())) {
                // Only instances of the class declaring getBehaviour can be asked for a behaviour;
                // on any other block entity invoke would throw.
                if (!refl.getBehaviour.getDeclaringClass().isInstance(blockEntity)) {
                    continue;
                }
                Object behaviour = refl.getBehaviour.invoke(blockEntity, refl.behaviourType);
                // Null when this block entity has no behaviour of the resolved rope holder type.
                if (behaviour == null) {
                    continue;
                }
                class_243 attachment = null;
                // An unreadable attachment point is left null: the holder still owns its strand,
                // but endPos can never match it as an endpoint.
                try {
                    attachment = (class_243) refl.getAttachmentPoint.invoke(behaviour);
                } catch (Throwable ignored) {
                }
                holders.add(new Holder(blockEntity.method_11016(), behaviour, attachment));
            }
        }

        // Strands are written only after all holders are collected, because endPos needs the full
        // list to resolve both ends of each strand.
        for (Holder owner : holders) {
            Object strand = refl.getClientStrand.invoke(owner.behaviour);
            if (strand == null) {
                continue;
            }
            // Each strand is guarded separately, so a broken rope is skipped with a warning and
            // the remaining ropes still reach out.
            try {
                writeStrand(refl, owner, strand, holders, out);
            } catch (Throwable throwable) {
                ReplayCompat.warnOnce("simulated.snapshot.rope",
                        "Skipping a Simulated rope in the snapshot", throwable);
            }
        }
    }

    /** Replays one strand's whole history as its own packet payloads. */
    private static void writeStrand(Reflect refl, Holder owner, Object strand, List<Holder> holders,
                                    Consumer<class_2596<?>> out) throws ReflectiveOperationException {
        UUID uuid = (UUID) refl.getUuid.invoke(strand);
        class_2338 start = endPos((class_243) refl.startAttachment.get(strand), holders);
        class_2338 end = endPos((class_243) refl.endAttachment.get(strand), holders);
        @SuppressWarnings("unchecked")
        List<Object> points = List.copyOf((List<?>) refl.getPoints.invoke(strand));

        // One packet per tick the points hold, each with the positions at or
        // before that tick.
        TreeSet<Double> ticks = new TreeSet<>();
        // Gathers the distinct snapshot ticks of all points in ascending order; for example,
        // points with ticks {1, 2} and {2, 3} yield three packets, for ticks 1, 2 and 3.
        for (Object point : points) {
            @SuppressWarnings("unchecked")
            List<Object> snapshots = (List<Object>) refl.pointSnapshots.invoke(point);
            for (Object snapshot : snapshots) {
                ticks.add((Double) refl.snapshotTick.invoke(snapshot));
            }
        }
        if (ticks.isEmpty()) {
            List<Vector3d> positions = new java.util.ArrayList<>();
            for (Object point : points) {
                // Each vector is copied so the payload holds its own positions rather than the
                // strand's live objects.
                positions.add(new Vector3d((Vector3d) refl.pointPosition.invoke(point)));
            }
            // No snapshots: the current positions, at tick 0.
            out.accept(dataPacket(refl, 0, owner.pos, uuid, positions, start, end));
        } else {
            for (double tick : ticks) {
                List<Vector3d> positions = new java.util.ArrayList<>();
                for (Object point : points) {
                    positions.add(positionAt(refl, point, tick));
                }
                // The tick is truncated to int, so 2.5 is sent as tick 2, and two fractional ticks
                // such as 2.25 and 2.5 produce two packets with the same tick number.
                out.accept(dataPacket(refl, (int) tick, owner.pos, uuid, positions, start, end));
            }
        }
        // The stopped payload is sent last, after every data payload of this strand.
        if ((Boolean) refl.stopped.get(strand)) {
            // The payload is wrapped in class_2658 so that out receives a packet rather than a
            // bare payload.
            out.accept(new class_2658((class_8710) refl.stoppedPacket.newInstance(owner.pos)));
        }
    }

    /** The point's last snapshot position at or before `tick`, else its current position. */
    private static Vector3d positionAt(Reflect refl, Object point, double tick) throws ReflectiveOperationException {
        @SuppressWarnings("unchecked")
        List<Object> snapshots = (List<Object>) refl.pointSnapshots.invoke(point);
        // The snapshots are walked in list order, and the last one whose tick is at or before the
        // target wins; for ticks 1, 3 and 5 with a target of 4, the tick-3 position is used.
        Vector3d found = null;
        for (Object snapshot : snapshots) {
            if ((Double) refl.snapshotTick.invoke(snapshot) <= tick) {
                found = (Vector3d) refl.snapshotPosition.invoke(snapshot);
            }
        }
        // A point with no snapshot up to this tick falls back to its current position, and the
        // result is always a fresh copy.
        return new Vector3d(found != null ? found : (Vector3d) refl.pointPosition.invoke(point));
    }

    /** The position of the holder whose attachment point matches this strand endpoint. */
    private static class_2338 endPos(class_243 attachment, List<Holder> holders) {
        // A missing endpoint yields null, which is passed into the payload as no matching holder.
        if (attachment == null) {
            return null;
        }
        for (Holder holder : holders) {
            // The first holder within MATCH_SQR wins, so when two holders share an attachment
            // point, the one scanned earlier is used.
            if (holder.attachment != null && holder.attachment.method_1025(attachment) < MATCH_SQR) {
                return holder.pos;
            }
        }
        // No found holder at this endpoint.
        return null;
    }

    /**
     * Builds the data payload through the resolved constructor and wraps it in class_2658, the
     * same wrapper used for the stopped payload.
     */
    private static class_2596<?> dataPacket(Reflect refl, int tick, class_2338 owner, UUID uuid,
                                            List<Vector3d> points, class_2338 start, class_2338 end)
            throws ReflectiveOperationException {
        return new class_2658((class_8710) refl.dataPacket.newInstance(tick, owner, uuid, points, start, end));
    }
}
