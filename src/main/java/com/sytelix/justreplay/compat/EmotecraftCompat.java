package com.sytelix.justreplay.compat;

import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.editor.CameraController;
import com.sytelix.justreplay.platform.Platform;
import com.sytelix.justreplay.replay.ReplaySession;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/**
 * Emotecraft support. The whole dependency is reflective : the app runs even where Emotecraft is
 * absent.
 *
 * Emotes are recorded as the Emotecraft payload on the channel they travel on. Emotes played on
 * actors follow the replay clock, so they follow a seek, a pause and the speed.
 */
public final class EmotecraftCompat {

    /**
     * Only payloads on this channel are decoded and re-stamped by adjustSkipped; packets on every
     * other channel pass through untouched.
     */
    private static final Identifier EMOTE_CHANNEL = Identifier.fromNamespaceAndPath("emotecraft", "emote");

    /**
     * Every handle is resolved in one pass, so a single missing class or member disables all
     * Emotecraft support rather than only part of it.
     */
    private record Reflect(
            Class<?> playerEntity,
            Method isPlayingEmote, Method getEmote, Method playEmote, Method stopEmote,
            Method emoteData, Method emoteTick,
            Method animUuid, Method animName, Method isPlayingAt,
            Field isInfinite,
            Class<?> builder, Method streamEmote, Method emoteTickSetter, Method sendStop,
            Method build, Method write, Method read,
            Field netPurpose, Field netTick, Field netEmote, Object streamTask,
            Method playPacket, Method payloadBytes,
            Method emoteList, Method fromJson) {
    }

    private static Reflect reflect;
    /**
     * Set once a lookup has failed, so the reflective lookup is never attempted again and the
     * warning is logged only once.
     */
    private static boolean reflectFailed;

    private static Reflect reflect() {
        if (reflect == null && !reflectFailed && ReplayCompat.EMOTECRAFT) {
            try {
                var cl = EmotecraftCompat.class.getClassLoader();
                // Loaded with initialize false, so merely finding a class does not run its static
                // initializers.
                var playerEntity = Class.forName("io.github.kosmx.emotes.executor.emotePlayer.IEmotePlayerEntity", false, cl);
                var emotePlayer = Class.forName("io.github.kosmx.emotes.executor.emotePlayer.IEmotePlayer", false, cl);
                var anim = Class.forName("dev.kosmx.playerAnim.core.data.KeyframeAnimation", false, cl);
                var builder = Class.forName("io.github.kosmx.emotes.common.network.EmotePacket$Builder", false, cl);
                var packet = Class.forName("io.github.kosmx.emotes.common.network.EmotePacket", false, cl);
                var netData = Class.forName("io.github.kosmx.emotes.common.network.objects.NetData", false, cl);
                var task = Class.forName("io.github.kosmx.emotes.common.network.PacketTask", false, cl);
                var tools = Class.forName("io.github.kosmx.emotes.arch.network.NetworkPlatformTools", false, cl);
                var payload = Class.forName("io.github.kosmx.emotes.arch.network.EmotePacketPayload", false, cl);
                var api = Class.forName("io.github.kosmx.emotes.api.events.client.ClientEmoteAPI", false, cl);
                var platform = Class.forName("io.github.kosmx.emotes.PlatformTools", false, cl);
                Object stream = null;
                // The constant is found by name, not by position. If none is named STREAM,
                // streamTask stays null.
                for (Object constant : task.getEnumConstants()) {
                    if ("STREAM".equals(((Enum<?>) constant).name())) {
                        stream = constant;
                    }
                }
                reflect = new Reflect(
                        playerEntity,
                        playerEntity.getMethod("isPlayingEmote"),
                        playerEntity.getMethod("emotecraft$getEmote"),
                        playerEntity.getMethod("emotecraft$playEmote", anim, int.class, boolean.class),
                        playerEntity.getMethod("stopEmote"),
                        emotePlayer.getMethod("getData"),
                        emotePlayer.getMethod("getTick"),
                        anim.getMethod("getUuid"),
                        anim.getMethod("getName"),
                        anim.getMethod("isPlayingAt", int.class),
                        anim.getField("isInfinite"),
                        builder,
                        builder.getMethod("configureToStreamEmote", anim, UUID.class),
                        builder.getMethod("configureEmoteTick", int.class),
                        builder.getMethod("configureToSendStop", UUID.class, UUID.class),
                        builder.getMethod("build"),
                        packet.getMethod("write"),
                        packet.getMethod("read", ByteBuffer.class),
                        netData.getField("purpose"),
                        netData.getField("tick"),
                        netData.getField("emoteData"),
                        stream,
                        tools.getMethod("playPacket", ByteBuffer.class),
                        payload.getMethod("bytes"),
                        api.getMethod("clientEmoteList"),
                        platform.getMethod("fromJson", String.class));
                JustReplay.LOGGER.info("Emotecraft detected: emotes are recorded for the local player and follow the replay clock");
            } catch (Throwable t) {
                // Catches Throwable so that linkage errors from a changed Emotecraft are handled
                // here, not only missing members.
                reflectFailed = true;
                ReplayCompat.warnOnce("emotecraft.reflect", "Emotecraft support disabled, its classes changed", t);
            }
        }
        return reflect;
    }

    // ----- packet building -----------------------------------------------------------------

    private static Packet<?> playPacket(Reflect r, Object anim, UUID player, int tick) throws Exception {
        // A fresh builder per packet, because the configure calls change its state.
        Object builder = r.builder.getConstructor().newInstance();
        r.streamEmote.invoke(builder, anim, player);
        r.emoteTickSetter.invoke(builder, tick);
        ByteBuffer bytes = (ByteBuffer) r.write.invoke(r.build.invoke(builder));
        return (Packet<?>) r.playPacket.invoke(null, bytes);
    }

    private static Packet<?> stopPacket(Reflect r, Object anim, UUID player) throws Exception {
        Object builder = r.builder.getConstructor().newInstance();
        // A stop names the animation by its uuid together with the player it plays on.
        r.sendStop.invoke(builder, r.animUuid.invoke(anim), player);
        ByteBuffer bytes = (ByteBuffer) r.write.invoke(r.build.invoke(builder));
        return (Packet<?>) r.playPacket.invoke(null, bytes);
    }

    /** The player's Emotecraft data, null when no emote is playing on it. */
    private static Object playing(Reflect r, Object entity) throws Exception {
        // The isInstance check comes first because invoking an interface method on an entity that
        // does not implement it would throw.
        if (r.playerEntity.isInstance(entity) && (boolean) r.isPlayingEmote.invoke(entity)) {
            return r.getEmote.invoke(entity);
        }
        return null;
    }

    // ----- recording -----------------------------------------------------------------------

    /** Baseline: the emote currently playing on a player, so its first stream reaches the file. */
    public static void writeCurrent(Entity player, UUID target, Consumer<Packet<?>> out) {
        Reflect r = reflect();
        if (r == null) {
            return;
        }
        try {
            Object emote = playing(r, player);
            if (emote != null) {
                // Stamped with the emote's current tick, so playback of the file starts mid-emote
                // instead of from its first frame.
                out.accept(playPacket(r, r.emoteData.invoke(emote), target, (int) r.emoteTick.invoke(emote)));
            }
        } catch (Throwable t) {
            ReplayCompat.warnOnce("emotecraft.snapshot", "Cannot record the emote of " + player.getName().getString(), t);
        }
    }

    /** Records the local player's emotes by polling them. */
    public static final class LocalEmotes {
        /**
         * Both are compared by identity, so a restarted emote counts as a new one even when it is
         * the same animation.
         */
        private Object lastEmote;
        private Object lastAnim;

        public void poll(Entity player, UUID actor, boolean respawned, Consumer<Packet<?>> out) {
            Reflect r = reflect();
            if (r == null) {
                return;
            }
            try {
                Object emote = playing(r, player);
                Object anim = emote == null ? null : r.emoteData.invoke(emote);
                // A play packet goes out only on a change of emote player or animation, or after a
                // respawn. A continuing emote sends nothing.
                if (anim != null && (respawned || emote != lastEmote || anim != lastAnim)) {
                    out.accept(playPacket(r, anim, actor, (int) r.emoteTick.invoke(emote)));
                } else if (anim == null && lastAnim != null) {
                    out.accept(stopPacket(r, lastAnim, actor));
                }
                // Not reached when building or sending throws, so the same change is tried again
                // on the next poll.
                lastEmote = emote;
                lastAnim = anim;
            } catch (Throwable t) {
                ReplayCompat.warnOnce("emotecraft.local", "Cannot record the local player's emotes", t);
            }
        }
    }

    /**
     * A stream skipped over by a seek is re-stamped by the ticks it comes late, so the emote
     * resumes where it runs now. A non-looping emote that has already ended is dropped (null).
     */
    static Packet<?> adjustSkipped(Packet<?> packet, int late) {
        if (!(packet instanceof ClientboundCustomPayloadPacket custom)) {
            return packet;
        }
        var payload = custom.payload();
        if (!EMOTE_CHANNEL.equals(payload.type().id())) {
            return packet;
        }
        Reflect r = reflect();
        if (r == null) {
            return packet;
        }
        try {
            // Read through a duplicate so the payload's own buffer position is not moved and the
            // original packet can still be returned unchanged.
            ByteBuffer bytes = ((ByteBuffer) r.payloadBytes.invoke(payload)).duplicate();
            Object data = r.read.invoke(r.build.invoke(r.builder.getConstructor().newInstance()), bytes);
            // Only stream packets carry a start tick worth moving. Stops and other purposes are
            // kept as they are.
            if (data == null || r.netPurpose.get(data) != r.streamTask) {
                return packet;
            }
            Object anim = r.netEmote.get(data);
            if (anim == null) {
                return packet;
            }
            // For example, a stream stamped at tick 10 that comes 30 ticks late resumes at tick
            // 40.
            int tick = r.netTick.getInt(data) + late;
            // A non-looping emote that would no longer be playing at the new tick yields null, so
            // it is dropped rather than replayed.
            if (!r.isInfinite.getBoolean(anim) && !(boolean) r.isPlayingAt.invoke(anim, tick)) {
                return null;
            }
            r.netTick.setInt(data, tick);
            // A new builder is made from the edited data so the rewritten tick is encoded into
            // fresh bytes.
            Object builder = r.builder.getConstructor(data.getClass()).newInstance(data);
            return (Packet<?>) r.playPacket.invoke(null, (ByteBuffer) r.write.invoke(r.build.invoke(builder)));
        } catch (Throwable t) {
            ReplayCompat.warnOnce("emotecraft.seek",
                    "Cannot move an emote to the seek target, it starts from its beginning", t);
            // On any failure the original packet is kept, so the emote still plays, only from its
            // start.
            return packet;
        }
    }

    // ----- local control -------------------------------------------------------------------

    /** Plays one of the locally installed emotes on the local player, by name or uuid. */
    public static boolean playLocal(String name) {
        Reflect r = reflect();
        if (r == null) {
            return false;
        }
        try {
            Object anim = findEmote(r, name);
            if (anim == null) {
                return false;
            }
            Class<?> api = Class.forName("io.github.kosmx.emotes.api.events.client.ClientEmoteAPI", false,
                    EmotecraftCompat.class.getClassLoader());
            return (boolean) api.getMethod("playEmote", anim.getClass()).invoke(null, anim);
        } catch (Throwable t) {
            ReplayCompat.warnOnce("emotecraft.play", "Cannot play a local emote", t);
            return false;
        }
    }

    public static String describe(Entity entity) {
        Reflect r = reflect();
        if (r == null || entity == null) {
            return "n/a";
        }
        try {
            Object emote = playing(r, entity);
            return emote == null ? "none" : safeName(r, r.emoteData.invoke(emote)) + "@" + r.emoteTick.invoke(emote);
        } catch (Throwable t) {
            // Reflective calls wrap the real error, so its cause is shown when there is one.
            return "error " + (t.getCause() != null ? t.getCause() : t);
        }
    }

    /**
     * Never throws: falls back to the uuid, then to "?".
     */
    private static String safeName(Reflect r, Object anim) {
        try {
            return String.valueOf(r.animName.invoke(anim));
        } catch (Throwable t) {
            try {
                return String.valueOf(r.animUuid.invoke(anim));
            } catch (Throwable ignored) {
                return "?";
            }
        }
    }

    /** Resolves an emote by name or uuid : the client's listed emotes first, any other emote is read from the <code>emotes</code> folder. */
    private static Object findEmote(Reflect r, String name) throws Exception {
        // The installed list is tried first. The folder is only read when the list has no match.
        var found = findListed(r, name);
        return found != null ? found : findByFile(r, name);
    }

    /**
     * Matches by uuid, by plain name, or for emote names authored as a JSON text component
     * through their flattened text. Names are compared lower-cased, letters and digits only.
     */
    private static Object findListed(Reflect r, String name) throws Exception {
        // For example, "Wave-Hello!" becomes "wavehello". Input with no letters or digits matches
        // nothing.
        String wanted = normalize(name);
        if (wanted.isEmpty()) {
            return null;
        }
        for (Object anim : (Collection<?>) r.emoteList.invoke(null)) {
            // The uuid is compared on the trimmed input, not the normalized one, because
            // normalizing would strip its hyphens.
            if (name.trim().equalsIgnoreCase(String.valueOf(r.animUuid.invoke(anim)))) {
                return anim;
            }
            String raw;
            try {
                raw = (String) r.animName.invoke(anim);
            } catch (Throwable t) {
                continue; // a single emote with an unreadable name must not hide the others
            }
            if (raw == null) {
                continue;
            }
            if (wanted.equals(normalize(raw))) {
                return anim;
            }
            try {
                if (r.fromJson.invoke(null, raw) instanceof Component component
                        && wanted.equals(normalize(component.getString()))) {
                    return anim;
                }
            } catch (Throwable ignored) {
                // not a json component : the plain name was not what was asked for
            }
        }
        return null;
    }

    private static String normalize(String s) {
        // Locale.ROOT keeps lower-casing independent of the user's locale. Letters and digits of
        // any script are kept.
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
    }

    // --- from the emotes folder -------------------------------------------------------------

    private static final Map<String, Object> BY_FILE = new HashMap<>();
    /**
     * Key to the time in milliseconds before which a missed name is not looked up again.
     */
    private static final Map<String, Long> MISSED = new HashMap<>();
    private static final long MISS_RETRY_MS = 5000;

    /**
     * An emote not in the list is read from the <code>emotes</code> game folder, then from
     * Emotecraft's bundled assets, and matched against the installed ones by uuid, so the
     * installed instance is returned. Hits are cached, a miss is retried after MISS_RETRY_MS.
     */
    private static Object findByFile(Reflect r, String name) {
        String base = name == null ? "" : name.trim();
        // Separators and ".." are refused, which keeps the lookup to file names inside the emotes
        // folder and the bundled asset path.
        if (base.isEmpty() || base.contains("/") || base.contains("\\") || base.contains("..")) {
            return null; // an emote name is a plain file base name
        }
        // Lower-cased, so "Wave" and "wave" share one cache entry, in line with the
        // case-insensitive file match.
        String key = base.toLowerCase(Locale.ROOT);
        Object cached = BY_FILE.get(key);
        if (cached != null) {
            return cached;
        }
        Long nextRetry = MISSED.get(key);
        // A repeated miss inside the retry window returns without touching the disk.
        if (nextRetry != null && System.currentTimeMillis() < nextRetry) {
            return null;
        }
        Object found = null;
        try {
            for (Object parsed : readFile(base)) {
                // The first parsed emote that matches an installed one wins.
                if ((found = sameEmote(r, parsed)) != null) {
                    break;
                }
            }
        } catch (Throwable t) {
            ReplayCompat.warnOnce("emotecraft.file." + base, "Cannot read the emote file " + base, t);
        }
        if (found != null) {
            BY_FILE.put(key, found);
            MISSED.remove(key);
        } else {
            // A read failure is cached as a miss too, so a broken file is not reparsed on every
            // call.
            MISSED.put(key, System.currentTimeMillis() + MISS_RETRY_MS);
        }
        return found;
    }

    private static List<?> readFile(String base) throws Exception {
        var cl = EmotecraftCompat.class.getClassLoader();
        Class<?> serializer = Class.forName("io.github.kosmx.emotes.server.serializer.UniversalEmoteSerializer",
                false, cl);
        Method read = serializer.getMethod("readData", InputStream.class, String.class);
        List<Object> out = new ArrayList<>();
        Path dir = Platform.get().gameDir().resolve("emotes");
        if (Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.list(dir)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    String fileName = file.getFileName().toString();
                    int dot = fileName.lastIndexOf('.');
                    // Any extension matches the base name, so several files can contribute. Names
                    // with no dot, or starting with one, are skipped.
                    if (dot <= 0 || !fileName.substring(0, dot).equalsIgnoreCase(base)
                            || !Files.isRegularFile(file)) {
                        continue;
                    }
                    try (InputStream in = Files.newInputStream(file)) {
                        out.addAll((List<?>) read.invoke(null, in, fileName));
                    }
                }
            }
        }
        // The bundled asset is looked up only as a lower-cased .json name, after the folder's
        // files.
        String resource = "assets/emotecraft/emotes/" + base.toLowerCase(Locale.ROOT) + ".json";
        try (InputStream in = serializer.getClassLoader().getResourceAsStream(resource)) {
            if (in != null) {
                out.addAll((List<?>) read.invoke(null, in, base + ".json"));
            }
        }
        return out;
    }

    private static Object sameEmote(Reflect r, Object parsed) throws Exception {
        Object uuid = r.animUuid.invoke(parsed);
        for (Object anim : (Collection<?>) r.emoteList.invoke(null)) {
            // The installed instance is returned rather than the parsed copy, matched by equality
            // or by uuid.
            if (anim.equals(parsed) || (uuid != null && uuid.equals(r.animUuid.invoke(anim)))) {
                return anim;
            }
        }
        return null;
    }

    // ----- actor emotes ---------------------------------------------------------------------

    /**
     * Plays a named emote on an actor model at the tick the replay clock gives it : the clip
     * offset plus the time since the action, at the action's speed. A non-looping emote past its
     * end is stopped.
     */
    public static void applyActorEmote(Entity actor, String name, int actionTick, int clipFrom, double speed,
            int cursor) {
        Reflect r = reflect();
        // Actors that cannot play emotes are ignored silently.
        if (r == null || !r.playerEntity.isInstance(actor)) {
            return;
        }
        try {
            Object anim = findEmote(r, name);
            if (anim == null) {
                ReplayCompat.warnOnce("emotecraft.unknown." + name, "No emote named " + name, null);
                return;
            }
            var clock = new ActorClock(actionTick, Math.max(0, clipFrom), speed);
            // For example, actionTick 100, clipFrom 5, speed 2 and cursor 110 give tick 5 + 10 × 2
            // = 25.
            int tick = (int) Math.floor(clock.emoteTime(cursor));
            // A non-looping emote past its end is stopped instead of frozen on its last frame.
            if (!r.isInfinite.getBoolean(anim) && !(boolean) r.isPlayingAt.invoke(anim, tick)) {
                stopActorEmote(actor);
                return;
            }
            Object emote = playing(r, actor);
            Object current = emote == null ? null : r.emoteData.invoke(emote);
            // a clocked player already sits on the clock, re-starting it on every poll would keep
            // it at the beginning of the clip
            boolean clocked = emote != null && !clockFailed && CLOCKS.containsKey(emote);
            int currentTick = emote == null ? Integer.MIN_VALUE : (int) r.emoteTick.invoke(emote);
            // A different animation always restarts. The same one restarts only when unclocked and
            // more than SEEK_THRESHOLD ticks off.
            if (current != anim || (!clocked && Math.abs(currentTick - tick) > SEEK_THRESHOLD)) {
                r.playEmote.invoke(actor, anim, tick, false);
                // Remembered so stopActorEmote only stops emotes that were started here.
                ACTOR_EMOTES.put(actor, anim);
                // Read again so the clock is keyed by the emote player now running.
                emote = playing(r, actor);
            }
            if (emote != null) {
                // Stored on every call, so a changed speed or clip offset applies at once.
                CLOCKS.put(emote, clock);
            }
        } catch (Throwable t) {
            ReplayCompat.warnOnce("emotecraft.actor", "Cannot play an emote on an actor", t);
        }
    }

    /**
     * Weak keys, so an actor dropped elsewhere does not stay reachable through this map.
     */
    private static final Map<Entity, Object> ACTOR_EMOTES = new WeakHashMap<>();

    /** The mapping between the replay clock and one actor emote : the rendered emote tick is the clip start offset plus the time since the action, at the action's speed. */
    private record ActorClock(int actionTick, int clipFrom, double speed) {
        double emoteTime(double replayTime) {
            // A replay time before the action is clamped to the clip start. For example, clipFrom
            // 5, actionTick 100 and time 90 give 5.
            return clipFrom + Math.max(0, replayTime - actionTick) * speed;
        }
    }

    /** The clocks of the actor emotes, keyed by their live animation player. */
    private static final Map<Object, ActorClock> CLOCKS = new WeakHashMap<>();
    // the runtime animation player fields, looked up on first use
    private static Field currentTick;
    private static Field loopStarted;
    /**
     * Once set, no player is treated as clocked again and emotes run at their own pace.
     */
    private static boolean clockFailed;

    /** Whether an animation player's emote follows the replay clock. */
    public static boolean isClocked(Object animationPlayer) {
        return !clockFailed && !CLOCKS.isEmpty() && CLOCKS.containsKey(animationPlayer);
    }

    /**
     * Steps a clocked animation player to the replay clock's frame time and returns the
     * fractional part of the emote tick (NaN when not clocked or on failure). A looping emote
     * past its end is wrapped back to its return tick.
     */
    public static float clockDelta(Object animationPlayer) {
        var clock = isClocked(animationPlayer) ? CLOCKS.get(animationPlayer) : null;
        var replay = ReplaySession.current();
        if (clock == null || replay == null) {
            return Float.NaN;
        }
        try {
            // The private fields are resolved and opened once, on the first clocked frame.
            if (currentTick == null) {
                Class<?> player = Class.forName("dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer", false,
                        EmotecraftCompat.class.getClassLoader());
                currentTick = player.getDeclaredField("currentTick");
                currentTick.setAccessible(true);
                loopStarted = player.getDeclaredField("isLoopStarted");
                loopStarted.setAccessible(true);
            }
            Reflect r = reflect();
            Object anim = r.emoteData.invoke(animationPlayer);
            // The partial tick lets the emote advance smoothly between game ticks on each rendered
            // frame.
            float partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
            double time = clock.emoteTime(CameraController.frameTime(replay, partial));
            int tick = (int) Math.floor(time);
            Class<?> data = anim.getClass();
            if (r.isInfinite.getBoolean(anim)) {
                int end = data.getField("endTick").getInt(anim);
                int back = data.getField("returnToTick").getInt(anim);
                if (tick > end) {
                    // For example, endTick 40, returnToTick 10 and tick 45 give a period of 31, so
                    // the tick becomes 10 + 35 mod 31 = 14. The max keeps the period at least 1.
                    tick = back + Math.floorMod(tick - back, Math.max(1, end - back + 1));
                    loopStarted.setBoolean(animationPlayer, true);
                }
            }
            currentTick.setInt(animationPlayer, tick);
            // For example, time 25.75 returns 0.75.
            return (float) (time - Math.floor(time));
        } catch (Throwable t) {
            clockFailed = true;
            ReplayCompat.warnOnce("emotecraft.clock",
                    "Actor emotes cannot follow the replay clock, they play at their own pace", t);
            return Float.NaN;
        }
    }

    /** An unclocked playing emote is only re-synced beyond this drift in ticks, a new emote is always started. */
    private static final int SEEK_THRESHOLD = 2;

    public static void stopActorEmote(Entity actor) {
        // Actors not started here are left alone, and a second call does nothing.
        if (ACTOR_EMOTES.remove(actor) == null) {
            return;
        }
        Reflect r = reflect();
        if (r == null) {
            return;
        }
        try {
            r.stopEmote.invoke(actor);
        } catch (Throwable t) {
            ReplayCompat.warnOnce("emotecraft.actor.stop", "Cannot stop an actor emote", t);
        }
    }
}
