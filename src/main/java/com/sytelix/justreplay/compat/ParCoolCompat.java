/*
 * Rewrites ParCool action-state payloads seen while recording so that the local player's sets
 * carry the actor's uuid. It also builds one snapshot set of the continuous actions a player is
 * already doing, and matches serverbound ParCool payloads for blocking. Every ParCool type is
 * reached through one lazily resolved Reflect record. After a failed resolution, the methods that
 * use it return the packet unchanged or emit nothing. rewriteRecorded hands each set to
 * rewriteSet, which bumps the two counters read by localChanges and localStarts. writeCurrent and
 * describe walk the same Parkourability action list, and writeCurrent calls syncedData for each
 * captured action.
 */
package com.sytelix.justreplay.compat;

import com.sytelix.justreplay.JustReplay;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2596;
import net.minecraft.class_2658;
import net.minecraft.class_2817;
import net.minecraft.class_2960;
import net.minecraft.class_8710;

/**
 * ParCool action replication (server-to-client network handlers).
 *
 * ParCool's payloads are recognized by their "parcool" namespace; all access is reflective.
 *
 * Rules :
 *  - Recording : in an ActionStateSetPacket (alone or inside a MultiActionStateSetPacket) the local
 *    player's sets are rewritten to the actor's uuid (the NPC follows the actions); the other players'
 *    sets are passed unchanged.
 *  - Initial state : an action already in progress before the recording fires no packet during it, so
 *    the continuous actions being done are written as one snapshot set of START entries (writeCurrent).
 *  - Serverbound ParCool packets are blocked.
 */
public final class ParCoolCompat {
    private static final String NAMESPACE = "parcool";

    /**
     * Holds every resolved class, field, constructor and method plus the START enum constant, so a
     * non-null record means all of them resolved in one attempt.
     */
    private record Reflect(Class<?> setPacket, Class<?> multiPacket, Method fromServer, Method add, Field msgList,
                           Field playerId, Constructor<?> multiNew, Constructor<?> statePacketNew, Method entries,
                           Constructor<?> entryNew, Method entryType, Object start, Method parkourability, Method actions,
                           Class<?> continuable, Method isDoing, Method actionEntry, Method entryId,
                           Method syncData, Field holderData, Method propertyValue, Method propertyHandler,
                           Method handlerWrite, Method handlerLength) {
    }

    /**
     * Caches the resolved record; stays null until resolution succeeds.
     */
    private static Reflect reflect;
    /**
     * Set once resolution throws, so later calls return null at once instead of retrying the
     * lookups.
     */
    private static boolean reflectFailed;
    /**
     * Cumulative counters bumped only by rewriteSet; AtomicInteger keeps increments and reads
     * consistent across threads, and nothing in this class resets them.
     */
    private static final AtomicInteger LOCAL_CHANGES = new AtomicInteger();
    private static final AtomicInteger LOCAL_STARTS = new AtomicInteger();

    private ParCoolCompat() {
    }

    private static Reflect reflect() {
        // Resolution runs only while nothing is cached, no earlier attempt failed and
        // ReplayCompat.PARCOOL is true; otherwise the cached value, possibly null, is returned as
        // is.
        if (reflect == null && !reflectFailed && ReplayCompat.PARCOOL) {
            try {
                ClassLoader loader = ParCoolCompat.class.getClassLoader();
                // Classes are loaded with initialize set to false, so the lookup runs no ParCool
                // static initializers; any missing class throws into the catch below.
                Class<?> composable = Class.forName("com.alrex.parcool.common.network.MultiComposablePacket", false, loader);
                Class<?> setPacket = Class.forName("com.alrex.parcool.common.network.ActionStateSetPacket", false, loader);
                Class<?> multiPacket = Class.forName("com.alrex.parcool.common.network.MultiActionStateSetPacket", false, loader);
                Class<?> statePacket = Class.forName("com.alrex.parcool.common.network.ActionStatePacket", false, loader);
                Class<?> entry = Class.forName("com.alrex.parcool.common.network.ActionStatePacket$Entry", false, loader);
                Class<?> type = Class.forName("com.alrex.parcool.common.network.ActionStatePacket$Type", false, loader);
                Class<?> actionEntry = Class.forName("com.alrex.parcool.api.action.ActionEntry", false, loader);
                Class<?> parkourability = Class.forName("com.alrex.parcool.common.Parkourability", false, loader);
                Class<?> action = Class.forName("com.alrex.parcool.api.action.Action", false, loader);
                Class<?> continuable = Class.forName("com.alrex.parcool.api.action.ContinuableAction", false, loader);
                Class<?> holder = Class.forName("com.alrex.parcool.api.action.SynchronizedDataHolder", false, loader);
                Class<?> property = Class.forName("com.alrex.parcool.api.action.SynchronizedProperty", false, loader);
                Class<?> handler = Class.forName("com.alrex.parcool.api.action.SynchronizedProperty$IHandler", false, loader);
                // START is found by enum name; if no constant matches, start stays null and is
                // rejected once the record is built.
                Object start = null;
                for (Object constant : type.getEnumConstants()) {
                    if ("START".equals(((Enum<?>) constant).name())) {
                        start = constant;
                    }
                }
                Field msgList = composable.getDeclaredField("msgList");
                Field playerId = setPacket.getDeclaredField("playerID");
                Field holderData = holder.getDeclaredField("data");
                Method propertyHandler = property.getDeclaredMethod("getHandler");
                Method handlerWrite = handler.getMethod("write", ByteBuffer.class, Object.class);
                Method handlerLength = handler.getMethod("dataLengthInBytes");
                // The members looked up as declared, plus the handler's write and
                // dataLengthInBytes, are made accessible so they can be read or invoked even when
                // not public.
                for (AccessibleObject member : new AccessibleObject[]{
                        msgList, playerId, holderData, propertyHandler, handlerWrite, handlerLength}) {
                    member.setAccessible(true);
                }
                reflect = new Reflect(setPacket, multiPacket,
                        setPacket.getMethod("fromServer", UUID.class),
                        composable.getMethod("add", class_8710.class), msgList, playerId,
                        multiPacket.getConstructor(),
                        statePacket.getConstructor(String.class, List.class),
                        statePacket.getMethod("entries"),
                        entry.getConstructor(type, actionEntry, byte[].class),
                        entry.getMethod("type"), start,
                        parkourability.getMethod("get", class_1657.class),
                        parkourability.getMethod("getActions"),
                        continuable, continuable.getMethod("isDoing"),
                        action.getMethod("getEntry"),
                        actionEntry.getMethod("id"),
                        action.getMethod("getSynchronizedData"),
                        holderData, property.getMethod("get"), propertyHandler, handlerWrite, handlerLength);
                // The record is already assigned here, but the catch resets reflect to null, so
                // callers never receive a record without START.
                if (start == null) {
                    throw new IllegalStateException("no START action state");
                }
                JustReplay.LOGGER.info("ParCool detected: the local player's parkour actions are recorded for its actor");
            } catch (Throwable t) {
                // Catching Throwable covers linkage errors as well as reflective exceptions, and
                // only ParCool support is switched off.
                reflectFailed = true;
                reflect = null;
                ReplayCompat.warnOnce("parcool.reflect", "ParCool support disabled, its classes changed", t);
            }
        }
        return reflect;
    }

    /** Rewrites the local player's sets to the actor's uuid, the other players' sets are left as they are. */
    static class_2596<?> rewriteRecorded(class_2596<?> packet,
                                         UUID localUuid, UUID actorUuid) throws Exception {
        // Only clientbound custom payloads whose id namespace is parcool are examined; any other
        // packet is returned as the same object.
        if (packet instanceof class_2658 custom
                && "parcool".equals(custom.comp_1646().method_56479().comp_2242().method_12836())) {
            Reflect r = reflect();
            if (r == null) {
                return packet;
            }
            class_8710 payload = custom.comp_1646();
            if (r.setPacket.isInstance(payload)) {
                class_8710 rewritten = rewriteSet(r, payload, localUuid, actorUuid);
                // rewriteSet returns its input when the set is not the local player's, so an
                // identity check decides whether a new wrapper is needed.
                return rewritten == payload ? packet : new class_2658(rewritten);
            }
            if (!r.multiPacket.isInstance(payload)) {
                return packet;
            }
            // Each set inside the multi packet is rewritten on its own, so a batch that mixes the
            // local player with others changes only the local sets.
            Collection<?> sets = (Collection<?>) r.msgList.get(payload);
            boolean changed = false;
            List<class_8710> out = new ArrayList<>(sets.size());
            for (Object set : sets) {
                class_8710 rewritten = rewriteSet(r, (class_8710) set, localUuid, actorUuid);
                changed |= rewritten != set;
                out.add(rewritten);
            }
            // When nothing was rewritten, the original packet is kept; otherwise a fresh multi
            // packet is filled in the original order.
            if (!changed) {
                return packet;
            }
            Object multi = r.multiNew.newInstance();
            for (class_8710 set : out) {
                r.add.invoke(multi, set);
            }
            return new class_2658((class_8710) multi);
        }
        return packet;
    }

    private static class_8710 rewriteSet(Reflect r, class_8710 set, UUID localUuid, UUID actorUuid) throws Exception {
        // A set whose playerID differs from the local uuid, or is null, comes back as the same
        // object, which callers read as unchanged.
        if (!localUuid.equals(r.playerId.get(set))) {
            return set;
        }
        // fromServer is static, hence the null receiver; the new set targets the actor's uuid and
        // receives the old set's state packets through add.
        Object copy = r.fromServer.invoke(null, actorUuid);
        for (Object state : (Collection<?>) r.msgList.get(set)) {
            r.add.invoke(copy, state);
            // Counts the rewritten entries, and the START ones among them.
            for (Object entry : (List<?>) r.entries.invoke(state)) {
                LOCAL_CHANGES.incrementAndGet();
                // START is compared by identity, which holds because enum constants are
                // singletons.
                if (r.entryType.invoke(entry) == r.start) {
                    LOCAL_STARTS.incrementAndGet();
                }
            }
        }
        return (class_8710) copy;
    }

    /** Everything the player is doing at this moment, as one snapshot set of START entries for the target uuid. */
    static void writeCurrent(class_1657 player, UUID target,
                             Consumer<class_2596<?>> out) {
        Reflect r = reflect();
        if (r == null || player == null) {
            return;
        }
        try {
            // A player without a Parkourability yields no snapshot.
            Object parkourability = r.parkourability.invoke(null, player);
            if (parkourability == null) {
                return;
            }
            // One state packet per action namespace.
            Map<String, List<Object>> groups = new LinkedHashMap<>();
            for (Object action : (Iterable<?>) r.actions.invoke(parkourability)) {
                // Only ContinuableAction instances whose isDoing is true are captured; every other
                // action is skipped.
                if (r.continuable.isInstance(action) && (boolean) r.isDoing.invoke(action)) {
                    Object entry = r.actionEntry.invoke(action);
                    class_2960 id = (class_2960) r.entryId.invoke(entry);
                    // The action's synchronized values travel with its START entry.
                    groups.computeIfAbsent(id.method_12836(), k -> new ArrayList<>())
                            .add(r.entryNew.newInstance(r.start, entry, syncedData(r, action)));
                }
            }
            // With no continuous action in progress nothing is emitted, so a player who is idle
            // when recording starts adds no packet.
            if (groups.isEmpty()) {
                return;
            }
            // Example: two actions in progress in one namespace and one in another give a set with
            // two state packets, the first holding two START entries; LinkedHashMap keeps the
            // namespaces in the order they were first met.
            Object set = r.fromServer.invoke(null, target);
            for (Map.Entry<String, List<Object>> group : groups.entrySet()) {
                r.add.invoke(set, r.statePacketNew.newInstance(group.getKey(), group.getValue()));
            }
            // Only a fully built set reaches out; a failure partway jumps to the catch and emits
            // nothing.
            out.accept(new class_2658((class_8710) set));
        } catch (Throwable t) {
            ReplayCompat.warnOnce("parcool.snapshot", "Cannot record the ParCool actions of "
                    + player.method_5477().getString(), t);
        }
    }

    /** The action's SynchronizedDataHolder as bytes : each non-null value prefixed with its property index. */
    private static byte[] syncedData(Reflect r, Object action) {
        try {
            Object holder = r.syncData.invoke(action);
            Object[] properties = holder == null ? null : (Object[]) r.holderData.get(holder);
            if (properties == null || properties.length == 0) {
                return new byte[0];
            }
            // The buffer reserves one index byte plus the handler's declared length for every
            // property, null or not, and the flip keeps only what was written. Example: lengths 4,
            // 1 and 8 reserve 16 bytes; if the second value is null, 5 + 9 = 14 bytes are
            // returned.
            int size = 0;
            Object[] handlers = new Object[properties.length];
            for (int i = 0; i < properties.length; i++) {
                handlers[i] = r.propertyHandler.invoke(properties[i]);
                // The cast unboxes the Byte returned by dataLengthInBytes.
                size += 1 + (byte) r.handlerLength.invoke(handlers[i]);
            }
            ByteBuffer buffer = ByteBuffer.allocate(size);
            for (int i = 0; i < properties.length; i++) {
                Object value = r.propertyValue.invoke(properties[i]);
                if (value == null) {
                    // A null value cannot be written, the property is left out.
                    continue;
                }
                // The index is one byte giving the property's position in the holder's data array,
                // and the handler writes the value right after it.
                buffer.put((byte) i);
                r.handlerWrite.invoke(handlers[i], buffer, value);
            }
            buffer.flip();
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            return data;
        } catch (Throwable t) {
            // Any failure yields an empty array, so the START entry is still built, only without
            // values.
            ReplayCompat.warnOnce("parcool.data", "Cannot read the ParCool action values, actions resume with default values", t);
            return new byte[0];
        }
    }

    /** Serverbound ParCool packets are blocked. */
    static boolean blockServerbound(class_2596<?> packet) {
        // Matching is by namespace alone and needs no reflection, so serverbound payloads are
        // matched even when ParCool resolution failed.
        return packet instanceof class_2817 custom
                && "parcool".equals(custom.comp_1647().method_56479().comp_2242().method_12836());
    }

    /** Entries in the rewritten local sets since start. */
    public static int localChanges() {
        // Counts only entries in sets that rewriteSet rebuilt for the actor, never those of other
        // players' sets.
        return LOCAL_CHANGES.get();
    }

    /** START entries among the rewritten local sets since start. */
    public static int localStarts() {
        return LOCAL_STARTS.get();
    }

    /** Continuous actions the player is doing, as comma-separated paths ; "none", or "n/a" (no ParCool or not a player). */
    public static String describe(class_1297 entity) {
        Reflect r = reflect();
        // n/a covers both unavailable ParCool support and an entity that is not a player.
        if (r == null || !(entity instanceof class_1657 player)) {
            return "n/a";
        }
        try {
            Object parkourability = r.parkourability.invoke(null, player);
            if (parkourability == null) {
                return "none";
            }
            StringBuilder doing = new StringBuilder();
            for (Object action : (Iterable<?>) r.actions.invoke(parkourability)) {
                if (r.continuable.isInstance(action) && (boolean) r.isDoing.invoke(action)) {
                    if (doing.length() > 0) {
                        doing.append(',');
                    }
                    // Only the id's path is appended, so two actions with the same path in
                    // different namespaces print alike.
                    doing.append(((class_2960) r.entryId.invoke(r.actionEntry.invoke(action))).method_12832());
                }
            }
            // Example: two actions in progress whose ids have paths a and b give "a,b".
            return doing.length() == 0 ? "none" : doing.toString();
        } catch (Throwable t) {
            // Reflective failures carry the real error as their cause, when there is one.
            return "error " + (t.getCause() != null ? t.getCause() : t);
        }
    }
}
