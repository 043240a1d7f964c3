/*
 * Gives optional Accessories support by reflection: reflect() looks up the mod's loaders,
 * capability, sync classes and owo payload type once and caches them in a Reflect record, or
 * records a failure so later calls get null. writeSnapshot and writeCurrent produce clientbound
 * packets for recording, filterPlayback and blockServerbound decide what passes during playback,
 * and equip, worn and invalidCount read or change one entity's containers. clearClientEntitySlots
 * and restoreClientEntitySlots are a pair: the map returned by the first is meant to be handed
 * back to the second. Apart from blockServerbound, each method asks reflect() first and returns
 * early when it yields null.
 */
package com.sytelix.justreplay.compat;

import com.sytelix.justreplay.JustReplay;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SequencedMap;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.class_1263;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2596;
import net.minecraft.class_2658;
import net.minecraft.class_2817;
import net.minecraft.class_2960;
import net.minecraft.class_8710;

/**
 * Optional support for Accessories: slot definitions and worn accessories are recorded in snapshots and
 * checkpoints, and its packets are filtered on playback. All reflection stays in here, everything degrades
 * to a logged no-op when the mod is absent, its classes changed, or a call throws.
 */
public final class AccessoriesCompat {

    /**
     * The identifier of the Accessories network channel, compared in isAccessories, so channel
     * checks work even when the reflective lookup failed.
     */
    private static final class_2960 CHANNEL = class_2960.method_60655("accessories", "main");

    /** Accessories messages that only belong to a live session; they are dropped on playback. */
    private static final Set<String> LIVE_ONLY = Set.of(
        "io.wispforest.accessories.networking.client.ScreenVariantPing",
        "io.wispforest.accessories.networking.server.MenuScroll",
        "io.wispforest.accessories.networking.holder.SyncHolderChange");

    /** Every Accessories class, field and method resolved once, any mismatch locks us off for the session. */
    private record Reflect(
        Object slotTypes, Method getSlotTypes,
        Object entitySlots, Method getEntitySlotData, Method setEntitySlotData,
        Object groups, Method getGroups,
        Method getUniqueGroups, Method getProperties,
        Constructor<?> syncDataNew,
        Method syncTo,
        Method getCapability, Method getContainers, Method getHolder, Field invalidStacks,
        Method getAccessories, Method getCosmeticAccessories,
        Constructor<?> payloadNew, Method payloadMessage, Object packetId) {}

    private AccessoriesCompat() {}

    /**
     * Cached lookup result, null until reflect() succeeds.
     */
    private static Reflect reflect;
    /**
     * Set after the first failed lookup so later calls return null at once instead of retrying the
     * class searches.
     */
    private static boolean reflectFailed;
    /**
     * Does the lookups only when the ACCESSORIES flag is on, nothing is cached yet and no earlier
     * attempt failed, then returns the cached record or null.
     */
    private static Reflect reflect() {
        if (reflect == null && !reflectFailed && ReplayCompat.ACCESSORIES) {
            try {
                // Each class is loaded with initialize set to false, so static initializers wait
                // until an INSTANCE or CHANNEL field is read below.
                ClassLoader loader = AccessoriesCompat.class.getClassLoader();
                var slotTypes = Class.forName("io.wispforest.accessories.data.SlotTypeLoader", false, loader);
                var entitySlots = Class.forName("io.wispforest.accessories.data.EntitySlotLoader", false, loader);
                var groups = Class.forName("io.wispforest.accessories.data.SlotGroupLoader", false, loader);
                var unique = Class.forName("io.wispforest.accessories.api.slot.UniqueSlotHandling", false, loader);
                var properties = Class.forName("io.wispforest.accessories.api.slot.ExtraSlotTypeProperties", false, loader);
                var syncData = Class.forName("io.wispforest.accessories.networking.client.SyncData", false, loader);
                var syncContainer = Class.forName("io.wispforest.accessories.networking.client.SyncEntireContainer", false, loader);
                var capability = Class.forName("io.wispforest.accessories.api.AccessoriesCapability", false, loader);
                var container = Class.forName("io.wispforest.accessories.api.AccessoriesContainer", false, loader);
                var holderImpl = Class.forName("io.wispforest.accessories.impl.AccessoriesHolderImpl", false, loader);
                var networking = Class.forName("io.wispforest.accessories.networking.AccessoriesNetworking", false, loader);
                var channel = Class.forName("io.wispforest.owo.network.OwoNetChannel", false, loader);
                var payload = Class.forName("io.wispforest.owo.network.OwoNetChannel$MessagePayload", false, loader);
                // packetId is fetched with getDeclaredField and made accessible, unlike the
                // members below which must be public for getMethod and getField to find them.
                Field packetId = channel.getDeclaredField("packetId");
                packetId.setAccessible(true);
                // The record is built only after every argument has resolved, so a missing class,
                // member or changed signature throws before anything is cached.
                reflect = new Reflect(
                    slotTypes.getField("INSTANCE").get(null),
                    slotTypes.getMethod("getSlotTypes", boolean.class),
                    entitySlots.getField("INSTANCE").get(null),
                    entitySlots.getMethod("getEntitySlotData", boolean.class),
                    entitySlots.getMethod("setEntitySlotData", SequencedMap.class),
                    groups.getField("INSTANCE").get(null),
                    groups.getMethod("getGroups", boolean.class, boolean.class),
                    unique.getMethod("getGroups", boolean.class),
                    properties.getMethod("getProperties", boolean.class),
                    syncData.getConstructor(List.class, Map.class, List.class, List.class, Map.class),
                    syncContainer.getMethod("syncTo", class_1309.class, Consumer.class),
                    capability.getMethod("get", class_1309.class),
                    capability.getMethod("getContainers"),
                    capability.getMethod("getHolder"),
                    holderImpl.getField("invalidStacks"),
                    container.getMethod("getAccessories"),
                    container.getMethod("getCosmeticAccessories"),
                    payload.getConstructor(class_8710.class_9154.class, Record.class),
                    payload.getMethod("message"),
                    packetId.get(networking.getField("CHANNEL").get(null)));
                // Reached only when every lookup succeeded.
                JustReplay.LOGGER.info("Accessories detected: slot definitions and worn accessories are recorded in snapshots and checkpoints");
            } catch (Throwable t) {
                // From here on reflect() returns null without retrying, and the warning is logged
                // once under its key.
                reflectFailed = true;
                reflect = null;
                ReplayCompat.warnOnce("accessories.reflect", "Accessories support disabled, its classes changed", t);
            }
        }
        return reflect;
    }

    private static boolean isAccessories(class_8710 payload) {
        // Compares the identifier of the payload's type with CHANNEL; any other identifier gives
        // false.
        return CHANNEL.equals(payload.method_56479().comp_2242());
    }

    /** Wraps an Accessories message as the plain packet a generic S2C stream carries. */
    private static class_2596<?> wrap(Reflect r, Object message) throws ReflectiveOperationException {
        // Builds an owo MessagePayload from the channel's packetId and the message, then wraps it
        // in a clientbound custom payload packet.
        return new class_2658((class_8710) r.payloadNew().newInstance(r.packetId(), message));
    }

    private static Map<?, ?> containers(Reflect r, class_1309 entity) throws ReflectiveOperationException {
        // A null capability means the entity has no Accessories data, and callers treat the null
        // map as no containers.
        Object capability = r.getCapability().invoke(null, entity);
        return capability == null ? null : (Map<?, ?>) r.getContainers().invoke(capability);
    }

    /**
     * Returns true at the first container whose regular or cosmetic inventory is not empty, and
     * false for an empty map.
     */
    private static boolean wearsAnything(Reflect r, Map<?, ?> containers) throws ReflectiveOperationException {
        for (Object container : containers.values()) {
            if (!((class_1263) r.getAccessories().invoke(container)).method_5442()
                    || !((class_1263) r.getCosmeticAccessories().invoke(container)).method_5442()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Slot type definitions, the entity slot mapping, groups and properties as one sync packet; nothing is
     * sent when no slot type is loaded.
     */
    static void writeSnapshot(Consumer<class_2596<?>> out) throws ReflectiveOperationException {
        Reflect r = reflect();
        if (r == null) {
            return;
        }
        // An empty slot type map means nothing is loaded, so no packet is written.
        Map<?, ?> types = (Map<?, ?>) r.getSlotTypes().invoke(r.slotTypes(), true);
        if (types.isEmpty()) {
            return;
        }
        // The values of the entity slot data are maps, and only their key sets are kept, as lists;
        // LinkedHashMap keeps the source order of entries.
        Map<Object, List<Object>> entitySlots = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) r.getEntitySlotData().invoke(r.entitySlots(), true)).entrySet()) {
            entitySlots.put(entry.getKey(), List.copyOf(((Map<?, ?>) entry.getValue()).keySet()));
        }
        // Arguments follow the resolved SyncData constructor order: slot types, entity slot lists,
        // groups, unique groups, properties. Reflection errors propagate to the caller instead of
        // being logged here.
        out.accept(wrap(r, r.syncDataNew().newInstance(
            List.copyOf(types.values()),
            entitySlots,
            r.getGroups().invoke(r.groups(), true, false),
            List.copyOf(((Set<?>) r.getUniqueGroups().invoke(null, true))),
            r.getProperties().invoke(null, true))));
    }

    /**
     * Current worn state of one entity, only for players and anything that actually wears something.
     */
    static void writeCurrent(class_1297 entity, Consumer<class_2596<?>> out) {
        Reflect r = reflect();
        // Entities that are not living are skipped.
        if (r == null || !(entity instanceof class_1309 living)) {
            return;
        }
        try {
            Map<?, ?> containers = containers(r, living);
            // Players are written whenever they have containers; another living entity with only
            // empty inventories, such as a mob wearing nothing, produces no packet.
            if (containers == null || containers.isEmpty()
                    || !(entity instanceof class_1657) && !wearsAnything(r, containers)) {
                return;
            }
            // A one-element array lets the lambda store its result; if syncTo passes several
            // messages, only the last is kept.
            class_2596<?>[] packet = new class_2596<?>[1];
            /* syncTo hands its message to this sink, which keeps it wrapped as a packet. */
            Consumer<Record> sink = message -> {
                try {
                    packet[0] = wrap(r, message);
                } catch (ReflectiveOperationException e) {
                    // Consumer cannot throw checked exceptions, so the failure is rethrown
                    // unchecked and reaches the catch below through invoke.
                    throw new IllegalStateException(e);
                }
            };
            r.syncTo().invoke(null, living, sink);
            // Stays null when syncTo never called the sink, and then nothing is written.
            if (packet[0] != null) {
                out.accept(packet[0]);
            }
        } catch (Throwable t) {
            ReplayCompat.warnOnce("accessories.snapshot", "Cannot record the Accessories of " + entity, t);
        }
    }

    /** Playback: Accessories packets that only belong to a live session are dropped. */
    static class_2596<?> filterPlayback(class_2596<?> packet) {
        // Packets that are not clientbound Accessories payloads are returned unchanged.
        if (packet instanceof class_2658 custom && isAccessories(custom.comp_1646())) {
            Reflect r = reflect();
            if (r == null) {
                // Without reflection the message cannot be read, so Accessories packets are kept.
                return packet;
            }
            try {
                // The message's runtime class name is matched against LIVE_ONLY; a null return
                // tells the caller to drop the packet.
                return LIVE_ONLY.contains(r.payloadMessage().invoke(custom.comp_1646()).getClass().getName())
                    ? null : packet;
            } catch (Throwable t) {
                ReplayCompat.warnOnce("accessories.filter", "Cannot read an Accessories packet", t);
                // An unreadable message is kept rather than dropped.
                return packet;
            }
        }
        return packet;
    }

    /** Whether a serverbound packet is on the Accessories channel and must be blocked. */
    static boolean blockServerbound(class_2596<?> packet) {
        // Needs no reflection, so serverbound Accessories packets are blocked whether or not the
        // lookup succeeded.
        return packet instanceof class_2817 custom && isAccessories(custom.comp_1647());
    }

    /** Puts a stack into the first slot of the named container, false when there is no such container. */
    public static boolean equip(class_1309 entity, String slot, class_1799 stack) {
        Reflect r = reflect();
        if (r == null) {
            return false;
        }
        try {
            // The slot name is used directly as the key into the container map.
            Map<?, ?> containers = containers(r, entity);
            Object container = containers == null ? null : containers.get(slot);
            if (container == null) {
                return false;
            }
            ((class_1263) r.getAccessories().invoke(container)).method_5447(0, stack);
            return true;
        } catch (Throwable t) {
            // Any failure is logged once and reported as false, the same as a missing container.
            ReplayCompat.warnOnce("accessories.equip", "Cannot equip an accessory on " + entity, t);
            return false;
        }
    }

    /** What an entity wears in the first slot of one container, null when there is no such container or Accessories is absent. */
    public static class_1799 worn(class_1297 entity, String slot) {
        Reflect r = reflect();
        if (r == null || !(entity instanceof class_1309 living)) {
            return null;
        }
        try {
            Map<?, ?> containers = containers(r, living);
            Object container = containers == null ? null : containers.get(slot);
            // Reads index 0 of the regular inventory only.
            return container == null ? null : ((class_1263) r.getAccessories().invoke(container)).method_5438(0);
        } catch (Throwable t) {
            ReplayCompat.warnOnce("accessories.worn", "Cannot read the Accessories of " + entity, t);
            return null;
        }
    }

    /**
     * Size of the holder's invalidStacks list. -1 means unknown (Accessories absent or its shape changed).
     */
    public static int invalidCount(class_1297 entity) {
        Reflect r = reflect();
        if (r == null || !(entity instanceof class_1309 living)) {
            return -1;
        }
        // invalidStacks is a field of the holder returned by getHolder, read through the reflected
        // field and cast to a List.
        try {
            Object capability = r.getCapability().invoke(null, living);
            // An entity without capability reports -1, the same as unknown.
            return capability == null ? -1
                : ((List<?>) r.invalidStacks().get(r.getHolder().invoke(capability))).size();
        } catch (Throwable t) {
            ReplayCompat.warnOnce("accessories.invalid", "Cannot read the Accessories of " + entity, t);
            return -1;
        }
    }

    /**
     * Saves and empties the entity slot mapping. Returns the saved mapping for
     * {@link #restoreClientEntitySlots}, null when the mod is absent or the shape changed.
     */
    public static SequencedMap<?, ?> clearClientEntitySlots() {
        Reflect r = reflect();
        if (r == null) {
            return null;
        }
        try {
            // The current mapping is copied before clearing, so the returned map is separate from
            // the one handed to the loader.
            SequencedMap<?, ?> saved = new LinkedHashMap<>(
                (Map<?, ?>) r.getEntitySlotData().invoke(r.entitySlots(), true));
            // A fresh empty map is installed rather than clearing the loader's own map.
            r.setEntitySlotData().invoke(r.entitySlots(), new LinkedHashMap<>());
            return saved;
        } catch (Throwable t) {
            ReplayCompat.warnOnce("accessories.clear", "Cannot clear the Accessories slot definitions", t);
            return null;
        }
    }

    /** Restores the mapping {@link #clearClientEntitySlots} saved. */
    public static void restoreClientEntitySlots(SequencedMap<?, ?> saved) {
        Reflect r = reflect();
        // A null saved map, as returned after a failed clear, makes this a no-op.
        if (r == null || saved == null) {
            return;
        }
        try {
            // The saved map itself is handed back to the loader, so it should not be changed by
            // the caller in between.
            r.setEntitySlotData().invoke(r.entitySlots(), saved);
        } catch (Throwable t) {
            ReplayCompat.warnOnce("accessories.restore", "Cannot restore the Accessories slot definitions", t);
        }
    }
}
