package com.sytelix.justreplay.editor.audio;

import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.editor.EntityEdits;
import com.sytelix.justreplay.editor.ReplayProject;
import com.sytelix.justreplay.export.VideoExporter;
import com.sytelix.justreplay.replay.Playback;
import com.sytelix.justreplay.replay.ReplaySession;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

/**
 * Plays the {@link AudioClip}s from the timeline during playback, and ducks
 * game sound while narration is audible.
 *
 * <p>The whole mix is rendered in Java into one stream running
 * {@link #LEAD_TICKS} ahead of the cursor; the stream's pitch follows the replay
 * speed every tick.</p>
 */
public final class AudioPlayer {

    /** Pre-rendered before the cursor so the first words are never late. */
    private static final int LEAD_TICKS = 2;
    /** Change of the duck envelope per tick. */
    private static final float DUCK_STEP = 0.25f;

    private static ReplaySession session;
    private static MixStream stream;
    private static MixSoundInstance instance;
    /** The furthest point already rendered into the stream, in audio frames. */
    private static long rendered = -1;
    private static int lastSeek = Integer.MIN_VALUE;
    private static int lastCursor = Integer.MIN_VALUE;
    private static float duck;

    private AudioPlayer() {
    }

    public static void onTick() {
        Minecraft mc = Minecraft.getInstance();
        try {
            tick(mc);
        } catch (Throwable t) {
            // Never let audio take the editor down with it.
            JustReplay.LOGGER.debug("Audio track playback failed", t);
            stop(mc);
        }
    }

    private static void tick(Minecraft mc) {
        ReplaySession s = ReplaySession.current();
        // A new or vanished session starts over with no stream, no seek history and no duck.
        if (s != session) {
            stop(mc);
            session = s;
            lastSeek = Integer.MIN_VALUE;
            duck = 0f;
        }
        if (s == null || !ReplaySession.isRunning() || mc.level == null) {
            stop(mc);
            return;
        }

        ReplayProject project = s.project();
        Playback playback = s.playback();
        int cursor = playback.cursor();
        List<AudioTrack> tracks = project.audioTracks;

        // The duck ramps over several ticks instead of switching at once.
        boolean active = project.ducking && AudioMixer.activeAt(tracks, cursor);
        // A step of 0.25 reaches full duck, or full release, after 4 ticks.
        duck = active ? Math.min(1f, duck + DUCK_STEP) : Math.max(0f, duck - DUCK_STEP);

        // After a seek or a backwards jump the queued audio no longer matches the cursor. It is
        // dropped and rendering re-anchors at the cursor.
        if (playback.seekCount() != lastSeek || cursor < lastCursor) {
            lastSeek = playback.seekCount();
            rendered = -1;
            if (stream != null) stream.clear();
        }
        lastCursor = cursor;

        float speed = playback.speed();
        boolean audible = !VideoExporter.isActive()
            && AudioMixer.hasClips(tracks)
            // Narration only plays between half and double speed.
            && speed >= 0.5f && speed <= 2f
            && mc.options.getSoundSourceVolume(SoundSource.MASTER) > 0f;

        if (!audible) {
            stop(mc);
            return;
        }

        preload(tracks);

        if (rendered < 0) rendered = (long) cursor * AudioPcm.PER_TICK;
        // Capped at the duration, so rendering stops LEAD_TICKS (4800 frames) past the end.
        long target = (long) (Math.min(playback.duration(), cursor) + LEAD_TICKS) * AudioPcm.PER_TICK;

        // Paused, nothing new is rendered.
        if (playback.isPaused()) target = Math.min(target, rendered);

        // Bounds the stream's backlog if the ticks fall far behind.
        if (target - rendered > AudioPcm.RATE) rendered = target - LEAD_TICKS * AudioPcm.PER_TICK;

        short[] block = null;
        if (target > rendered) {
            int count = (int) (target - rendered);
            float[] left = new float[count], right = new float[count];
            AudioMixer.mix(tracks, AudioLibrary::get, rendered, left, right, 0, count);
            block = new short[count * 2];
            for (int i = 0; i < count; i++) {
                block[i * 2] = toPcm(left[i]);
                block[i * 2 + 1] = toPcm(right[i]);
            }
            rendered = target;
        }

        // Also recover when the sound engine stopped the stream on its own.
        if (instance == null || instance.isStopped() || !mc.getSoundManager().isActive(instance)) start(mc);
        if (block != null) stream.push(block);
        // The mix is rendered at timeline rate, so a pitch equal to the speed makes the stream
        // play at replay rate.
        instance.setPitch(speed);
    }

    private static void start(Minecraft mc) {
        // The previous instance is stopped first, so only one mix stream ever plays.
        stopSource(mc);
        stream = new MixStream();
        instance = new MixSoundInstance(stream);
        mc.getSoundManager().play(instance);
    }

    private static void preload(List<AudioTrack> tracks) {
        for (AudioTrack track : tracks)
            for (AudioClip clip : track.clips) AudioLibrary.get(clip.file);
    }

    private static short toPcm(float value) {
        // limit() keeps the value within ±1, so scaling by 32767 stays within short range.
        return (short) Math.round(AudioMixer.limit(value) * 32767f);
    }

    /** Stops the stream without touching {@link #rendered}. */
    private static void stopSource(Minecraft mc) {
        if (instance != null) {
            instance.stopMix();
            mc.getSoundManager().stop(instance);
            instance = null;
        }
        if (stream != null) {
            stream.clear();
            stream = null;
        }
    }

    private static void stop(Minecraft mc) {
        stopSource(mc);
        rendered = -1;
    }

    /** Game-sound gain from the mute switch, the game volume and auto-ducking (1 = untouched). */
    public static float gameGain(ReplayProject project) {
        if (project.muteGame) return 0f;
        // The game volume is clamped to 0..1; the duck amount below is clamped the same way.
        float gain = Math.max(0f, Math.min(1f, project.gameVolume));
        if (project.ducking)
            gain *= 1f - Math.max(0f, Math.min(1f, project.duckAmount)) * duck;
        return gain;
    }

    /**
     * Applies the project's game-sound gains to a sound about to play: returns the
     * sound itself, a scaled copy, or null to drop it.
     */
    public static SoundInstance onPlaySound(SoundInstance sound) {
        ReplaySession s = ReplaySession.current();
        if (sound == null || s == null || VideoExporter.isActive() || !ReplaySession.isRunning())
            return sound;

        SoundSource source = sound.getSource();
        // Master, music and voice sounds are never touched.
        if (source == SoundSource.MASTER || source == SoundSource.MUSIC || source == SoundSource.VOICE)
            return sound;

        // Auto-ducking, the per-kind gain and the per-entity gain stack here.
        float gain = gameGain(s.project()) * SoundKinds.gain(s.project(), sound)
            * EntityEdits.soundGain(sound);
        // A gain this close to zero drops the sound entirely.
        if (gain <= 0.001f) return null;
        // Gain 1 changes nothing. Only plain one-shots are rebuilt with the gain;
        // other instances and records keep playing unchanged.
        if (Math.abs(gain - 1f) > 0.001f && sound.getClass() == SimpleSoundInstance.class
            && source != SoundSource.RECORDS)
            return new ScaledSoundInstance(sound, gain);
        return sound;
    }
}
