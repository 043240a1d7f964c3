/*
 * Adapts Iron's Spellbooks networking for recording and playback, through reflection resolved once
 * in reflect() and cached, or disabled for good after a failure. While recording, rewriteRecorded
 * swaps the local player's uuid for the actor's in cast start and finish payloads, and the two
 * writeCurrent overloads emit synced spell data packets for snapshots. During playback,
 * filterPlayback and adjustSkipped drop packets by class name or lateness, and blockServerbound
 * holds back every server-bound payload of the mod's namespace. clearState empties the client
 * lookup and resets a cast in progress; methods needing reflection fall back to the unchanged
 * packet, nothing, or false.
 */
package com.sytelix.justreplay.compat;

import com.sytelix.justreplay.JustReplay;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2596;
import net.minecraft.class_2658;
import net.minecraft.class_2817;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_742;
import net.minecraft.class_8710;

/**
 * Replay of Iron's Spellbooks casting.
 *
 * <ul>
 *   <li>The cast begin/end packets of the recording player are re-signed with the actor's uuid.</li>
 *   <li>Snapshots carry the current synced spell data of players and casting mobs.</li>
 *   <li>On playback, packets that only concern the local player are dropped, begin/end packets
 *       arriving late enough are skipped, and every server-bound packet of the mod is held back.</li>
 * </ul>
 *
 * <p>Everything is reached by reflection and degrades to a no-op when the mod is absent or its
 * classes have changed.
 */
public final class IronsSpellsCompat {
    private static final String NAMESPACE = "irons_spellbooks";
    private static final String NET = "io.redspace.ironsspellbooks.network.";
    /**
     * Lateness, in whatever unit the caller passes to adjustSkipped, from which a cast start or
     * finish is dropped; a value of exactly 40 is already dropped.
     */
    private static final int SKIPPED_CAST_LIMIT = 40;

    /**
     * Runtime class names that isLocalOnly matches, checked only after the payload passes the
     * namespace test.
     */
    private static final Set<String> LOCAL_ONLY = Set.of(
            NET + "casting.UpdateCastingStatePacket",
            NET + "casting.OnClientCastPacket",
            NET + "SyncManaPacket",
            NET + "casting.SyncCooldownPacket",
            NET + "casting.SyncCooldownsPacket",
            NET + "casting.SyncRecastPacket",
            NET + "casting.SyncRecastsPacket",
            NET + "casting.RemoveRecastPacket",
            NET + "casting.SyncTargetingDataPacket",
            NET + "casting.CastErrorPacket",
            NET + "AddMotionToPlayerPacket",
            NET + "OpenEldritchScreenPacket",
            NET + "EquipmentChangedPacket");

    /** Reflected packet fields and constructors, spell data accessors and client cast state. */
    private record Reflect(
            Class<?> started,
            Field startedSpell,
            Field startedLevel,
            Field startedCaster,
            Constructor<?> startedNew,
            Class<?> finished,
            Field finishedSpell,
            Field finishedCaster,
            Field finishedCancelled,
            Constructor<?> finishedNew,
            Method syncedOf,
            Method dataOwner,
            Method dataCasting,
            Constructor<?> playerPacketNew,
            Class<?> magicEntity,
            Constructor<?> entityPacketNew,
            Field lookup,
            Method clientCasting,
            Method resetCast) {}

    private static Reflect reflect;
    private static boolean reflectFailed;

    private static Reflect reflect() {
        // Returns the cached handles, null after a failure, or null without trying when
        // ReplayCompat.IRONS_SPELLS is false.
        if (reflect != null || reflectFailed || !ReplayCompat.IRONS_SPELLS) {
            return reflect;
        }
        try {
            ClassLoader loader = IronsSpellsCompat.class.getClassLoader();
            Class<?> started = Class.forName(NET + "casting.OnCastStartedPacket", false, loader);
            Class<?> finished = Class.forName(NET + "casting.OnCastFinishedPacket", false, loader);
            Class<?> playerPacket = Class.forName(NET + "casting.SyncPlayerDataPacket", false, loader);
            Class<?> entityPacket = Class.forName(NET + "casting.SyncEntityDataPacket", false, loader);
            Class<?> synced = Class.forName("io.redspace.ironsspellbooks.capabilities.magic.SyncedSpellData", false, loader);
            Class<?> magicEntity = Class.forName("io.redspace.ironsspellbooks.api.entity.IMagicEntity", false, loader);
            Class<?> client = Class.forName("io.redspace.ironsspellbooks.player.ClientMagicData", false, loader);

            Field startedSpell = started.getDeclaredField("spellId");
            Field startedLevel = started.getDeclaredField("spellLevel");
            Field startedCaster = started.getDeclaredField("castingEntityId");
            Field finishedSpell = finished.getDeclaredField("spellId");
            Field finishedCaster = finished.getDeclaredField("castingEntityId");
            Field finishedCancelled = finished.getDeclaredField("cancelled");
            Field lookup = client.getDeclaredField("playerSyncedDataLookup");
            // The packet fields and the client lookup are looked up as declared fields, so each is
            // made accessible once here.
            for (Field field : new Field[] {startedSpell, startedLevel, startedCaster, finishedSpell, finishedCaster, finishedCancelled, lookup}) {
                field.setAccessible(true);
            }

            // startedNew takes a uuid, spell id and level, and finishedNew a uuid, spell id and
            // cancelled flag; rewriteRecorded copies those values from the original payload in
            // that order.
            reflect = new Reflect(
                    started, startedSpell, startedLevel, startedCaster,
                    started.getConstructor(UUID.class, String.class, int.class),
                    finished, finishedSpell, finishedCaster, finishedCancelled,
                    finished.getConstructor(UUID.class, String.class, boolean.class),
                    client.getMethod("getSyncedSpellData", class_1309.class),
                    synced.getMethod("getServerPlayerId"),
                    synced.getMethod("isCasting"),
                    playerPacket.getConstructor(synced),
                    magicEntity,
                    entityPacket.getConstructor(synced, magicEntity),
                    lookup,
                    client.getMethod("isCasting"),
                    client.getMethod("resetClientCastState", UUID.class));
            JustReplay.LOGGER.info("Iron's Spellbooks detected: the local player's casts are recorded for its actor");
        } catch (Throwable t) {
            reflectFailed = true;
            reflect = null;
            ReplayCompat.warnOnce("irons.reflect", "Iron's Spellbooks support disabled, its classes changed", t);
        }
        return reflect;
    }

    private static boolean isIrons(class_8710 payload) {
        // A payload belongs to the mod when the namespace of its type id equals irons_spellbooks.
        return NAMESPACE.equals(payload.method_56479().comp_2242().method_12836());
    }

    // ---- live recording ----

    /**
     * Re-sign the begin/end of the recording player's own casts with the actor's uuid. Anything else
     * from the namespace is recorded as-is.
     */
    static class_2596<?> rewriteRecorded(class_2596<?> packet, UUID localUuid, UUID actorUuid) throws Exception {
        // Non-custom packets and other namespaces return unchanged before reflection is even
        // resolved.
        if (!(packet instanceof class_2658 custom) || !isIrons(custom.comp_1646())) {
            return packet;
        }
        Reflect r = reflect();
        if (r == null) {
            return packet;
        }
        class_8710 payload = custom.comp_1646();
        // Only a start whose caster equals localUuid is rebuilt with actorUuid; casts of other
        // entities pass through with their own uuid, and each rebuilt start or finish adds one to
        // LOCAL_CASTS.
        if (r.started.isInstance(payload) && localUuid.equals(r.startedCaster.get(payload))) {
            LOCAL_CASTS.incrementAndGet();
            return new class_2658((class_8710) r.startedNew.newInstance(actorUuid, r.startedSpell.get(payload), r.startedLevel.get(payload)));
        }
        if (r.finished.isInstance(payload) && localUuid.equals(r.finishedCaster.get(payload))) {
            LOCAL_CASTS.incrementAndGet();
            return new class_2658((class_8710) r.finishedNew.newInstance(actorUuid, r.finishedSpell.get(payload), r.finishedCancelled.get(payload)));
        }
        return packet;
    }

    // ---- snapshots ----

    /** Write the synced spell data of a player, when that data belongs to the player. */
    static void writeCurrent(class_1657 player, Consumer<class_2596<?>> out) {
        Reflect r = reflect();
        if (r == null || player == null) {
            return;
        }
        try {
            // The data is written only when its server player id equals the id the player reports,
            // so data that belongs to another entity is not recorded for this player.
            Object data = r.syncedOf.invoke(null, player);
            if (data == null || ((Integer) r.dataOwner.invoke(data)) != player.method_5628()) {
                return;
            }
            out.accept(new class_2658((class_8710) r.playerPacketNew.newInstance(data)));
        } catch (Throwable t) {
            ReplayCompat.warnOnce("irons.snapshot", "Cannot record the spell data of " + player.method_5477().getString(), t);
        }
    }

    /** Write the synced spell data of a casting mob. */
    static void writeCurrent(class_1297 entity, Consumer<class_2596<?>> out) {
        Reflect r = reflect();
        // Only entities implementing the mod's magic entity interface are considered; a null
        // result from the lookup writes nothing.
        if (r == null || !r.magicEntity.isInstance(entity)) {
            return;
        }
        try {
            Object data = r.syncedOf.invoke(null, entity);
            if (data != null) {
                out.accept(new class_2658((class_8710) r.entityPacketNew.newInstance(data, entity)));
            }
        } catch (Throwable t) {
            ReplayCompat.warnOnce("irons.entity", "Cannot record the spell data of a casting mob", t);
        }
    }

    // ---- playback filtering ----

    /** Drop the packets that only concern the local player's own casting state. */
    static class_2596<?> filterPlayback(class_2596<?> packet) {
        return isLocalOnly(packet) ? null : packet;
    }

    static boolean isLocalOnly(class_2596<?> packet) {
        // Needs no reflection: a client-bound custom payload of the mod's namespace whose class
        // name is in LOCAL_ONLY.
        return packet instanceof class_2658 custom
                && isIrons(custom.comp_1646())
                && LOCAL_ONLY.contains(custom.comp_1646().getClass().getName());
    }

    /** Drop a cast begin or end that arrives at least {@code SKIPPED_CAST_LIMIT} late. */
    static class_2596<?> adjustSkipped(class_2596<?> packet, int late) {
        // Example: a late of 39 returns the packet unchanged; at 40 or more a start or finish
        // payload returns null, while any other payload is kept whatever its lateness.
        if (late < SKIPPED_CAST_LIMIT || !(packet instanceof class_2658 custom) || !isIrons(custom.comp_1646())) {
            return packet;
        }
        Reflect r = reflect();
        // With reflection unavailable the start and finish classes cannot be recognised, so the
        // packet is kept.
        return r != null && (r.started.isInstance(custom.comp_1646()) || r.finished.isInstance(custom.comp_1646())) ? null : packet;
    }

    // ---- serverbound ----

    /** A replay sends none of the mod's packets to the server. */
    static boolean blockServerbound(class_2596<?> packet) {
        // Blocks every server-bound payload of the namespace, unlike the client-bound filter with
        // its name list, and needs no reflection.
        return packet instanceof class_2817 custom && isIrons(custom.comp_1647());
    }

    // ---- stop-and-go ----

    /** Clear the synced spell data lookup and reset a client cast in progress. */
    static void clearState() {
        Reflect r = reflect();
        if (r == null) {
            return;
        }
        try {
            ((Map<?, ?>) r.lookup.get(null)).clear();
            class_310 mc = class_310.method_1551();
            // The reset runs only when there is a local player and the client reports a cast in
            // progress, and it is keyed by that player's uuid.
            if (mc.field_1724 != null && (Boolean) r.clientCasting.invoke(null)) {
                r.resetCast.invoke(null, mc.field_1724.method_5667());
            }
        } catch (Throwable t) {
            ReplayCompat.warnOnce("irons.clear", "Cannot reset the Iron's Spellbooks client state", t);
        }
    }

    // ---- self-test ----

    private static final AtomicInteger LOCAL_CASTS = new AtomicInteger();

    /**
     * Number of start and finish payloads rebuilt by rewriteRecorded; nothing here resets it.
     */
    public static int localCasts() {
        return LOCAL_CASTS.get();
    }

    /** Whether the synced spell data of an entity says it is casting. */
    public static boolean isCasting(class_1297 entity) {
        Reflect r = reflect();
        if (r == null || !(entity instanceof class_1309)) {
            return false;
        }
        try {
            Object data = r.syncedOf.invoke(null, entity);
            // Entities that are not living, missing data and any reflection failure all read as
            // not casting.
            return data != null && (Boolean) r.dataCasting.invoke(data);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Read the client cast state directly. */
    public static boolean clientCasting() {
        Reflect r = reflect();
        try {
            // False when reflection is unavailable or the call fails.
            return r != null && (Boolean) r.clientCasting.invoke(null);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Whether the cast animation layer of a player holds an active animation. */
    public static boolean animating(class_1297 entity) {
        // Needs only that reflect() succeeded; the animation classes, including those of a
        // separate player animation library, are resolved again on every call.
        if (reflect() == null || !(entity instanceof class_742 player)) {
            return false;
        }
        try {
            ClassLoader loader = IronsSpellsCompat.class.getClassLoader();
            // The layer key is the mod's static ANIMATION_RESOURCE id.
            class_2960 id = (class_2960) Class.forName("io.redspace.ironsspellbooks.api.spells.SpellAnimations", false, loader)
                    .getField("ANIMATION_RESOURCE")
                    .get(null);
            Class<?> access = Class.forName("dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess", false, loader);
            Object data = access.getMethod("getPlayerAssociatedData", class_742.class).invoke(null, player);
            Object layer = data.getClass().getMethod("get", class_2960.class).invoke(data, id);
            // A player with no layer under that id is not animating.
            if (layer == null) {
                return false;
            }
            Object animation = Class.forName("dev.kosmx.playerAnim.api.layered.ModifierLayer", false, loader)
                    .getMethod("getAnimation").invoke(layer);
            // Active only when the layer holds an animation and that animation reports isActive.
            return animation != null
                    && (Boolean) Class.forName("dev.kosmx.playerAnim.api.layered.IAnimation", false, loader)
                            .getMethod("isActive").invoke(animation);
        } catch (Throwable t) {
            // Unlike the other methods, a failure here logs a warning on every call rather than
            // once.
            JustReplay.LOGGER.warn("Cannot read the Iron's Spellbooks animation layer: {}", t.toString());
            return false;
        }
    }
}
