package com.sytelix.justreplay.compat;

import com.mojang.blaze3d.platform.NativeImage;
import com.sytelix.justreplay.JustReplay;

import java.awt.image.BufferedImage;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/**
 * Immersive Paintings keeps its custom paintings and their textures on the client. A snapshot
 * writes the painting listings and their images as the mod's own payloads, so a replay can show
 * them; during playback GUI and error payloads are dropped and listings are re-packaged.
 */
public final class ImmersivePaintingsCompat {

    /**
     * Package prefix of every class looked up below.
     */
    private static final String PKG = "net.conczin.immersive_paintings.";
    /** Images are split into segments of this many bytes. */
    private static final int SEGMENT_SIZE = 30000;
    /** Upper bound for paintings added from the loaded textures. */
    private static final int MAX_PAINTINGS = 64;

    /**
     * The PNG bytes of a painting texture, cached per id and size together with the pixel
     * instance they were encoded from, so an unchanged texture is not encoded again.
     */
    private record Encoded(Object pixels, byte[] png) {}
    /**
     * Keyed by painting id plus "#" plus size. Concurrent because encoding and snapshot building
     * may run on different threads.
     */
    private static final java.util.Map<String, Encoded> ENCODED = new java.util.concurrent.ConcurrentHashMap<>();

    /** The image count of the last snapshot; logged only when it changes. */
    private static int lastLoggedCount = -1;

    private record Reflect(
            Field paintings, Field textureMap,
            Object full, Object thumbnail,
            Class<?> syncClass, Constructor<?> syncNew, Method syncPaintings,
            Class<?> imageClass, Constructor<?> imageNew,
            Class<?> entityClass, Method entityMotive,
            Class<?> openGui, Class<?> registerError) {}

    private static Reflect reflect;
    private static boolean reflectFailed;

    private ImmersivePaintingsCompat() {}

    private static Reflect reflect() {
        // While the mod flag is off this returns null on every call and never marks a failure.
        if (reflect == null && !reflectFailed && ReplayCompat.IMMERSIVE_PAINTINGS) {
            try {
                ClassLoader cl = ImmersivePaintingsCompat.class.getClassLoader();
                Class<?> manager = Class.forName(PKG + "ClientPaintingManager", false, cl);
                Class<?> size = Class.forName(PKG + "Painting$Size", false, cl);
                Class<?> sync = Class.forName(PKG + "network.payload.s2c.PaintingSyncPayload", false, cl);
                Class<?> image = Class.forName(PKG + "network.payload.s2c.ImageResponsePayload", false, cl);
                Class<?> entity = Class.forName(PKG + "entity.ImmersivePaintingEntity", false, cl);
                // Every member must resolve. A single missing one disables all painting support
                // through the catch below.
                reflect = new Reflect(
                        accessible(manager.getDeclaredField("paintings")),
                        accessible(manager.getDeclaredField("textureMap")),
                        enumValue(size, "FULL"),
                        enumValue(size, "THUMBNAIL"),
                        sync,
                        sync.getConstructor(Map.class, boolean.class),
                        sync.getMethod("paintings"),
                        image,
                        image.getConstructor(Identifier.class, boolean.class, byte[].class, int.class, int.class),
                        entity,
                        entity.getMethod("getMotive"),
                        Class.forName(PKG + "network.payload.s2c.OpenGuiPayload", false, cl),
                        Class.forName(PKG + "network.payload.s2c.PaintingRegisterErrorPayload", false, cl));
                JustReplay.LOGGER.info("Immersive Paintings detected: custom paintings are recorded and served to replays");
            } catch (Throwable t) {
                reflectFailed = true;
                reflect = null;
                ReplayCompat.warnOnce("paintings.reflect",
                        "Immersive Paintings support disabled, its classes changed", t);
            }
        }
        return reflect;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> type, String name) {
        // The raw cast is needed because the enum type is only known at runtime. An unknown name
        // throws, which reflect() treats as a changed mod.
        return Enum.valueOf((Class<Enum>) type, name);
    }

    private static <T extends java.lang.reflect.AccessibleObject> T accessible(T member) {
        // The manager's fields are read without an accessor, so access checks are switched off
        // here.
        member.setAccessible(true);
        return member;
    }

    /**
     * Encodes a painting texture to PNG through the {@link NativeImage} its {@link DynamicTexture}
     * holds, using a temporary file. Null when the texture is not a dynamic one or has no pixels.
     */
    private static byte[] png(String key, Identifier location) throws Exception {
        AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(location);
        // Only a DynamicTexture exposes its pixels. Other textures yield null, and the caller
        // skips them.
        if (!(texture instanceof DynamicTexture dynamic)) {
            return null;
        }
        NativeImage pixels = dynamic.getPixels();
        if (pixels == null) {
            return null;
        }
        // Reuse the cached bytes while the texture still holds the same pixel instance.
        Encoded known = ENCODED.get(key);
        // The check compares identity, so a new NativeImage is encoded again even if its content
        // is unchanged.
        if (known != null && known.pixels == pixels) {
            return known.png;
        }
        // NativeImage writes to a path, so the bytes go through a temporary file. The finally
        // block removes it even when writing fails.
        java.nio.file.Path tmp = java.nio.file.Files.createTempFile("justreplay-painting", ".png");
        byte[] bytes;
        try {
            pixels.writeToFile(tmp);
            bytes = java.nio.file.Files.readAllBytes(tmp);
        } finally {
            java.nio.file.Files.deleteIfExists(tmp);
        }
        // The cache is only updated after a successful read.
        ENCODED.put(key, new Encoded(pixels, bytes));
        return bytes;
    }

    /** The motive ids of the painting entities in the current level. */
    private static Set<Identifier> inUse(Reflect r) {
        // Ordered and free of duplicates: several entities showing one painting add its id once.
        Set<Identifier> ids = new LinkedHashSet<>();
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            // No level gives an empty set, not an error.
            return ids;
        }
        for (Entity entity : level.entitiesForRendering()) {
            try {
                if (r.entityClass.isInstance(entity) && r.entityMotive.invoke(entity) instanceof Identifier id) {
                    ids.add(id);
                }
            } catch (Throwable t) {
                // A failing entity is skipped and the scan continues.
                ReplayCompat.warnOnce("paintings.entity", "Cannot read the Immersive Paintings motive of an entity", t);
            }
        }
        return ids;
    }

    /**
     * Writes the painting listings of the chosen paintings, then their full and thumbnail images.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void writePaintings(Reflect r, Set<Identifier> chosen, Map<?, ?> paintings,
                                       Map<?, ?> textures, Consumer<Packet<?>> out) throws Exception {
        Map<Identifier, Optional<Object>> list = new LinkedHashMap<>();
        for (Identifier id : chosen) {
            // Both callers pass only ids that are keys of paintings.
            list.put(id, Optional.of(paintings.get(id)));
        }
        // splitPaintings is static, hence the null receiver. The same listing may come back as
        // several payloads.
        Method split = r.syncClass.getMethod("splitPaintings", Map.class, boolean.class);
        for (Object payload : (List<?>) split.invoke(null, list, false)) {
            out.accept(new ClientboundCustomPayloadPacket((CustomPacketPayload) payload));
        }

        int images = 0;
        for (Identifier id : chosen) {
            // A painting without a texture entry still gets its listing, just no image.
            if (!(textures.get(id) instanceof Map<?, ?> sizes)) {
                continue;
            }
            // Per painting, the full image is written before the thumbnail.
            for (Object size : new Object[] {r.full, r.thumbnail}) {
                Identifier location = (Identifier) sizes.get(size);
                if (location == null) {
                    continue;
                }
                try {
                    // The size in the key keeps the full and thumbnail encodings apart in the
                    // cache.
                    byte[] data = png(id + "#" + size, location);
                    if (data != null) {
                        writeImage(r, id, size == r.thumbnail, data, out);
                        images++;
                    }
                } catch (Throwable t) {
                    ReplayCompat.warnOnce("paintings.image." + id,
                            "Cannot record the Immersive Paintings image " + id, t);
                }
            }
        }
        // Log only when the image count changes.
        if (images != lastLoggedCount) {
            lastLoggedCount = images;
            JustReplay.LOGGER.info("Immersive Paintings: snapshot wrote {} paintings and {} images",
                    chosen.size(), images);
        }
    }

    private static void writeImage(Reflect r, Identifier id, boolean thumbnail, byte[] data,
                                   Consumer<Packet<?>> out) throws Exception {
        // Ceiling division. 65000 bytes give (65000 + 29999) / 30000 = 3 segments of 30000, 30000
        // and 5000 bytes. Empty data still gives one empty segment.
        int total = Math.max(1, (data.length + SEGMENT_SIZE - 1) / SEGMENT_SIZE);
        for (int segment = 0; segment < total; segment++) {
            // Each segment carries its index and the total count, so a receiver can tell when an
            // image is complete.
            byte[] part = Arrays.copyOfRange(data, segment * SEGMENT_SIZE,
                    Math.min(data.length, (segment + 1) * SEGMENT_SIZE));
            out.accept(new ClientboundCustomPayloadPacket(
                    (CustomPacketPayload) r.imageNew.newInstance(id, thumbnail, part, segment, total)));
        }
    }

    /**
     * Records the paintings of the painting entities in the level, plus further paintings with
     * loaded textures until {@link #MAX_PAINTINGS} is reached.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void writeSnapshot(Consumer<Packet<?>> out) throws Exception {
        Reflect r = reflect();
        if (r == null) {
            return;
        }
        // Static fields, read with a null receiver.
        Map<?, ?> paintings = (Map<?, ?>) r.paintings.get(null);
        Map<?, ?> textures = (Map<?, ?>) r.textureMap.get(null);
        Set<Identifier> chosen = new LinkedHashSet<>();
        // Paintings in use are all taken, even beyond MAX_PAINTINGS. The cap only limits the
        // additions below.
        for (Identifier id : inUse(r)) {
            if (paintings.containsKey(id)) {
                chosen.add(id);
            }
        }
        // Ids that are already chosen do not grow the set again.
        for (Object key : new ArrayList<>(textures.keySet())) {
            if (chosen.size() >= MAX_PAINTINGS) {
                break;
            }
            // Texture keys without a painting listing are ignored.
            if (key instanceof Identifier id && paintings.containsKey(id)) {
                chosen.add(id);
            }
        }
        // Writes nothing, and logs nothing, when no painting qualifies.
        if (chosen.isEmpty()) {
            return;
        }
        writePaintings(r, chosen, paintings, textures, out);
    }

    /**
     * The packets that would re-register one painting, built the same way a snapshot builds them.
     * Null while the painting is not known.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<Packet<?>> snapshotOf(Identifier id) throws Exception {
        Reflect r = reflect();
        if (r == null) {
            return null;
        }
        Map<?, ?> paintings = (Map<?, ?>) r.paintings.get(null);
        if (!paintings.containsKey(id)) {
            return null;
        }
        List<Packet<?>> packets = new java.util.ArrayList<>();
        // Goes through the same encoding cache and image-count log as a snapshot.
        writePaintings(r, new LinkedHashSet<>(List.of(id)), paintings,
                (Map<?, ?>) r.textureMap.get(null), packets::add);
        return packets;
    }

    // --- Test hooks ---

    /** Registers a 16x16 test painting and its image with the mod's client manager. */
    @SuppressWarnings("unchecked")
    public static boolean registerTestPainting(Identifier id) throws Exception {
        Reflect r = reflect();
        if (r == null) {
            return false;
        }
        ClassLoader cl = ImmersivePaintingsCompat.class.getClassLoader();
        Class<?> painting = Class.forName(PKG + "Painting", false, cl);
        Class<?> type = Class.forName(PKG + "Painting$Type", false, cl);
        Class<?> flag = Class.forName(PKG + "Painting$Flag", false, cl);
        Class<?> manager = Class.forName(PKG + "ClientPaintingManager", false, cl);
        // These argument values are what the test painting is built from.
        Object value = painting.getConstructor(int.class, int.class, int.class, int.class,
                        String.class, String.class, UUID.class, type, EnumSet.class, String.class)
                .newInstance(1, 1, 1, 16, "jrtest", "jrtest", new UUID(0, 0), enumValue(type, "PAINTING"),
                        EnumSet.noneOf((Class<Enum>) flag), "");
        manager.getMethod("registerPainting", Identifier.class, painting).invoke(null, id, value);

        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                // A gradient with red = x*16 and green = y*16, which stays at or below 240 and so
                // fits one byte. Blue is fixed at 0x40 and alpha is opaque. For example, x=15, y=0
                // gives 0xFFF00040.
                image.setRGB(x, y, 0xff000000 | (x * 16 << 16) | (y * 16 << 8) | 0x40);
            }
        }
        manager.getMethod("registerImage", Identifier.class, BufferedImage.class, boolean.class)
                .invoke(null, id, image, false);
        return true;
    }

    /** True when a listing that only deletes the given painting is dropped by the playback filter. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean deletionListDropped(Identifier id) throws Exception {
        Reflect r = reflect();
        if (r == null) {
            return false;
        }
        // A listing whose only entry is an empty Optional, i.e. a pure deletion.
        Object payload = r.syncNew.newInstance(Map.of((Object) id, Optional.empty()), true);
        return filterPlayback(new ClientboundCustomPayloadPacket((CustomPacketPayload) payload)) == null;
    }

    /**
     * Filters one recorded packet for playback: GUI and registration error payloads are dropped,
     * painting listings are re-packaged, everything else passes unchanged.
     */
    static Packet<?> filterPlayback(Packet<?> packet) {
        // Non-custom packets pass unchanged.
        if (!(packet instanceof ClientboundCustomPayloadPacket custom)) {
            return packet;
        }
        Reflect r = reflect();
        if (r == null) {
            // Without the mod's classes, nothing is filtered.
            return packet;
        }
        CustomPacketPayload payload = custom.payload();
        Class<?> type = payload.getClass();
        // Exact class match, so subclasses are not dropped.
        if (type == r.openGui || type == r.registerError) {
            return null;
        }
        if (type != r.syncClass) {
            return packet;
        }
        try {
            Map<?, ?> all = (Map<?, ?>) r.syncPaintings.invoke(payload);
            // Keep only the present entries; a listing of deletions alone is dropped.
            Map<Object, Object> kept = new java.util.HashMap<>();
            for (Map.Entry<?, ?> e : all.entrySet()) {
                if (e.getValue() instanceof Optional<?> value && value.isPresent()) {
                    kept.put(e.getKey(), value);
                }
            }
            if (kept.isEmpty()) {
                // Null tells the caller to drop the packet.
                return null;
            }
            // Rebuilt with false whatever flag the recorded listing had.
            return new ClientboundCustomPayloadPacket(
                    (CustomPacketPayload) r.syncNew.newInstance(kept, false));
        } catch (Throwable t) {
            ReplayCompat.warnOnce("paintings.filter", "Cannot filter an Immersive Paintings list", t);
            // On failure the recorded packet plays unchanged.
            return packet;
        }
    }

    /** True for the mod's client to server payloads. */
    static boolean blockServerbound(Packet<?> packet) {
        return packet instanceof ServerboundCustomPayloadPacket custom
                && custom.payload().getClass().getName().startsWith(PKG + "network.payload.c2s.");
    }
}
