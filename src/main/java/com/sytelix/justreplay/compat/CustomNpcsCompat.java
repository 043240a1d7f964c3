package com.sytelix.justreplay.compat;

import com.sytelix.justreplay.JustReplay;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.class_1297;
import net.minecraft.class_2540;
import net.minecraft.class_2596;
import net.minecraft.class_2604;
import net.minecraft.class_2658;
import net.minecraft.class_2817;
import net.minecraft.class_310;
import net.minecraft.class_8710;

/**
 * Optional support for Custom NPCs: NPC looks are appended to recorded spawn packets, cached player skins
 * are snapshotted, and session-only packets are filtered. No Noppes class is referenced statically; all
 * access goes through reflection and is disabled when its classes are not as expected.
 */
public final class CustomNpcsCompat {

    /**
     * Packets are told apart by the package of their payload class: client packages for playback
     * filtering, server packages for blocking.
     */
    private static final String CLIENT_PACKAGE = "noppes.npcs.packets.client.";
    private static final String SERVER_PACKAGE = "noppes.npcs.packets.server.";

    private record Reflect(Class<?> npc, Class<?> addEntityMixin, Method getEntity, Method getBuf,
                           Method writeSpawnData, Field skinInfo, Constructor<?> syncSkinNew) {}

    private CustomNpcsCompat() {}

    private static Reflect reflect;
    private static boolean reflectFailed;
    private static Reflect reflect() {
        // Resolved once; reflectFailed stops any retry after a failure.
        if (reflect == null && !reflectFailed && ReplayCompat.CUSTOM_NPCS) {
            try {
                ClassLoader loader = CustomNpcsCompat.class.getClassLoader();
                Class<?> npc = Class.forName("noppes.npcs.entity.EntityNPCInterface", false, loader);
                Class<?> mixin = Class.forName("noppes.npcs.mixinintf.IMixinClientboundAddEntityPacket", false, loader);
                Class<?> skinData = Class.forName("noppes.npcs.controllers.data.PlayerSkinData", false, loader);
                Class<?> skins = Class.forName("noppes.npcs.client.controllers.ClientSkinController", false, loader);
                Class<?> syncSkin = Class.forName("noppes.npcs.packets.client.PacketSyncSkin", false, loader);
                // skinInfo is a declared static field, later read with a null target.
                Field skinInfo = skins.getDeclaredField("skinInfo");
                skinInfo.setAccessible(true);
                reflect = new Reflect(npc, mixin,
                    mixin.getMethod("getEntity"), mixin.getMethod("getBuf"),
                    npc.getMethod("writeSpawnData", class_2540.class),
                    skinInfo,
                    syncSkin.getConstructor(String.class, skinData));
            } catch (Throwable t) {
                reflectFailed = true;
                // Logged directly rather than through warnOnce; reflectFailed already keeps this
                // to one attempt.
                JustReplay.LOGGER.warn("Custom NPCs found but its classes are not as expected; NPC looks may be missing from replays", t);
            }
        }
        return reflect;
    }

    /**
     * Rewrites a recorded spawn packet's encoding whose extra buffer ended empty, appending the NPC spawn
     * data; every other packet passes through untouched.
     */
    static byte[] patchEncoded(class_2596<?> packet, byte[] bytes) {
        if (!(packet instanceof class_2604 add)) {
            return bytes;
        }
        Reflect r = reflect();
        // Only packets implementing the mixin interface whose encoding ends in a 0 byte, taken as
        // the empty length of the extra buffer, are patched; any other ending is left as is.
        if (r == null || !r.addEntityMixin().isInstance(packet) || bytes.length == 0 || bytes[bytes.length - 1] != 0) {
            return bytes;
        }
        try {
            if (r.npc().isInstance(r.getEntity().invoke(packet))) {
                return bytes;
            }
            // The live look from the client level wins; the packet's own buffer is the fallback
            // when it holds bytes.
            byte[] data = currentLook(r, add.method_11167());
            if (data == null && r.getBuf().invoke(packet) instanceof class_2540 buf && buf.writerIndex() > 0) {
                data = new byte[buf.writerIndex()];
                buf.method_52952(0, data);
            }
            if (data == null) {
                return bytes;
            }
            /* Replace the trailing zero length with the spawn data as one VarInt length prefixed buffer. */
            class_2540 out = new class_2540(Unpooled.buffer(bytes.length + data.length + 5));
            try {
                // Copies everything but the trailing zero length byte.
                out.method_52980(bytes, 0, bytes.length - 1);
                out.method_10804(data.length);
                out.method_52983(data);
                byte[] patched = new byte[out.readableBytes()];
                out.method_52979(patched);
                return patched;
            } finally {
                // Released in finally so the buffer is freed even when a write throws.
                out.release();
            }
        } catch (Throwable t) {
            ReplayCompat.warnOnce("customnpcs.spawn", "Cannot record the look of a Custom NPCs entity", t);
            return bytes;
        }
    }

    /**
     * Spawn data of the NPC with this id in the client level, only on the client thread; null otherwise.
     */
    private static byte[] currentLook(Reflect r, int id) throws ReflectiveOperationException {
        class_310 mc = class_310.method_1551();
        // Null off the client thread or with no level loaded, so the client level is only read
        // from its own thread.
        if (mc == null || mc.field_1687 == null || !mc.method_18854()) {
            return null;
        }
        class_1297 entity = mc.field_1687.method_8469(id);
        if (!r.npc().isInstance(entity)) {
            return null;
        }
        class_2540 buf = new class_2540(Unpooled.buffer());
        try {
            r.writeSpawnData().invoke(entity, buf);
            byte[] data = new byte[buf.readableBytes()];
            buf.method_52979(data);
            return data;
        } finally {
            buf.release();
        }
    }


    /**
     * Every cached player skin as a snapshot sync packet.
     */
    static void writeSnapshot(Consumer<class_2596<?>> out) throws ReflectiveOperationException {
        Reflect r = reflect();
        if (r == null) {
            return;
        }
        Map<?, ?> skins = (Map<?, ?>) r.skinInfo().get(null);
        if (skins == null) {
            return;
        }
        // Iterates an immutable copy so the live cache can change meanwhile; entries whose key is
        // not a String are skipped.
        for (var entry : Map.copyOf(skins).entrySet()) {
            if (entry.getKey() instanceof String name && entry.getValue() != null) {
                out.accept(new class_2658((class_8710) r.syncSkinNew().newInstance(name, entry.getValue())));
            }
        }
    }

    /**
     * Client packets that only belong to a live Custom NPCs session: dialogs, GUIs, overlays, quests and editing.
     */
    private static final Set<String> SESSION_ONLY = Set.of(
        "PacketDialog", "PacketDialogDummy",
        "PacketGuiCloneOpen", "PacketGuiClose", "PacketGuiComponentUpdate",
        "PacketGuiData", "PacketGuiError", "PacketGuiOpen", "PacketGuiParts",
        "PacketGuiScrollData", "PacketGuiScrollList", "PacketGuiScrollSelected",
        "PacketGuiUpdate", "PacketHideAllOverlays", "PacketOverlayHide", "PacketOverlayShow",
        "PacketAchievement", "PacketQuestCompletion", "PacketSoundGUIOpen",
        "PacketNpcEdit", "PacketNpcRole", "PacketItemUpdate");

    /** Replay: drop the packets that don't make sense there. */
    static class_2596<?> filterPlayback(class_2596<?> packet) {
        if (packet instanceof class_2658 custom) {
            String name = custom.comp_1646().getClass().getName();
            // Only payload classes directly in the client package with a listed simple name are
            // dropped; a nested class name carries a $ and never matches.
            if (name.startsWith(CLIENT_PACKAGE) && SESSION_ONLY.contains(name.substring(CLIENT_PACKAGE.length()))) {
                return null;
            }
        }
        return packet;
    }

    /**
     * Whether a serverbound packet is a Custom NPCs server packet and must be blocked.
     */
    static boolean blockServerbound(class_2596<?> packet) {
        // Prefix match, so every class in the server package and its subpackages is blocked.
        return packet instanceof class_2817 custom
            && custom.comp_1647().getClass().getName().startsWith(SERVER_PACKAGE);
    }
}
