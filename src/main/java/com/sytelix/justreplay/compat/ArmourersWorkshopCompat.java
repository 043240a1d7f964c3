package com.sytelix.justreplay.compat;

import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.platform.Platform;
import com.sytelix.justreplay.record.Recorder;
import com.sytelix.justreplay.replay.ReplaySession;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Records Armourer's Workshop skins and wardrobes and serves them back in replays. Each skin is
 * written as the {@code ResponseSkinPacket} AW answers a skin request with, wrapped in AW's
 * network proxy payload. During a replay the recorded skins are handed to AW's skin cache and
 * its skin requests to the server are dropped.
 *
 * AW is only reached through reflection; it is resolved once, lazily, and a failure disables
 * the integration (never the replay).
 */
public final class ArmourersWorkshopCompat {

    private static final String PKG = "moe.plushie.armourers_workshop.";

    /** DataDomain names whose skins come from a server-side skin database. */
    private static final Set<String> SERVER_DOMAINS = Set.of(
            "DATABASE", "DATABASE_LINK", "DEDICATED_SERVER");

    /** Replay side: recorded skins by id, served to AW's skin lookups during the replay. */
    private static final Map<String, Object> REPLAY_SKINS = new ConcurrentHashMap<>();

    /**
     * Skin ids the current capture already carries. Reset whenever the capture changes
     * (see {@link #recordedIds}).
     */
    private static final Set<String> RECORDED = ConcurrentHashMap.newKeySet();
    /** Missing skin ids already reported for the current capture. */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();
    /** Missing skin ids already reported for the current replay. */
    private static final Set<String> REPLAY_MISSING = ConcurrentHashMap.newKeySet();
    private static volatile Object recordedFor;

    /**
     * The thread running {@link #writeSnapshot} right now. Skins it loads are written by the
     * snapshot itself, so {@link #onSkinLoaded} skips them.
     */
    private static volatile Thread snapshotThread;

    /** Last logged snapshot count, so the info line only repeats when it changes. */
    private static int lastLoggedCount = -1;

    private record Reflect(
            Object loader, Field entries, Method entryGet, Method entryCompleted, Method entryAccept,
            Field entryId,
            Method addSkin, Method loadSync, Method loadAsync,
            Constructor<?> responseNew, Field responseId, Field responseSkin, Field responseCompress,
            Class<?> requestPacket, Field requestId,
            Object dispatcher, Method split, Class<?> distributor,
            Constructor<?> proxyNew,
            Method wardrobeOf, Method wardrobeSync, Method wardrobeInventory,
            Method descriptorOf, Method descriptorEmpty, Method descriptorId,
            Method domainByName) {
    }

    private static Reflect reflect;
    private static boolean reflectFailed;

    private ArmourersWorkshopCompat() {
    }

    private static Reflect reflect() {
        // When the mod is not present this returns null without setting reflectFailed, so no class
        // lookup is tried and no warning is logged.
        if (reflect == null && !reflectFailed && !ReplayCompat.ARMOURERS_WORKSHOP) {
            return reflect;
        }
        // Resolved at most once: success stores the record and any failure sets reflectFailed, so
        // later calls return the stored result without retrying.
        if (reflect == null && !reflectFailed) {
            try {
                ClassLoader cl = ArmourersWorkshopCompat.class.getClassLoader();
                // Classes are looked up with initialize=false, so resolving them does not run
                // their static initialisers.
                Class<?> loaderClass = Class.forName(PKG + "core.skin.SkinLoader", false, cl);
                Class<?> entryClass = Class.forName(PKG + "core.skin.SkinLoader$Entry", false, cl);
                Class<?> skinClass = Class.forName(PKG + "core.skin.Skin", false, cl);
                Class<?> descriptor = Class.forName(PKG + "core.skin.SkinDescriptor", false, cl);
                Class<?> domain = Class.forName(PKG + "core.data.DataDomain", false, cl);
                Class<?> resultHandler = Class.forName(PKG + "api.core.IResultHandler", false, cl);
                Class<?> customPacket = Class.forName(PKG + "core.network.CustomPacket", false, cl);
                Class<?> response = Class.forName(PKG + "core.network.ResponseSkinPacket", false, cl);
                Class<?> request = Class.forName(PKG + "core.network.RequestSkinPacket", false, cl);
                Class<?> network = Class.forName(PKG + "init.platform.NetworkManager", false, cl);
                Class<?> dispatcherClass = Class.forName(PKG + "init.platform.NetworkManager$Dispatcher", false, cl);
                Class<?> distributor = Class.forName(PKG + "init.platform.NetworkManager$Distributor", false, cl);
                Class<?> buf = Class.forName(PKG + "api.network.IFriendlyByteBuf", false, cl);
                // The proxy payload class differs by loader; the name is picked from Platform's
                // loader name.
                String proxyName = "fabric".equals(Platform.get().loaderName())
                        ? "compat.fabric.core.AbstractFabricNetwork$Proxy"
                        : "compat.forge.AbstractForgeNetwork$Proxy";
                Class<?> proxy = Class.forName(PKG + proxyName, false, cl);
                Class<?> wardrobe = Class.forName(PKG + "core.capability.SkinWardrobe", false, cl);
                Class<?> wardrobePacket = Class.forName(PKG + "core.network.UpdateWardrobePacket", false, cl);

                // AW's CustomPacket framing, written by hand: packet id, then the packet body.
                packetId = customPacket.getMethod("packetId");
                // These three live in static fields, not in Reflect, but encode only runs with a
                // non-null Reflect, so they are only read after a successful resolve.
                packetEncode = customPacket.getMethod("encode", buf);
                bufWrap = buf.getMethod("wrap", ByteBuf.class);

                Field entries = accessible(loaderClass.getDeclaredField("entries"));
                Field dispatcherField = accessible(network.getDeclaredField("dispatcher"));
                // A static field, so it is read with a null receiver; a null dispatcher is thrown
                // as an error so the catch below disables the integration.
                Object dispatcher = dispatcherField.get(null);
                if (dispatcher == null) {
                    throw new IllegalStateException("no network dispatcher");
                }
                reflect = new Reflect(
                        loaderClass.getMethod("getInstance").invoke(null), entries,
                        accessible(entryClass.getDeclaredMethod("get")),
                        accessible(entryClass.getDeclaredMethod("isCompleted")),
                        accessible(entryClass.getDeclaredMethod("accept", skinClass)),
                        accessible(entryClass.getDeclaredField("identifier")),
                        loaderClass.getMethod("addSkin", String.class, skinClass),
                        loaderClass.getMethod("loadSkin", String.class),
                        loaderClass.getMethod("loadSkin", String.class, resultHandler),
                        response.getConstructor(String.class, skinClass, Throwable.class),
                        accessible(response.getDeclaredField("identifier")),
                        accessible(response.getDeclaredField("skin")),
                        accessible(response.getDeclaredField("compress")),
                        request,
                        accessible(request.getDeclaredField("identifier")),
                        dispatcher, dispatcherClass.getMethod("split", customPacket, distributor),
                        distributor,
                        proxy.getConstructor(buf),
                        wardrobe.getMethod("of", Entity.class),
                        wardrobePacket.getMethod("sync", wardrobe),
                        wardrobe.getMethod("inventory"),
                        descriptor.getMethod("of", ItemStack.class),
                        descriptor.getMethod("isEmpty"),
                        descriptor.getMethod("identifier"),
                        domain.getMethod("byName", String.class));
                JustReplay.LOGGER.info("Armourer's Workshop detected: skins and wardrobes are recorded and served to replays");
            } catch (Throwable t) {
                // Any missing class, member or access error lands here and disables only this
                // integration.
                reflectFailed = true;
                reflect = null;
                ReplayCompat.warnOnce("aw.reflect", "Armourer's Workshop support disabled, its classes changed", t);
            }
        }
        return reflect;
    }

    private static <T extends AccessibleObject> T accessible(T member) {
        member.setAccessible(true);
        return member;
    }

    // ---- recording ----

    private static Method packetId;
    private static Method packetEncode;
    private static Method bufWrap;

    /**
     * Bodies above this size are split. For example, 2,000,000 bytes go out as three parts: BEGIN
     * with 900,000, BODY with 900,000, END with 200,000. At 950,000 bytes there are two parts,
     * BEGIN and END.
     */
    private static final int PART_SIZE = 900_000;
    /**
     * Each split part starts with one of these markers, in the position where an unsplit frame has
     * its packet id.
     */
    private static final int SPLIT_BODY = -1;
    private static final int SPLIT_BEGIN = -2;
    private static final int SPLIT_END = -3;

    /**
     * Encodes an AW packet as its network manager frames it: id and body, split into marked
     * parts when too big, each wrapped in a proxy payload.
     */
    private static void encode(Reflect r, Object packet, Consumer<Packet<?>> out) throws Exception {
        ByteBuf buffer = Unpooled.buffer();
        // Order matters: the packet id is written before the body.
        buffer.writeInt((int) packetId.invoke(packet));
        packetEncode.invoke(packet, bufWrap.invoke(null, buffer));
        int size = buffer.readableBytes();
        if (size <= PART_SIZE) {
            out.accept(proxyPacket(r, buffer));
            return;
        }
        for (int index = 0; index < size; index += PART_SIZE) {
            int length = Math.min(size - index, PART_SIZE);
            // Four extra bytes hold the int marker written before the slice.
            ByteBuf part = Unpooled.buffer(length + 4);
            part.writeInt(index == 0 ? SPLIT_BEGIN : index + PART_SIZE >= size ? SPLIT_END : SPLIT_BODY);
            // An absolute read, so the source buffer's reader index stays at 0 for each slice.
            part.writeBytes(buffer, index, length);
            out.accept(proxyPacket(r, part));
        }
    }

    private static Packet<?> proxyPacket(Reflect r, ByteBuf data) throws Exception {
        return new ClientboundCustomPayloadPacket(
                (CustomPacketPayload) r.proxyNew.newInstance(bufWrap.invoke(null, data)));
    }

    /** Writes one skin as the compressed ResponseSkinPacket AW answers a skin request with. */
    private static void writeSkin(Reflect r, String id, Object skin, Consumer<Packet<?>> out) throws Exception {
        // The null third argument is the Throwable slot, so the packet carries a skin and no
        // error.
        Object packet = r.responseNew.newInstance(id, skin, null);
        // Compression is set on the built packet, since the constructor takes no such flag.
        r.responseCompress.setBoolean(packet, true);
        encode(r, packet, out);
    }

    /** DataDomain name of {@code id}; empty when it does not resolve to one. */
    private static String domainOf(Reflect r, String id) {
        try {
            Object d = r.domainByName.invoke(null, id);
            // Anything other than an enum constant counts as no domain; the empty name is never in
            // SERVER_DOMAINS.
            return d instanceof Enum<?> ? ((Enum<?>) d).name() : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** Whether the id belongs to a server-side skin domain. */
    private static boolean isServerDomain(Reflect r, String id) {
        return SERVER_DOMAINS.contains(domainOf(r, id));
    }

    /**
     * The id set for the current capture, cleared (with the reported ids and the logged count)
     * when the recorder, its recording or its buffer changes.
     */
    private static Set<String> recordedIds() {
        Recorder c = Recorder.capturing();
        // The key lists the recorder, its recording and its buffer, so List equality changes, and
        // the ids reset, when any one of them changes; with no capture the key is null.
        Object capture = c == null ? null : Arrays.asList(c, c.recording(), c.buffer());
        if (!Objects.equals(capture, recordedFor)) {
            synchronized (RECORDED) {
                // Checked again under the lock so only one thread clears the sets and installs the
                // new key.
                if (!Objects.equals(capture, recordedFor)) {
                    RECORDED.clear();
                    REPORTED.clear();
                    // Reset so the first snapshot of a new capture always logs its count.
                    lastLoggedCount = -1;
                    recordedFor = capture;
                }
            }
        }
        return RECORDED;
    }

    /** Collects the skin ids an entity wears, from its wardrobe and its equipment. */
    private static void collectWorn(Reflect r, Entity entity, Set<String> ids) {
        try {
            Object wardrobe = r.wardrobeOf.invoke(null, entity);
            if (wardrobe != null) {
                Object inventory = r.wardrobeInventory.invoke(wardrobe);
                // An inventory that is not a Container is skipped; equipment is still read below.
                if (inventory instanceof Container container) {
                    for (int i = 0; i < container.getContainerSize(); i++) {
                        collectItem(r, container.getItem(i), ids);
                    }
                }
            }
            if (entity instanceof LivingEntity living) {
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    collectItem(r, living.getItemBySlot(slot), ids);
                }
            }
        } catch (Throwable t) {
            // A failure ends the collection for this entity only; the snapshot keeps going with
            // the next one.
            ReplayCompat.warnOnce("aw.worn", "Cannot read the Armourer's Workshop skins an entity wears", t);
        }
    }

    private static void collectItem(Reflect r, ItemStack stack, Set<String> ids) throws Exception {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        Object descriptor = r.descriptorOf.invoke(null, stack);
        // Only non-empty descriptors with a non-empty String id are kept.
        if (descriptor != null && !(boolean) r.descriptorEmpty.invoke(descriptor)
                && r.descriptorId.invoke(descriptor) instanceof String id && !id.isEmpty()) {
            ids.add(id);
        }
    }

    /**
     * Writes every skin in AW's client cache and every skin an entity in the level wears. In
     * singleplayer, worn skins missing from the cache are loaded synchronously from the world's
     * skin database; otherwise they are requested and recorded by {@link #onSkinLoaded} once they
     * arrive. Worn skins the capture does not carry yet are reported once per capture.
     */
    static void writeSnapshot(Consumer<Packet<?>> out) throws Exception {
        Reflect r = reflect();
        if (r == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Set<String> recorded = recordedIds();
        Map<String, Object> skins = new LinkedHashMap<>();
        // Completed entries of AW's client skin cache.
        Map<?, ?> entries = (Map<?, ?>) r.entries.get(r.loader);
        // Iterates a copy of the entries, so the loop reads a fixed set of them.
        for (Map.Entry<?, ?> e : new ArrayList<>(entries.entrySet())) {
            try {
                Object entry = e.getValue();
                // Entries that have not completed, or completed without a skin, are left out.
                Object skin = (boolean) r.entryCompleted.invoke(entry) ? r.entryGet.invoke(entry) : null;
                if (skin != null) {
                    skins.put((String) e.getKey(), skin);
                }
            } catch (Throwable t) {
                ReplayCompat.warnOnce("aw.entry." + e.getKey(), "Cannot read the Armourer's Workshop skin " + e.getKey(), t);
            }
        }
        // Skins worn by the entities being rendered.
        Set<String> worn = new LinkedHashSet<>();
        ClientLevel level = mc.level;
        if (level != null) {
            for (Entity entity : level.entitiesForRendering()) {
                collectWorn(r, entity, worn);
            }
        }
        boolean local = mc.hasSingleplayerServer();
        List<String> missing = new ArrayList<>();
        // Set before any synchronous load, so onSkinLoaded ignores skins loaded by this thread;
        // cleared in finally even when a load throws.
        snapshotThread = Thread.currentThread();
        try {
        for (String id : worn) {
            if (skins.containsKey(id)) {
                continue;
            }
            Object skin = null;
            try {
                // Only in singleplayer, and only for server or LOCAL domains, is a blocking load
                // done; every other worn id is requested, and its skin is written later by
                // onSkinLoaded.
                if (local && (isServerDomain(r, id) || "LOCAL".equals(domainOf(r, id)))) {
                    // Singleplayer: the world's skin database answers synchronously.
                    skin = r.loadSync.invoke(r.loader, id);
                } else {
                    // Otherwise ask for it; the answer is recorded by onSkinLoaded when it lands.
                    r.loadAsync.invoke(r.loader, id, null);
                }
            } catch (Throwable t) {
                ReplayCompat.warnOnce("aw.load." + id, "Cannot load the Armourer's Workshop skin " + id, t);
            }
            if (skin != null) {
                skins.put(id, skin);
                continue;
            }
            // Ids the capture already carries are not reported even when this snapshot could not
            // get their skin.
            if (!recorded.contains(id)) {
                missing.add(id);
            }
        }
        } finally {
            snapshotThread = null;
        }
        int written = 0;
        // Every snapshot writes every collected skin again, whether or not it is already marked;
        // the marks decide only what counts as missing and what onSkinLoaded skips.
        for (Map.Entry<String, Object> e : skins.entrySet()) {
            try {
                writeSkin(r, e.getKey(), e.getValue(), out);
                // Marked only after a successful write.
                recorded.add(e.getKey());
                written++;
            } catch (Throwable t) {
                ReplayCompat.warnOnce("aw.skin." + e.getKey(), "Cannot record the Armourer's Workshop skin " + e.getKey(), t);
            }
        }
        // Logs only when the written count differs from the last logged one.
        if (written != lastLoggedCount) {
            lastLoggedCount = written;
            JustReplay.LOGGER.info("Armourer's Workshop: snapshot wrote {} skins ({} worn, {})",
                    written, worn.size(),
                    local ? "singleplayer, read from the world's skin database"
                            : "server, answers recorded as they arrive");
        }
        for (String id : missing) {
            // add returns false for an id already reported, so each missing id is warned about
            // once per capture.
            if (REPORTED.add(id)) {
                JustReplay.LOGGER.warn("Armourer's Workshop skin {} is worn but not in the recording{}", id,
                        local ? ": the world's skin database does not have it"
                                : " yet: asked of the server");
            }
        }
    }

    /** Records an entity's current wardrobe as AW's wardrobe sync packet. */
    static void writeCurrent(Entity entity, Consumer<Packet<?>> out) {
        Reflect r = reflect();
        if (r == null || entity == null) {
            return;
        }
        try {
            Object wardrobe = r.wardrobeOf.invoke(null, entity);
            if (wardrobe != null) {
                encode(r, r.wardrobeSync.invoke(null, wardrobe), out);
            }
        } catch (Throwable t) {
            ReplayCompat.warnOnce("aw.wardrobe", "Cannot record an Armourer's Workshop wardrobe", t);
        }
    }

    /**
     * A skin finished loading: record it while recording or buffering, unless the snapshot
     * thread loaded it or a replay is playing. Each id is written once per capture.
     */
    public static void onSkinLoaded(Object entry, Object skin) {
        // Skips skins the snapshot thread loads itself, skins loaded during a replay, and any load
        // while neither recording nor buffering.
        if (skin == null || Thread.currentThread() == snapshotThread
                || ReplaySession.current() != null
                || (!Recorder.isRecording() && !Recorder.isBuffering())) {
            return;
        }
        Reflect r = reflect();
        if (r == null) {
            return;
        }
        try {
            // add returns false for an id the capture already carries, so each id is written at
            // most once per capture here.
            if (r.entryId.get(entry) instanceof String id && !id.isEmpty() && recordedIds().add(id)) {
                writeSkin(r, id, skin, Recorder::recordSideChannel);
            }
        } catch (Throwable t) {
            ReplayCompat.warnOnce("aw.loaded", "Cannot record a loaded Armourer's Workshop skin", t);
        }
    }

    /**
     * A skin answer arrived. In a live world its id counts as recorded for the capture; in a
     * replay the skin is kept and handed to AW's skin cache.
     */
    public static void onSkinResponse(Object packet) {
        Reflect r = reflect();
        if (r == null) {
            return;
        }
        try {
            String id = (String) r.responseId.get(packet);
            Object skin = r.responseSkin.get(packet);
            if (id == null || skin == null) {
                return;
            }
            // Live world: the id only counts as carried, so snapshots stop reporting it and
            // onSkinLoaded does not write it again.
            if (ReplaySession.current() == null) {
                if (Recorder.capturing() != null) {
                    recordedIds().add(id);
                }
                return;
            }
            // Kept so later cache lookups and skin requests in the same replay can be served from
            // it.
            REPLAY_SKINS.put(id, skin);
            r.addSkin.invoke(r.loader, id, skin);
        } catch (Throwable t) {
            ReplayCompat.warnOnce("aw.response", "Cannot hand a recorded Armourer's Workshop skin to its cache", t);
        }
    }

    /**
     * Serves AW skin lookups during a replay from the recorded skins. Returns true when the
     * lookup is handled here: either served, or a server-side skin whose recorded answer has not
     * played yet (logged once).
     */
    public static boolean serveReplayLookup(Object entry) {
        if (ReplaySession.current() == null) {
            return false;
        }
        Reflect r = reflect();
        if (r == null) {
            return false;
        }
        try {
            // An entry without a String id, or one already completed with a skin, is left to AW.
            if (!(r.entryId.get(entry) instanceof String id)
                    || (boolean) r.entryCompleted.invoke(entry) && r.entryGet.invoke(entry) != null) {
                return false;
            }
            Object skin = REPLAY_SKINS.get(id);
            if (skin != null) {
                r.entryAccept.invoke(entry, skin);
                return true;
            }
            // Server-side skins wait for their recorded answer instead of being asked for.
            if (!isServerDomain(r, id)) {
                return false;
            }
            if (REPLAY_MISSING.add(id)) {
                JustReplay.LOGGER.warn("Armourer's Workshop skin {} is worn in the replay but the recording has not played it yet; it shows once its answer plays", id);
            }
            // Returning true keeps AW from asking the server for the skin.
            return true;
        } catch (Throwable t) {
            ReplayCompat.warnOnce("aw.lookup", "Cannot serve an Armourer's Workshop skin lookup in the replay", t);
            return false;
        }
    }

    /**
     * Drops AW skin requests during a replay; a recorded skin is handed to the cache on the
     * client thread instead.
     */
    public static boolean blockServerbound(Object packet) {
        if (ReplaySession.current() == null) {
            return false;
        }
        Reflect r = reflect();
        if (r == null || !r.requestPacket.isInstance(packet)) {
            return false;
        }
        try {
            String id = (String) r.requestId.get(packet);
            Object skin = id != null ? REPLAY_SKINS.get(id) : null;
            if (skin != null) {
                // The cache is updated on the client thread, not on the thread sending the packet.
                Minecraft.getInstance().execute(() -> {
                    try {
                        r.addSkin.invoke(r.loader, id, skin);
                    } catch (Throwable t) {
                        ReplayCompat.warnOnce("aw.serve", "Cannot serve an Armourer's Workshop skin to the replay", t);
                    }
                });
            }
        } catch (Throwable t) {
            ReplayCompat.warnOnce("aw.request", "Cannot read an Armourer's Workshop skin request", t);
        }
        // Every skin request is dropped during a replay, whether or not a recorded skin was found
        // or the request could be read.
        return true;
    }

    /**
     * Clears only replay state; the per-capture ids and reports are reset by recordedIds when the
     * capture changes.
     */
    static void onReplayEnd() {
        REPLAY_SKINS.clear();
        REPLAY_MISSING.clear();
    }

}
