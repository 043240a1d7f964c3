package com.sytelix.justreplay.compat;

import com.sytelix.justreplay.JustReplay;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2487;
import net.minecraft.class_2495;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_2520;
import net.minecraft.class_2596;
import net.minecraft.class_2658;
import net.minecraft.class_2817;
import net.minecraft.class_2960;
import net.minecraft.class_4844;
import net.minecraft.class_8710;

/**
 * iChunUtil/Morph form replication.
 *
 * Morph packets are iChunUtil AbstractPackets, carried in custom payloads on the "morph:morph_info" channel.
 * All access is reflective (optional dependency). If the reflection resolution fails, everything becomes a
 * no-op SPECIFIC TO MORPH, the rest of the mod is unaffected.
 *
 * Rules:
 *  - Recording : a Morph transformation is one PacketMorphInfo carrying the complete NBT of the MorphInfo
 *    and the player ENTITY ID. The local player's uuid inside that NBT is rewritten to the actor's uuid,
 *    the 'entId' is kept.
 *  - Entity starts morphed : a form applied before the recording fires no packet during it, so the current
 *    form is written as a snapshot (writeCurrent).
 *  - The morph packets are server-to-client; serverbound packets on the Morph channel are blocked.
 *  - Skipped transitions : a PacketMorphInfo that fell behind the seek point whose transition is still
 *    running gets its progress advanced by the lateness. A PacketAcquisition that fell behind becomes a
 *    no-op when the lateness exceeds ACQUISITION_TICKS, otherwise it is passed as is.
 */
public final class MorphCompat {
    /**
     * Payloads are treated as Morph packets only when their id equals this channel, in both
     * directions.
     */
    private static final class_2960 CHANNEL = class_2960.method_60655("morph", "morph_info");

    /**
     * Everything resolved once by reflect(); a null Reflect means Morph support is off.
     */
    private record Reflect(Class<?> infoPacket, Class<?> acquisitionPacket, Field entId, Field nbt,
                           Constructor<?> infoNew, Constructor<?> holderNew, Method inner, Object handler,
                           Method getMorphInfo, Method isMorphed, Method write) {
    }

    private static Reflect reflect;
    /**
     * Once set, resolution is never attempted again, so a missing or changed Morph logs its
     * warning a single time.
     */
    private static boolean reflectFailed;

    private MorphCompat() {
    }

    private static Reflect reflect() {
        // Nothing is looked up unless Morph was detected; while it is not, every caller gets null
        // and does nothing.
        if (reflect == null && !reflectFailed && ReplayCompat.MORPH) {
            try {
                ClassLoader loader = MorphCompat.class.getClassLoader();
                // The classes are loaded without being initialized, so a failed lookup cannot run
                // any Morph static code.
                Class<?> abstractPacket = Class.forName("me.ichun.mods.ichunutil.common.network.AbstractPacket",
                        false, loader);
                Class<?> holder = Class.forName("me.ichun.mods.ichunutil.common.network.PacketChannel$PacketHolderPayload",
                        false, loader);
                Class<?> infoPacket = Class.forName("me.ichun.mods.morph.common.packet.PacketMorphInfo", false, loader);
                Class<?> acquisitionPacket = Class.forName("me.ichun.mods.morph.common.packet.PacketAcquisition", false, loader);
                Class<?> handlerClass = Class.forName("me.ichun.mods.morph.common.morph.MorphHandler", false, loader);
                Class<?> morphInfo = Class.forName("me.ichun.mods.morph.api.morph.MorphInfo", false, loader);

                // The holder constructor and inner() are declared members and may not be public,
                // hence setAccessible; the rest is looked up as public members.
                Constructor<?> holderNew = holder.getDeclaredConstructor(class_2960.class, abstractPacket);
                Method inner = holder.getDeclaredMethod("inner");
                holderNew.setAccessible(true);
                inner.setAccessible(true);
                reflect = new Reflect(infoPacket, acquisitionPacket,
                        infoPacket.getField("entId"), infoPacket.getField("nbt"),
                        infoPacket.getConstructor(int.class, class_2487.class), holderNew, inner,
                        handlerClass.getField("INSTANCE").get(null),
                        handlerClass.getMethod("getMorphInfo", class_1657.class),
                        morphInfo.getMethod("isMorphed"),
                        morphInfo.getMethod("write", class_2487.class));
                JustReplay.LOGGER.info("Morph detected: player forms are recorded and replayed, the local player's for its actor");
            } catch (Throwable t) {
                reflectFailed = true;
                // Clears a value assigned just before a later failure, so reflect is either
                // complete or null.
                reflect = null;
                ReplayCompat.warnOnce("morph.reflect", "Morph support disabled, its classes changed", t);
            }
        }
        return reflect;
    }

    /**
     * Null for anything not on the Morph channel; isInstance on null is false, so callers need no
     * extra check.
     */
    private static Object innerOf(Reflect r, class_2596<?> packet) throws Exception {
        if (packet instanceof class_2658 custom
                && CHANNEL.equals(custom.comp_1646().method_56479().comp_2242())) {
            return r.inner.invoke(custom.comp_1646());
        }
        return null;
    }

    private static class_2596<?> infoPacket(Reflect r, int entityId, class_2487 nbt)
            throws Exception {
        // A new packet is built and the recorded one is left untouched.
        Object inner = r.infoNew.newInstance(entityId, nbt);
        return new class_2658((class_8710) r.holderNew.newInstance(CHANNEL, inner));
    }

    /** Local player's transformation to record : the NBT (complete form) references the recording player's uuid. */
    static class_2596<?> rewriteRecorded(class_2596<?> packet,
                                         UUID localUuid, UUID actorUuid) throws Exception {
        // The channel is checked before reflect() so unrelated packets never trigger class
        // resolution.
        if (packet instanceof class_2658 custom
                && CHANNEL.equals(custom.comp_1646().method_56479().comp_2242())) {
            Reflect r = reflect();
            if (r == null) {
                return packet;
            }
            Object inner = r.inner.invoke(custom.comp_1646());
            if (!r.infoPacket.isInstance(inner)) {
                return packet;
            }
            class_2487 nbt = (class_2487) r.nbt.get(inner);
            // Without a NBT, or when the local player is its own actor, there is nothing to
            // rewrite.
            if (nbt == null || localUuid.equals(actorUuid)) {
                return packet;
            }
            // Works on a copy so the recorded packet keeps its original NBT.
            class_2487 copy = nbt.method_10553();
            // The entity id is kept; if the local uuid does not occur in the NBT the original
            // packet is returned.
            return replaceUuid(copy, localUuid, actorUuid) ? infoPacket(r, r.entId.getInt(inner), copy) : packet;
        }
        return packet;
    }

    /**
     * Snapshot of the player's current form, rewritten to the target uuid : a form applied before the start
     * of the recording does not fire a packet during it, so without this snapshot the NPC would start in its
     * base form.
     */
    static void writeCurrent(class_1657 player, UUID target, Consumer<class_2596<?>> out) {
        Reflect r = reflect();
        if (r == null || player == null) {
            return;
        }
        try {
            // getMorphInfo is an instance method, called on the handler's INSTANCE.
            Object info = r.getMorphInfo.invoke(r.handler, player);
            if (info == null || !(boolean) r.isMorphed.invoke(info)) {
                return;
            }
            // write fills a new compound, which belongs to this snapshot and can be rewritten in
            // place.
            class_2487 nbt = (class_2487) r.write.invoke(info, new class_2487());
            if (!player.method_5667().equals(target)) {
                replaceUuid(nbt, player.method_5667(), target);
            }
            // Carries the player's entity id, not anything derived from the target uuid.
            out.accept(infoPacket(r, player.method_5628(), nbt));
        } catch (Throwable t) {
            ReplayCompat.warnOnce("morph.snapshot", "Cannot record the Morph form of "
                    + player.method_5477().getString(), t);
        }
    }

    /** Rewrites every occurrence of the UUID stored as an int array tag ; true if any was found. */
    private static boolean replaceUuid(class_2520 tag, UUID from, UUID to) {
        // The source uuid is compared as its four-int array; the replacement tag is built once and
        // copied per match.
        return replaceUuid(tag, class_4844.method_26275(from), class_2512.method_25929(to));
    }

    private static boolean replaceUuid(class_2520 tag, int[] from, class_2495 to) {
        boolean found = false;
        if (tag instanceof class_2487 compound) {
            // Keys are copied first because matches are replaced in the compound during the loop.
            for (String key : compound.method_10541().toArray(new String[0])) {
                class_2520 child = compound.method_10580(key);
                if (child instanceof class_2495 ints && Arrays.equals(ints.method_10588(), from)) {
                    // Each match gets its own copy, so no tag instance is shared between two
                    // places.
                    compound.method_10566(key, to.method_10591());
                    found = true;
                } else if (child != null) {
                    // Recurses into nested compounds and lists, so matches at any depth are
                    // replaced.
                    found |= replaceUuid(child, from, to);
                }
            }
        } else if (tag instanceof class_2499 list) {
            for (int i = 0; i < list.size(); i++) {
                class_2520 child = list.method_10534(i);
                if (child instanceof class_2495 ints && Arrays.equals(ints.method_10588(), from)) {
                    // Replacing by index keeps the list size, so the loop bounds stay valid.
                    list.method_10606(i, to.method_10591());
                    found = true;
                } else {
                    found |= replaceUuid(child, from, to);
                }
            }
        }
        return found;
    }

    /** True for recorded Morph-channel packets other than PacketMorphInfo/PacketAcquisition. */
    static boolean consumeRecorded(class_2596<?> packet) {
        Reflect r = reflect();
        if (r == null) {
            return false;
        }
        try {
            // Null for non-Morph packets, which then return false.
            Object inner = innerOf(r, packet);
            // Info and acquisition packets are excluded so they still reach the replay.
            return inner != null && !r.infoPacket.isInstance(inner) && !r.acquisitionPacket.isInstance(inner);
        } catch (Throwable t) {
            ReplayCompat.warnOnce("morph.consume", "Cannot read a recorded Morph packet", t);
            // On failure the packet is not consumed.
            return false;
        }
    }

    /** Serverbound Morph packets are blocked. */
    static boolean blockServerbound(class_2596<?> packet) {
        // Needs no reflection, so serverbound Morph packets are blocked even when Morph support
        // failed to resolve.
        return packet instanceof class_2817 custom
                && CHANNEL.equals(custom.comp_1647().method_56479().comp_2242());
    }

    // 10 s at 20 TPS.
    private static final int ACQUISITION_TICKS = 200;

    /**
     * Says what to do with a recorded Morph packet skipped by the seek : a PacketMorphInfo whose transition
     * straddles the seek point gets its progress advanced by the lateness, a PacketAcquisition returns
     * null only when the seek lateness exceeds ACQUISITION_TICKS ; everything else is passed unchanged.
     */
    static class_2596<?> adjustSkipped(class_2596<?> packet, int late) {
        Reflect r = reflect();
        if (r == null) {
            return packet;
        }
        try {
            Object inner = innerOf(r, packet);
            if (r.acquisitionPacket.isInstance(inner)) {
                // A lateness of exactly ACQUISITION_TICKS still passes the packet.
                return late > ACQUISITION_TICKS ? null : packet;
            }
            if (!r.infoPacket.isInstance(inner)) {
                return packet;
            }
            class_2487 nbt = (class_2487) r.nbt.get(inner);
            // Only a packet holding both a previous and a next state describes a running
            // transition.
            if (nbt == null || !nbt.method_10545("prevState") || !nbt.method_10545("nextState")) {
                return packet;
            }
            // A missing key reads as 0, which the check below treats as no transition.
            int morphingTime = nbt.method_10550("morphingTime");
            int morphTime = nbt.method_10550("morphTime");
            // No transition, or one already at its last tick, is passed unchanged.
            if (morphingTime <= 0 || morphTime >= morphingTime - 1) {
                return packet;
            }
            class_2487 copy = nbt.method_10553();
            // Computed in long so a very large lateness cannot overflow, and capped one tick
            // before the end so the transition still finishes normally; morphTime 10, late 25,
            // morphingTime 40 gives 35, late 100 gives 39.
            copy.method_10569("morphTime", (int) Math.min((long) morphTime + late, morphingTime - 1L));
            // A rebuilt packet on a copy; the recorded one is left untouched.
            return infoPacket(r, r.entId.getInt(inner), copy);
        } catch (Throwable t) {
            ReplayCompat.warnOnce("morph.seek",
                    "Cannot move a Morph transition to the seek target, it starts from its beginning", t);
            return packet;
        }
    }

    /** True when the entity is a player that currently has a form. */
    public static boolean isMorphed(class_1297 entity) {
        Reflect r = reflect();
        if (r == null || !(entity instanceof class_1657 player)) {
            return false;
        }
        try {
            // Any failure reads as not morphed, without a warning.
            Object info = r.getMorphInfo.invoke(r.handler, player);
            return info != null && (boolean) r.isMorphed.invoke(info);
        } catch (Throwable t) {
            return false;
        }
    }
}
