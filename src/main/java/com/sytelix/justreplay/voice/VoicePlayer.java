/*
 * Plays a replay's recorded voice in time with the timeline. The track is read on a background
 * thread. Each tick, the frames between the previous and the current cursor go to one channel per
 * speaker. A channel decodes each frame to PCM and pushes it into a VoiceStream, which a
 * VoiceSoundInstance plays. update keeps that sound at the playback speed and at the followed
 * entity's position. Seeks, backward jumps and muted conditions all go through stopAll, and close
 * stops everything and drops the channels.
 */
package com.sytelix.justreplay.voice;

import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.export.VideoExporter;
import com.sytelix.justreplay.replay.Playback;
import com.sytelix.justreplay.replay.ReplaySession;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;

/**
 * Plays the voice track in step with the timeline. Each speaker owns one
 * stream fed as the cursor passes its frames: a seek or a backward jump stops
 * everything and resumes from the new position.
 */
public final class VoicePlayer {
    /** Ticks without a frame before a speaker's sound is stopped. */
    private static final int IDLE_TICKS = 20;

    /** Ticks between entity lookups for a speaker whose entity is missing. */
    private static final int ENTITY_LOOKUP_TICKS = 20;

    /** The track is read on a background thread. */
    private final CompletableFuture<VoiceTrack> loading;

    /**
     * Per-speaker playback state. decoderCreated records that VoiceBridge was already asked for a
     * decoder, so a null result is not requested again on every frame until stopAll resets it.
     */
    private static final class Channel {
        final VoiceTrack.Speaker speaker;
        VoiceBridge.Codec decoder;
        boolean decoderCreated;
        VoiceStream stream;
        VoiceSoundInstance instance;
        Entity entity;
        int lookupTimer;
        int idle;

        Channel(VoiceTrack.Speaker speaker) {
            this.speaker = speaker;
        }
    }

    /**
     * Keyed by the frame's speaker id, which is also the index used for t.speakers().
     */
    private final Map<Integer, Channel> channels = new HashMap<>();
    private VoiceTrack track;
    private boolean loaded;

    /** First frame after the cursor. */
    private int next;
    /**
     * Both start at Integer.MIN_VALUE, so the first tick normally takes the reset branch and only
     * positions next without playing anything.
     */
    private int lastCursor = Integer.MIN_VALUE;
    private int lastSeek = Integer.MIN_VALUE;
    private boolean warnedOpus;

    public VoicePlayer(Path dir) {
        this.loading = CompletableFuture.supplyAsync(() -> VoiceTrack.read(dir), Util.backgroundExecutor());
    }

    /**
     * Never blocks. It returns null until loading finishes, then joins once; a failure is logged a
     * single time, and later calls return the cached result, which may stay null.
     */
    public VoiceTrack track() {
        if (!loaded && loading.isDone()) {
            loaded = true;
            try {
                track = loading.join();
            } catch (Throwable t) {
                JustReplay.LOGGER.warn("Cannot read the voice track: {}", t.toString());
            }
            if (track != null && !track.isEmpty()) {
                JustReplay.LOGGER.info("Voice track: {} frames from {} speakers",
                        track.frames().size(), track.speakers().size());
            }
        }
        return track;
    }

    /** Blocking variant, waiting up to two minutes. */
    public VoiceTrack awaitTrack() {
        // Does not fill the cached track. On a timeout it returns null while the load keeps
        // running, and track() can still pick up the result later.
        try {
            return loading.get(2, TimeUnit.MINUTES);
        } catch (Exception e) {
            JustReplay.LOGGER.warn("Cannot read the voice track: {}", e.toString());
            return null;
        }
    }

    public void tick(Minecraft mc, ReplaySession session) {
        VoiceTrack t = track();
        if (t == null || t.isEmpty()) return;
        Playback playback = session.playback();
        int cursor = playback.cursor();
        // After a reset, nothing is fed on this tick. Frames passed during the jump are skipped,
        // and the next tick resumes from the first frame after the new cursor.
        if (playback.seekCount() != lastSeek || cursor < lastCursor) {
            stopAll(mc);
            lastSeek = playback.seekCount();
            lastCursor = cursor;
            next = t.firstAfter(cursor);
            return;
        }
        // next advances even when the sound is muted below, so muted stretches are dropped, not
        // queued. For example, with next at 10 and firstAfter(cursor) at 14, frames 10 to 13 are
        // fed.
        int from = next;
        next = t.firstAfter(cursor);
        lastCursor = cursor;

        // Audible only with voices on, no export running, a speed between 0.5
        // and 2 and neither the voice nor the master volume muted.
        float speed = playback.speed();
        boolean audible = session.project().voices
                && !VideoExporter.isActive()
                && mc.level != null
                && speed >= 0.5f && speed <= 2f
                && mc.options.getSoundSourceVolume(SoundSource.VOICE) > 0
                && mc.options.getSoundSourceVolume(SoundSource.MASTER) > 0;
        if (!audible) {
            stopAll(mc);
            return;
        }

        for (int i = from; i < next; i++) {
            feed(mc, t, t.frames().get(i));
        }
        for (Channel channel : channels.values()) {
            update(mc, channel, speed);
        }
    }

    private void feed(Minecraft mc, VoiceTrack t, VoiceTrack.Frame frame) {
        Channel channel = channels.computeIfAbsent(frame.speaker(),
                id -> new Channel(t.speakers().get(id)));
        if (!channel.decoderCreated) {
            channel.decoderCreated = true;
            channel.decoder = VoiceBridge.newDecoder();
        }
        // Null when the frame cannot be decoded, for example opus frames with no decoder because
        // the voice chat mod or its factories are absent.
        short[] pcm = VoiceTrack.decode(frame, channel.decoder);
        if (pcm == null) {
            // Codec 1 is opus, which needs the voice chat decoder.
            if (frame.codec() == VoiceTrack.CODEC_OPUS && !warnedOpus) {
                warnedOpus = true;
                JustReplay.LOGGER.warn("This replay has voice chat audio, "
                        + "install Simple Voice Chat to hear it");
            }
            return;
        }
        channel.idle = 0;
        // If the previous sound ended or was dropped by the sound manager, a new instance and
        // stream are started before pushing, so this PCM is not lost into a dead stream.
        boolean active = channel.instance != null && !channel.instance.isStopped()
                && mc.getSoundManager().isActive(channel.instance);
        if (!active) start(mc, channel, frame);
        channel.stream.push(pcm);
    }

    private void start(Minecraft mc, Channel channel, VoiceTrack.Frame frame) {
        // Clears any old stream first, so leftover samples from before the gap are not played by
        // the new instance.
        stop(mc, channel);
        Entity entity = channel.speaker.followsEntity() ? entity(mc.level, channel) : null;
        // Positional only with a real source: the followed entity, or a position stored in the
        // frame.
        boolean positional = channel.speaker.positional() && (entity != null || frame.hasPosition());
        double x = entity != null ? entity.getX() : frame.x();
        double y = entity != null ? entity.getEyeY() : frame.y();
        double z = entity != null ? entity.getZ() : frame.z();
        // Frames without a positive distance fall back to 48 blocks.
        float distance = frame.distance() > 0 ? frame.distance() : 48f;
        channel.stream = new VoiceStream();
        channel.instance = new VoiceSoundInstance(channel.stream, positional, x, y, z, distance);
        mc.getSoundManager().play(channel.instance);
    }

    private void update(Minecraft mc, Channel channel, float speed) {
        if (channel.instance == null) return;
        // Counts ticks since the last frame; reset by feed.
        if (++channel.idle > IDLE_TICKS) {
            stop(mc, channel);
            return;
        }
        // Pitch follows speed; the audible check limits speed to between 0.5 and 2.
        channel.instance.setPitch(speed);
        if (channel.speaker.followsEntity()) {
            Entity entity = entity(mc.level, channel);
            if (entity != null) {
                channel.instance.moveTo(entity.getX(), entity.getEyeY(), entity.getZ());
            }
        }
    }

    /**
     * The entity a speaker follows, cached per speaker; while it is missing,
     * the level is searched again at most every {@link #ENTITY_LOOKUP_TICKS} calls.
     */
    private static Entity entity(ClientLevel level, Channel channel) {
        if (level == null) return null;
        Entity entity = channel.entity;
        if (entity != null && !entity.isRemoved() && entity.level() == level) return entity;
        channel.entity = null;
        // Post-decrement throttle: after a failed search the timer is 20, so the next 20 calls
        // return null before another search. A successful search sets it to 0, so a later loss
        // triggers an immediate search.
        if (channel.lookupTimer-- > 0) return null;
        channel.lookupTimer = ENTITY_LOOKUP_TICKS;
        UUID uuid = channel.speaker.uuid();
        for (Entity candidate : level.entitiesForRendering()) {
            if (uuid.equals(candidate.getUUID())) {
                channel.entity = candidate;
                channel.lookupTimer = 0;
                return candidate;
            }
        }
        return null;
    }

    private static void stop(Minecraft mc, Channel channel) {
        if (channel.instance != null) {
            channel.instance.stopVoice();
            mc.getSoundManager().stop(channel.instance);
            channel.instance = null;
        }
        if (channel.stream != null) {
            channel.stream.clear();
            channel.stream = null;
        }
    }

    private void stopAll(Minecraft mc) {
        for (Channel channel : channels.values()) {
            stop(mc, channel);
            // Close the decoders so the next frames start with fresh ones.
            if (channel.decoder != null) {
                try {
                    channel.decoder.close();
                } catch (Throwable ignored) {
                }
                channel.decoder = null;
            }
            channel.decoderCreated = false;
        }
    }

    public void close() {
        stopAll(Minecraft.getInstance());
        channels.clear();
    }
}
