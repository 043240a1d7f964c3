/*
 * Records the Exposure mod's photographs into a replay stream and filters that mod's packets
 * during playback, all through reflection. reflect() resolves the mod's classes, methods and
 * client store once and caches them, or remembers a failure so later calls return null at once.
 * writeSnapshot gathers photograph ids from the entities of the loaded level and every id already
 * in the store's exposures map. For each usable pixel array within the size caps it emits a
 * response packet, then asks the store for in-view ids it does not hold. filterPlayback and
 * blockServerbound act on single packets and bump counters that the self-test methods read back.
 */
package com.sytelix.justreplay.compat;

import com.sytelix.justreplay.JustReplay;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1533;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_2596;
import net.minecraft.class_2658;
import net.minecraft.class_2817;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_8710;

/**
 * Makes the photographs of the Exposure mod viewable in a replay.
 *
 * <p>A snapshot of every photograph the client holds, or sees in the world, is written to the stream
 * as {@code ExposureDataResponseS2CP} packets. Everything is reached by reflection and degrades to a
 * no-op when the mod is absent or its classes have changed.</p>
 *
 * <p>On playback, the client-bound packets that start a capture, an export, a shader or a chromatic
 * exposure are dropped, and Exposure's server-bound packets are held back.</p>
 */
public final class ExposureCompat {
    private static final String PKG = "io.github.mortuusars.exposure.";

    /**
     * Runtime class names of the client-bound payloads that filterPlayback drops; the match is on
     * the exact class name, so a subclass is not caught.
     */
    private static final Set<String> ACTIONS = Set.of(
            PKG + "network.packet.clientbound.CaptureStartS2CP",
            PKG + "network.packet.clientbound.CaptureStartDebugRGBS2CP",
            PKG + "network.packet.clientbound.ExportS2CP",
            PKG + "network.packet.clientbound.ExportStopS2CP",
            PKG + "network.packet.clientbound.ShaderApplyS2CP",
            PKG + "network.packet.clientbound.CreateChromaticExposureS2CP");

    /** Largest pixel array of a single photograph that is written: 4 MiB. */
    private static final int MAX_PIXELS = 1024 * 1024 * 4;
    /**
     * Running cap across one snapshot, 64 × 1024 × 1024 bytes; a photograph that would push the
     * total past it is skipped, but a smaller later one can still fit.
     */
    private static final long MAX_SNAPSHOT_BYTES = 64L * 1024 * 1024;

    /**
     * Id and pixels that the self-test seeds into the store and compares later; selfTestSeed hands
     * the store a clone, so the constant array itself is never passed in.
     */
    private static final String TEST_ID = "jrtest";
    private static final byte[] TEST_PIXELS = {1, 2, 3, 4};

    private ExposureCompat() {}

    /**
     * Handles resolved once by reflect(); store is the object returned by the mod's static
     * exposureStore() at resolution time and is reused by every later call.
     */
    private record Reflect(
            Object store,
            Field exposures,
            Method getOrRequest,
            Method receive,
            Method clear,
            Method success,
            Method getStatus,
            Method getData,
            Method getPixels,
            Constructor<?> response,
            Class<?> photograph,
            Method getFrame,
            Method identifier,
            Method getId,
            Class<?> frameEntity,
            Method frameItem,
            Class<?> stacked,
            Method getPhotographs,
            Method photographs) {}

    private static Reflect reflect;
    /**
     * Set after the first failed resolution so the class lookups are not retried on every call.
     */
    private static boolean reflectFailed;
    /**
     * Photograph count of the last logged snapshot; it starts at -1 so the first snapshot logs
     * even when it writes zero photographs.
     */
    private static int lastLoggedCount = -1;

    private static Reflect reflect() {
        // Returns the cached handles, null after a failure, or null without trying when
        // ReplayCompat.EXPOSURE is false.
        if (reflect != null || reflectFailed || !ReplayCompat.EXPOSURE) {
            return reflect;
        }
        try {
            // Classes are looked up with initialize set to false, so resolving them does not run
            // their static initializers.
            ClassLoader cl = ExposureCompat.class.getClassLoader();
            Class<?> client = Class.forName("io.github.mortuusars.exposure.ExposureClient", false, cl);
            Class<?> storeClass = Class.forName("io.github.mortuusars.exposure.client.ExposureStore", false, cl);
            Class<?> result = Class.forName(
                    "io.github.mortuusars.exposure.world.level.storage.RequestedPalettedExposure", false, cl);
            Class<?> data = Class.forName("io.github.mortuusars.exposure.world.level.storage.ExposureData", false, cl);
            Class<?> response = Class.forName(
                    "io.github.mortuusars.exposure.network.packet.clientbound.ExposureDataResponseS2CP", false, cl);
            Class<?> photograph = Class.forName("io.github.mortuusars.exposure.world.item.PhotographItem", false, cl);
            Class<?> frame = Class.forName("io.github.mortuusars.exposure.world.camera.frame.Frame", false, cl);
            Class<?> identifier = Class.forName(
                    "io.github.mortuusars.exposure.world.level.storage.ExposureIdentifier", false, cl);
            Class<?> frameEntity = Class.forName(
                    "io.github.mortuusars.exposure.world.entity.PhotographFrameEntity", false, cl);
            Class<?> stacked = Class.forName("io.github.mortuusars.exposure.world.item.StackedPhotographsItem", false, cl);
            // Kept in a local because the record's last handle, photographs, is looked up on this
            // method's return type.
            Method getPhotographs = stacked.getMethod("getPhotographs", class_1799.class);
            Field exposures = storeClass.getDeclaredField("exposures");
            // The store's exposures field is looked up as a declared field rather than a public
            // one, so it is made accessible before use.
            exposures.setAccessible(true);
            // Any missing class, method or field throws before this assignment completes, so a
            // partly filled Reflect is never cached.
            reflect = new Reflect(
                    client.getMethod("exposureStore").invoke(null),
                    exposures,
                    storeClass.getMethod("getOrRequest", String.class),
                    storeClass.getMethod("receive", String.class, result),
                    storeClass.getMethod("clear"),
                    result.getMethod("success", data),
                    result.getMethod("getStatus"),
                    result.getMethod("getData"),
                    data.getMethod("getPixels"),
                    response.getConstructor(String.class, result),
                    photograph,
                    photograph.getMethod("getFrame", class_1799.class),
                    frame.getMethod("identifier"),
                    identifier.getMethod("getId"),
                    frameEntity,
                    frameEntity.getMethod("getItem"),
                    stacked,
                    getPhotographs,
                    getPhotographs.getReturnType().getMethod("photographs"));
            JustReplay.LOGGER.info("Exposure detected: photographs are recorded and served to replays");
        } catch (Throwable t) {
            reflectFailed = true;
            reflect = null;
            ReplayCompat.warnOnce("exposure.reflect", "Exposure support disabled, its classes changed", t);
        }
        return reflect;
    }

    /**
     * Write a snapshot of every photograph the client holds, and ask for the ones in view that it
     * does not hold yet.
     */
    static void writeSnapshot(Consumer<class_2596<?>> out) throws Exception {
        Reflect r = reflect();
        if (r == null) {
            return;
        }

        @SuppressWarnings("unchecked")
        Map<String, ?> held = (Map<String, ?>) r.exposures.get(r.store);
        // A LinkedHashSet keeps ids unique and in discovery order: in-view ids first, then held
        // ids, so in-view photographs get first claim on the 64 MiB budget.
        Set<String> ids = new LinkedHashSet<>();
        class_638 level = class_310.method_1551().field_1687;
        if (level != null) {
            for (class_1297 entity : level.method_18112()) {
                collect(r, entity, ids);
            }
        }

        // Computed before the held ids are merged into the set, so absent holds only in-view ids
        // the map lacks.
        List<String> absent = new ArrayList<>();
        for (String id : ids) {
            if (!held.containsKey(id)) {
                absent.add(id);
            }
        }
        // A photograph the client already holds is written even though it is out of view.
        for (String id : held.keySet()) {
            ids.add(id);
        }

        int written = 0;
        int skipped = 0;
        long bytes = 0;
        for (String id : ids) {
            try {
                // Entries that are missing, not in a usable status or without data yield null and
                // are neither written nor counted as skipped.
                byte[] pixels = usablePixels(r, held.get(id));
                if (pixels == null) {
                    continue; // not held, or not usable yet
                }
                // Example: with 62 MiB already written, a 3 MiB array gives 65 MiB, over the cap,
                // and is skipped; a 2 MiB array gives exactly 64 MiB and is written.
                if (pixels.length > MAX_PIXELS || bytes + pixels.length > MAX_SNAPSHOT_BYTES) {
                    skipped++;
                    continue;
                }
                // usablePixels already found this Optional present, so orElseThrow fails only if
                // the entry changed in between; the data is wrapped in a fresh success result for
                // the response.
                Object data = r.getData.invoke(held.get(id));
                Object answer = r.success.invoke(null, ((java.util.Optional<?>) data).orElseThrow());
                out.accept(new class_2658((class_8710) r.response.newInstance(id, answer)));
                // bytes and written advance only after the packet is accepted, so a packet that
                // fails to build does not count toward the budget.
                bytes += pixels.length;
                written++;
            } catch (Throwable t) {
                // Each failing id is warned about once and the loop goes on, so one broken
                // photograph does not stop the rest of the snapshot.
                ReplayCompat.warnOnce("exposure.photo." + id, "Cannot record the Exposure photograph " + id, t);
            }
        }

        // Photographs in view that are not held yet are requested, so a later snapshot can include them.
        for (String id : absent) {
            try {
                // Called only to trigger the store's request; the returned entry is ignored.
                r.getOrRequest.invoke(r.store, id);
            } catch (Throwable t) {
                ReplayCompat.warnOnce("exposure.request." + id, "Cannot ask for the Exposure photograph " + id, t);
            }
        }
        if (skipped > 0) {
            ReplayCompat.warnOnce("exposure.size", skipped
                    + " Exposure photographs left out of a snapshot, over 4 MiB each or over the 64 MiB of a snapshot", null);
        }
        // Logs only when the written count differs from the previous snapshot's, keeping repeated
        // identical snapshots quiet.
        if (written != lastLoggedCount) {
            lastLoggedCount = written;
            JustReplay.LOGGER.info("Exposure: snapshot wrote {} photographs ({} KiB), {} in view not held yet, {} left out",
                    written, bytes >> 10, absent.size(), skipped);
        }
    }

    /**
     * Compares the status by its enum name so no enum class has to be reflected; only SUCCESS and
     * NEEDS_REFRESH with present data return pixels, anything else returns null.
     */
    private static byte[] usablePixels(Reflect r, Object entry) throws Exception {
        if (entry == null) {
            return null;
        }
        String status = ((Enum<?>) r.getStatus.invoke(entry)).name();
        if (!"SUCCESS".equals(status) && !"NEEDS_REFRESH".equals(status)) {
            return null;
        }
        java.util.Optional<?> data = (java.util.Optional<?>) r.getData.invoke(entry);
        return data.isPresent() ? (byte[]) r.getPixels.invoke(data.get()) : null;
    }

    /**
     * Passes the item stacks an entity carries to the stack overload: the mod's photograph frame
     * entity is tested first, then three other entity types, and for the last one every equipment
     * slot value is visited.
     */
    private static void collect(Reflect r, class_1297 entity, Set<String> ids) {
        try {
            if (r.frameEntity.isInstance(entity)) {
                collect(r, (class_1799) r.frameItem.invoke(entity), ids);
            } else if (entity instanceof class_1533 frame) {
                collect(r, frame.method_6940(), ids);
            } else if (entity instanceof class_1542 item) {
                collect(r, item.method_6983(), ids);
            } else if (entity instanceof class_1309 living) {
                for (class_1304 slot : class_1304.values()) {
                    collect(r, living.method_6118(slot), ids);
                }
            }
        } catch (Throwable t) {
            // One key for every entity, so a scan failure is reported once and that entity is
            // skipped.
            ReplayCompat.warnOnce("exposure.scan", "Cannot read the Exposure photographs in view", t);
        }
    }

    @SuppressWarnings("unchecked")
    private static void collect(Reflect r, class_1799 stack, Set<String> ids) throws Exception {
        if (stack == null || stack.method_7960()) {
            return;
        }
        if (r.photograph.isInstance(stack.method_7909())) {
            Object id = r.getId.invoke(r.identifier.invoke(r.getFrame.invoke(stack.method_7909(), stack)));
            // The id is kept only when getId returned an Optional holding a non-blank String; any
            // other result is ignored without a warning.
            if (id instanceof java.util.Optional<?> optional && optional.orElse(null) instanceof String text && !text.isBlank()) {
                ids.add(text);
            }
        } else if (r.stacked.isInstance(stack.method_7909())) {
            Object photographs = r.photographs.invoke(r.getPhotographs.invoke(stack.method_7909(), stack));
            for (class_1799 inner : (List<class_1799>) photographs) {
                collect(r, inner, ids);
            }
        }
    }

    // ---- filters ----

    private static volatile int droppedActions;
    /**
     * Both counters only grow; selfTestRequest measures a difference of blockedRequests instead of
     * resetting it.
     */
    private static volatile int blockedRequests;

    /** Drop the client-bound packets that would change, or collide with, the world under a replay. */
    static class_2596<?> filterPlayback(class_2596<?> packet) {
        // A custom payload packet whose payload class name is in ACTIONS returns null, the dropped
        // result, and is counted; any other packet is returned as is.
        if (packet instanceof class_2658 custom && ACTIONS.contains(custom.comp_1646().getClass().getName())) {
            droppedActions++;
            return null;
        }
        return packet;
    }

    /** Hold back every server-bound Exposure packet, counting each one. */
    static boolean blockServerbound(class_2596<?> packet) {
        // Matches by package prefix, so every payload class under the mod's serverbound package is
        // held back without a list of names.
        if (packet instanceof class_2817 custom
                && custom.comp_1647().getClass().getName().startsWith(PKG + "network.packet.serverbound.")) {
            blockedRequests++;
            return true;
        }
        return false;
    }

    // ---- self-test ----

    public static void selfTestSeed() throws Exception {
        Reflect r = reflect();
        ClassLoader cl = ExposureCompat.class.getClassLoader();
        Class<?> dataClass = Class.forName("io.github.mortuusars.exposure.world.level.storage.ExposureData", false, cl);
        Class<?> tag = Class.forName("io.github.mortuusars.exposure.world.level.storage.ExposureData$Tag", false, cl);
        Object empty = dataClass.getField("EMPTY").get(null);
        Object data = dataClass.getConstructor(int.class, int.class, byte[].class,
                        class_2960.class, tag)
                .newInstance(2, 2, TEST_PIXELS.clone(),
                        dataClass.getMethod("getPaletteId").invoke(empty),
                        dataClass.getMethod("getTag").invoke(empty));
        r.receive.invoke(r.store, TEST_ID, r.success.invoke(null, data));
    }

    /**
     * Builds a CaptureStartS2CP, one of the ACTIONS, as a client-bound packet for checking
     * filterPlayback; its parameters are empty Optionals, a scale of 1 and EMPTY constants.
     */
    public static class_2596<?> selfTestCapture() throws Exception {
        ClassLoader cl = ExposureCompat.class.getClassLoader();
        Class<?> paramsClass = Class.forName(
                "io.github.mortuusars.exposure.world.camera.capture.CaptureParameters", false, cl);
        Class<?> film = Class.forName(
                "io.github.mortuusars.exposure.world.camera.film.properties.FilmProperties", false, cl);
        Class<?> extra = Class.forName("io.github.mortuusars.exposure.util.ExtraData", false, cl);
        // The constructor is taken by position rather than spelled out as a class list.
        Object params = paramsClass.getDeclaredConstructors()[0].newInstance(
                "jrcapture",
                java.util.Optional.empty(), java.util.Optional.empty(), java.util.Optional.empty(),
                1f, java.util.Optional.empty(), java.util.Optional.empty(), java.util.Optional.empty(),
                film.getField("EMPTY").get(null),
                extra.getField("EMPTY").get(null));
        // The payload is built with an identifier in the exposure namespace, path camera, and the
        // parameters above.
        Object start = Class.forName(PKG + "network.packet.clientbound.CaptureStartS2CP", false, cl)
                .getConstructor(class_2960.class, paramsClass)
                .newInstance(class_2960.method_60655("exposure", "camera"), params);
        return new class_2658((class_8710) start);
    }

    public static void selfTestClear() throws Exception {
        // Empties the store through its own clear method, so a later selfTestHeld no longer sees
        // the seeded entry.
        Reflect r = reflect();
        r.clear.invoke(r.store);
    }

    public static boolean selfTestHeld() throws Exception {
        Reflect r = reflect();
        // True only when the entry under TEST_ID is usable and its pixels equal TEST_PIXELS byte
        // for byte.
        byte[] pixels = usablePixels(r, r.getOrRequest.invoke(r.store, TEST_ID));
        return Arrays.equals(pixels, TEST_PIXELS);
    }

    /** How many server-bound packets were held back while an absent photograph was asked for. */
    public static int selfTestRequest() throws Exception {
        Reflect r = reflect();
        // Reads the counter before and after asking for an id the store lacks; only packets
        // counted during the call show in the difference.
        int before = blockedRequests;
        r.getOrRequest.invoke(r.store, "jrabsent");
        return blockedRequests - before;
    }

    public static int droppedActions() {
        return droppedActions;
    }
}
