package com.sytelix.justreplay.export;

import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.editor.EntityEdits;
import com.sytelix.justreplay.editor.ReplayProject;
import com.sytelix.justreplay.editor.audio.AudioClip;
import com.sytelix.justreplay.editor.audio.AudioLibrary;
import com.sytelix.justreplay.editor.audio.AudioMixer;
import com.sytelix.justreplay.editor.audio.AudioPcm;
import com.sytelix.justreplay.editor.audio.AudioTrack;
import com.sytelix.justreplay.editor.audio.SoundKinds;
import com.sytelix.justreplay.replay.ReplaySession;
import com.sytelix.justreplay.voice.VoiceBridge;
import com.sytelix.justreplay.voice.VoicePlayer;
import com.sytelix.justreplay.voice.VoiceTrack;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/**
 * Mixes the audio of a replay export offline into a 48 kHz stereo WAV file: the game sounds
 * logged during the capture, the sounds rendered by the client, the recorded voice chat and the
 * audio tracks of the project.
 *
 * <ul>
 *   <li>game sounds are decoded and resampled by their pitch, looping sounds are repeated until
 *       they are stopped;</li>
 *   <li>positional mono sounds are attenuated and panned against the recorded camera;</li>
 *   <li>music and master sounds are ignored.</li>
 * </ul>
 */
public final class ExportAudio {

    static final int RATE = 48000;
    private static final int BLOCK = 65536;
    private static final long MAX_SAMPLES = 1073741814L; // WAV chunk size: just under 2^32 bytes with the header.

    private final int fps;

    private static final class Event {
        final SoundInstance instance;
        final Identifier location;
        final SoundSource source;
        final long start;
        final boolean loop;
        final Identifier file;
        final float volume;
        final float pitch;
        final boolean positional;
        final double x, y, z;
        final float range;
        long end = Long.MAX_VALUE;

        Event(SoundInstance instance, long start, Sound sound, float volume, boolean positional, float range) {
            this.instance = instance;
            this.location = instance.getIdentifier();
            this.source = instance.getSource();
            this.start = start;
            this.loop = instance.isLooping();
            this.file = sound.getPath();
            this.volume = volume;
            this.pitch = instance.getPitch();
            this.positional = positional;
            this.x = instance.getX();
            this.y = instance.getY();
            this.z = instance.getZ();
            this.range = range;
        }

        /**
         * Keeps the earliest stop, so a later stop never extends a sound.
         */
        void stopAt(long sample) {
            this.end = Math.min(this.end, sample);
        }
    }

    // A sound being mixed: its decoded samples, resampling step and panned gains.
    private record Playing(Event event, float[] data, int channels, int sourceFrames, double step,
                           float gainL, float gainR, long end) {}

    private final List<Event> events = new ArrayList<>();
    private final List<CameraState> cameras = new ArrayList<>();
    // Interleaved stereo samples rendered by the client.
    private final FloatArrayList rendered = new FloatArrayList();

    private final ReplaySession session;
    // Set only when the project mixes the recorded voice chat.
    private final VoicePlayer voicePlayer;
    // The recorded voice chat, or null when it has no frames.
    private VoiceTrack voices;
    private final List<Event> ticking = new ArrayList<>();
    private int lastTickedCursor = -1;
    // The tick on which the first frame was captured, -1 before it.
    private int captureStartTick = -1;
    // The audio tracks of the project, frozen with the first frame.
    private List<AudioTrack> tracks = List.of();
    private float gameGain = 1f;
    // Footstep count and summed volume, written in the log.
    private int footsteps;
    private double footstepVolume;
    private boolean ducking;
    private float duckAmount;
    // Clips mixed into the last written WAV.
    private static volatile int lastMixedClips;

    private record CameraState(double x, double y, double z, float yaw) {}

    public ExportAudio(int fps) {
        this.fps = fps;
        session = ReplaySession.current();
        // With no session there is no voice, no track and no ticking, and the game gain stays 1.
        voicePlayer = session != null && session.project().voices ? session.voices() : null;
    }

    /** Waits for the recorded voice track; it is kept only when it has frames. */
    public void awaitVoices() {
        var track = voicePlayer != null ? voicePlayer.awaitTrack() : null;
        // Until this runs, voices is null and the voice chat is left out of isEmpty and of the
        // mix.
        voices = track != null && !track.isEmpty() ? track : null;
    }

    /** Called for every started sound. Must run while the sound manager still resolves it. */
    public void onSound(SoundInstance instance, long now, boolean capturing) {
        SoundSource source = instance.getSource();
        // Music and master sounds are not mixed.
        if (source == SoundSource.MUSIC || source == SoundSource.MASTER) return;
        Minecraft mc = Minecraft.getInstance();
        SoundManager soundManager = mc.getSoundManager();
        try {
            if (instance.resolve(soundManager) == null) return;
            Sound sound = instance.getSound();
            if (sound == null || sound == SoundManager.EMPTY_SOUND
                    || sound == SoundManager.INTENTIONALLY_EMPTY_SOUND) return;
            // Outside the capture only streamed and looping sounds are kept.
            if (!capturing && !sound.shouldStream() && !instance.isLooping()) return;

            // Sound source slider, game gain of the project, per-kind gain and entity gain.
            float kind = session != null
                    ? SoundKinds.gain(session.project(), instance)
                            * EntityEdits.soundGain(instance)
                    : 1f;
            var options = mc.options;
            // The volume is capped at 1 here, but any excess still widens the range below.
            float volume = Math.min(1f, instance.getVolume())
                    * options.getSoundSourceVolume(instance.getSource())
                    * gameGain() * kind;
            if (instance.getIdentifier().getPath().endsWith(".step")) {
                footsteps++;
                // Counted before the mute check, so muted footsteps still appear in the log.
                footstepVolume += volume;
            }
            if (volume <= 0f) return; // audio muted at the time of the event.

            // A volume of 2 doubles the reach: an attenuation distance of 16 becomes 32.
            float range = Math.max(instance.getVolume(), 1f) * sound.getAttenuationDistance();
            boolean positional = !instance.isRelative()
                    && instance.getAttenuation() != SoundInstance.Attenuation.NONE;
            Event event = new Event(instance, now, sound, volume, positional, range);
            events.add(event);
            if (instance instanceof TickableSoundInstance) ticking.add(event);
        } catch (Throwable t) {
            JustReplay.LOGGER.debug("Cannot log sound {}", instance.getIdentifier(), t);
        }
    }

    /** Stops the sound logged for this instance, when it ends before its event naturally would. */
    public void onStop(SoundInstance instance, long now) {
        // Searches from the newest event, so only the latest event of a replayed instance is
        // stopped.
        for (int i = events.size() - 1; i >= 0; i--) {
            Event event = events.get(i);
            if (event.instance == instance) {
                event.stopAt(now);
                return;
            }
        }
    }

    /**
     * Stops every logged sound matching the given identifier and source; a null identifier or
     * source matches any.
     */
    public void onStop(Identifier identifier, SoundSource source, long now) {
        for (Event event : events) {
            if (identifier != null && !identifier.equals(event.location)) continue;
            if (source != null && source != event.source) continue;
            event.stopAt(now);
        }
    }

    /**
     * Runs the ticks of the tickable sounds since the previous frame, and ends the ones that stop
     * or go mute.
     */
    private void tickSounds(int cursor, long now) {
        // The first call only records the cursor, and a cursor moving backwards runs no tick.
        // Stops land on the sample of the frame, so their resolution is one frame.
        int ticks = lastTickedCursor < 0 ? 0 : Math.max(0, cursor - lastTickedCursor);
        lastTickedCursor = cursor;
        for (int t = 0; t < ticks && !ticking.isEmpty(); t++) {
            ticking.removeIf(op -> {
                TickableSoundInstance instance = (TickableSoundInstance) op.instance;
                try {
                    if (!instance.isStopped()) instance.tick();
                    if (instance.isStopped() || instance.getVolume() <= 0f) {
                        op.stopAt(now);
                        return true;
                    }
                } catch (Throwable t1) {
                    // A failing sound leaves the ticking list without being stopped, so its event
                    // keeps its current end.
                    JustReplay.LOGGER.debug("Cannot update sound {}", op.location, t1);
                    return true; // ticking cannot continue.
                }
                return false;
            });
        }
    }

    /** Called every rendered frame, with the recorded camera, to position the positional sounds. */
    public void onFrame(double x, double y, double z, float yaw) {
        // The start tick and the project are frozen with the first frame.
        if (cameras.isEmpty() && session != null) {
            captureStartTick = session.playback().cursor();
            freezeTracks(session.project());
        }
        // This runs before the camera is added, so cameras.size() is the index of this frame and
        // now is its first sample: frame 30 at 60 fps is sample 24000.
        if (session != null) tickSounds(session.playback().cursor(), cameras.size() * (long) RATE / fps);
        cameras.add(new CameraState(x, y, z, yaw));
    }

    /** Whether the export has no sound to mix. */
    public boolean isEmpty() { return events.isEmpty() && rendered.isEmpty() && !hasVoices(cameras.size())
            && !hasMusic(cameras.size()); }

    /**
     * Adds samples rendered by the client to the mix, at their position, summed into the
     * interleaved stereo buffer.
     */
    public void addRendered(long start, float[] left, float[] right, int count) {
        // end is the interleaved index just after the last sample. A call past the cap is dropped
        // whole, and overlapping calls add up.
        long end = (start + count) * 2L;
        if (start < 0 || end > Integer.MAX_VALUE - 8) return;
        if (rendered.size() < end) rendered.size((int) end);
        for (int i = 0; i < count; i++) {
            int at = (int) ((start + i) * 2L);
            rendered.set(at, rendered.getFloat(at) + left[i]);
            rendered.set(at + 1, rendered.getFloat(at + 1) + right[i]);
        }
    }

    /**
     * Freezes copies of the audio tracks and the game gain and ducking settings of the project,
     * so editing it does not change the export.
     */
    private void freezeTracks(ReplayProject project) {
        var frozen = new ArrayList<AudioTrack>();
        for (var track : project.audioTracks) frozen.add(track.copy());
        this.tracks = frozen;
        this.gameGain = project.muteGame ? 0f : Math.max(0f, Math.min(1f, project.gameVolume));
        this.ducking = project.ducking && project.duckAmount > 0f;
        this.duckAmount = Math.max(0f, Math.min(1f, project.duckAmount));
    }

    /** The game gain used by the mix: the frozen one, or the live project before the first frame. */
    private float gameGain() {
        // Before the first frame the live project is read, and after it the frozen gain is used.
        if (!cameras.isEmpty() || session == null) return gameGain;
        ReplayProject project = session.project();
        return project.muteGame ? 0f : Math.max(0f, Math.min(1f, project.gameVolume));
    }

    /** Whether a clip of the music tracks overlaps the `frames` first frames of the export. */
    private boolean hasMusic(int frames) {
        if (captureStartTick < 0 || frames == 0 || !AudioMixer.hasClips(tracks)) return false;
        int end = captureEndTick(frames);
        // Looks for an active clip tick by tick.
        for (int tick = (int) (clipBaseSample() / AudioPcm.PER_TICK);
             tick <= end; tick++) {
            if (AudioMixer.activeAt(tracks, tick)) return true;
        }
        return false;
    }

    /** The clip sample at sample 0 of the export: one tick before the first frame. */
    private long clipBaseSample() {
        // 2400 samples a tick is 48000 / 20 ticks a second. A captureStartTick of 10 puts export
        // sample 0 at clip sample 21600.
        return Math.max(0, captureStartTick - 1L) * AudioPcm.PER_TICK;
    }

    /** The clips mixed into the last written WAV. */
    public static int lastMixedClips() {
        return lastMixedClips;
    }

    /** Whether a voice frame falls inside the `frames` first frames of the export. */
    private boolean hasVoices(int frames) {
        if (voices == null || captureStartTick < 0 || frames == 0) return false;
        int first = voices.firstAfter(captureStartTick - 1);
        return first < voices.frames().size()
                && voices.frames().get(first).tick() <= captureEndTick(frames);
    }

    /** The last source tick covered by the `frames` written frames. */
    private int captureEndTick(int frames) {
        // For example, 120 frames at 60 fps add 40 ticks. Callers treat the end tick as inclusive.
        return captureStartTick + (int) (frames * 20L / fps);
    }

    /** Writes the mixed WAV file covering `frames` written frames at the given frame rate. */
    public void writeWav(Path output, int frames) throws IOException {
        // For example, 3600 frames at 60 fps make 2880000 samples.
        long samples = (long) frames * RATE / fps;
        if (samples > MAX_SAMPLES) {
            JustReplay.LOGGER.warn("The export is too long for a WAV file, its sound stops after {} samples", MAX_SAMPLES);
            samples = MAX_SAMPLES;
        }

        JustReplay.LOGGER.info("Export audio: {} game sounds, {} footsteps (average volume {})",
                events.size(), footsteps,
                footsteps == 0 ? "-" : String.format(Locale.ROOT, "%.3f", footstepVolume / footsteps));

        Minecraft mc = Minecraft.getInstance();
        List<Event> sorted = new ArrayList<>(events);
        // The block loop walks this list once in order, so it must be sorted by start.
        sorted.sort(Comparator.comparingLong(op -> op.start));

        // Each sound file is decoded once, however often it plays.
        Map<Identifier, float[][]> decoded = new HashMap<>();
        List<Playing> playing = new ArrayList<>();
        int nextEvent = 0;
        float[] left = new float[BLOCK];
        float[] right = new float[BLOCK];
        byte[] bytes = new byte[BLOCK * 4];
        // Sounds rendered by the client take the game gain.
        float renderedGain = gameGain();
        long renderedSamples = rendered.size() / 2;
        // Reset here and set only when tracks have clips, so the static value always describes the
        // last write.
        lastMixedClips = 0;
        boolean mixClips = captureStartTick >= 0 && AudioMixer.hasClips(tracks);
        // Each clip file is loaded only once for the whole export.
        Map<String, AudioPcm> files = new HashMap<>();
        Function<String, AudioPcm> source = path ->
                files.computeIfAbsent(path, AudioLibrary::getBlocking);
        VoiceMix voiceMix = hasVoices(frames) ? new VoiceMix(mc, frames) : null;

        try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(output), 65536)) {
            writeHeader(out, samples);
            for (long from = 0; from < samples; from += BLOCK) {
                int count = (int) Math.min(BLOCK, samples - from);
                Arrays.fill(left, 0, count, 0f);
                Arrays.fill(right, 0, count, 0f);

                // Starts the sounds that begin during this block, mixes every sound on it.
                while (nextEvent < sorted.size() && sorted.get(nextEvent).start < from + count) {
                    Event event = sorted.get(nextEvent++);
                    Playing sound = start(mc, event, decoded, from);
                    if (sound != null) playing.add(sound);
                }
                long blockStart = from;
                playing.removeIf(sound -> mixSound(sound, left, right, blockStart, count));

                // n is negative once the block is past the rendered samples, and then nothing is
                // added. The int index cannot overflow because addRendered caps the buffer size.
                int n = (int) Math.min(count, renderedSamples - from);
                for (int i = 0; i < n; i++) {
                    if (renderedGain <= 0f) break;
                    int at = (int) (from + i) * 2;
                    left[i] += rendered.getFloat(at) * renderedGain;
                    right[i] += rendered.getFloat(at + 1) * renderedGain;
                }
                if (voiceMix != null) {
                    try {
                        voiceMix.mix(left, right, from, count);
                    } catch (Throwable t) {
                        // The export goes on without the voice chat.
                        JustReplay.LOGGER.warn("Cannot mix the recorded voice chat into the export: {}", t.toString());
                        // The voice chat is dropped for the rest of the export, and blocks already
                        // written keep it.
                        voiceMix.close();
                        voiceMix = null;
                    }
                }
                // The export goes on without the tracks if one cannot be mixed.
                if (mixClips) {
                    try {
                        // This must stay after the game sounds, the rendered samples and the voice
                        // chat, since mixTracks ducks whatever is already in the block.
                        mixTracks(left, right, from, count, source);
                    } catch (Throwable t) {
                        JustReplay.LOGGER.warn("Cannot mix the audio tracks into the export: {}", t.toString());
                        mixClips = false;
                    }
                }
                writeBlock(out, left, right, count, bytes);
            }
        } finally {
            if (voiceMix != null) voiceMix.close();
        }
        if (captureStartTick >= 0 && AudioMixer.hasClips(tracks)) {
            // Counts only clips whose files were loaded while mixing, so clips never reached, or
            // past the point where the tracks failed, are not counted.
            int clips = countClips(files, samples);
            lastMixedClips = clips;
            JustReplay.LOGGER.info("Export audio: {} clips mixed from {} tracks{}",
                    clips, tracks.size(),
                    ducking ? ", ducking " + Math.round(duckAmount * 100) + "%" : "");
        }
    }

    /**
     * The recorded voice chat: every frame is decoded in order with the decoder of its speaker,
     * then mixed at its tick, attenuated and panned against the camera when positional.
     */
    private final class VoiceMix {
        private final float master;
        private final int endTick;
        private final Map<Integer, VoiceBridge.Codec> decoders = new HashMap<>();
        private final Map<Integer, Long> speakerEnd = new HashMap<>();
        // Decoded chunks that start after the current block.
        private final ArrayDeque<VoiceChunk> queued = new ArrayDeque<>();
        private final List<VoiceChunk> active = new ArrayList<>();
        private int next;
        private boolean missingDecoder;

        VoiceMix(Minecraft mc, int frames) {
            // The voice slider of the game is honored.
            this.master = mc.options.getSoundSourceVolume(SoundSource.VOICE);
            this.endTick = captureEndTick(frames);
            this.next = voices.firstAfter(captureStartTick - 1);
        }

        void mix(float[] left, float[] right, long from, int count) {
            // With the voice slider at zero, no frame is decoded at all.
            if (master <= 0f) return;
            long blockEnd = from + count;
            List<VoiceTrack.Frame> frames = voices.frames();

            // Decodes the frames that start before the end of this block.
            while (next < frames.size()) {
                VoiceTrack.Frame frame = frames.get(next);
                if (frame.tick() > endTick) break;
                // Frame tick to export sample, at 2400 samples a tick: a frame 5 ticks after the
                // first starts at sample 12000.
                if ((frame.tick() - captureStartTick) * (long) RATE / 20L >= blockEnd) break;
                next++;
                decodeFrame(frame);
            }

            Iterator<VoiceChunk> chunks = queued.iterator();
            while (chunks.hasNext()) {
                VoiceChunk chunk = chunks.next();
                if (chunk.start() < blockEnd) {
                    active.add(chunk);
                    chunks.remove();
                }
            }
            active.removeIf(chunk -> {
                long to = Math.min(blockEnd, chunk.start() + chunk.pcm().length);
                for (long f = Math.max(from, chunk.start()); f < to; f++) {
                    // Each 16-bit sample is scaled to about -1..1 and maps to one output sample on
                    // both sides.
                    float v = chunk.pcm()[(int) (f - chunk.start())] / 32768f;
                    int at = (int) (f - from);
                    left[at] += v * chunk.gainL();
                    right[at] += v * chunk.gainR();
                }
                // Chunks that end inside this block are dropped, and longer ones stay active for
                // the next block.
                return chunk.start() + chunk.pcm().length <= blockEnd;
            });
        }

        private void decodeFrame(VoiceTrack.Frame frame) {
            VoiceBridge.Codec decoder = decoders.computeIfAbsent(frame.speaker(), id -> VoiceBridge.newDecoder());
            short[] pcm = VoiceTrack.decode(frame, decoder);
            if (pcm == null) {
                // Only codec 1 failures are reported in close. Other frames that fail to decode
                // are skipped silently.
                missingDecoder |= frame.codec() == VoiceTrack.CODEC_OPUS;
                return;
            }
            // Placed at its game tick, relative to the first frame.
            long start = (frame.tick() - captureStartTick) * (long) RATE / 20L;
            // A frame starting less than a quarter second before the speaker's previous end is
            // pushed after it.
            Long end = speakerEnd.get(frame.speaker());
            if (end != null && end > start && end - start < 12000L) start = end;
            speakerEnd.put(frame.speaker(), start + pcm.length);

            var speaker = voices.speakers().get(frame.speaker());
            float gainL = master, gainR = master;
            if (speaker.positional() && frame.hasPosition()) {
                // Rounded down, unlike the game sounds, and clamped to the last recorded camera.
                CameraState cam = cameras.get((int) Math.min(start * fps / RATE, cameras.size() - 1));
                double dx = frame.x() - cam.x(), dy = frame.y() - cam.y(), dz = frame.z() - cam.z();
                double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // A frame with no distance uses 48 as its range.
                float range = frame.distance() > 0f ? frame.distance() : 48f;
                float attenuation = (float) Math.max(0.0, 1.0 - distance / range);
                double yaw = Math.toRadians(cam.yaw());
                double horizontal = Math.sqrt(dx * dx + dz * dz);
                double pan = horizontal < 1.0E-6 ? 0.0
                        : (dx * -Math.cos(yaw) + dz * -Math.sin(yaw)) / horizontal;
                gainL = (float) (master * attenuation * Math.sqrt((1.0 - pan) / 2.0) * Math.sqrt(2.0));
                gainR = (float) (master * attenuation * Math.sqrt((1.0 + pan) / 2.0) * Math.sqrt(2.0));
            }
            // An inaudible frame has still been decoded and has still moved its speaker's end
            // before it is dropped here.
            if (gainL <= 1.0E-4f && gainR <= 1.0E-4f) return;
            queued.add(new VoiceChunk(pcm, start, gainL, gainR));
        }

        void close() {
            for (VoiceBridge.Codec decoder : decoders.values()) {
                try {
                    if (decoder != null) decoder.close();
                } catch (Throwable ignored) {
                    // Closing errors are ignored.
                }
            }
            if (missingDecoder) {
                JustReplay.LOGGER.warn("The export skips the recorded voice chat: Simple Voice Chat is needed to decode it");
            }
        }
    }

    /** Mixes the audio tracks into the block, ducking the rest of the mix first when enabled. */
    private void mixTracks(float[] left, float[] right, long from, int count,
                           Function<String, AudioPcm> source) {
        long first = clipBaseSample() + from;
        // By now left and right already hold the game sounds, the rendered samples and the voice
        // chat, so ducking lowers all of them and never the tracks, which are added afterwards.
        if (ducking) {
            // The duck gains are computed from up to 7200 samples before the block.
            int lead = (int) Math.min(first, 7200L);
            // gains[0] is at sample first - lead, so block sample i reads gains[lead + i]. 7200
            // samples is 0.15 s at 48 kHz, and the lead is shorter at the very start of the clip
            // timeline.
            float[] gains = AudioMixer.duckGains(tracks, duckAmount, first - lead, lead + count);
            for (int i = 0; i < count; i++) {
                left[i] *= gains[lead + i];
                right[i] *= gains[lead + i];
            }
        }
        AudioMixer.mix(tracks, source, first, left, right, 0, count);
    }

    /** The clips actually mixed into the `samples` of the export. */
    private int countClips(Map<String, AudioPcm> files, long samples) {
        long first = clipBaseSample();
        int clips = 0;
        for (AudioTrack track : tracks) {
            if (!track.audible(tracks) || track.volume <= 0f) continue;
            for (AudioClip clip : track.clips) {
                // Clip start and length are in ticks, converted at 2400 samples a tick and
                // compared against the export window.
                long clipStart = (long) clip.start * AudioPcm.PER_TICK;
                long clipEnd = clipStart + (long) Math.ceil(clip.length() * AudioPcm.PER_TICK);
                AudioPcm pcm = files.get(clip.file);
                if (clipEnd > first && clipStart < first + samples && clip.volume > 0f
                        && clip.span() > 0 && pcm != null && pcm.frames >= 2) clips++;
            }
        }
        return clips;
    }

    private Playing start(Minecraft mc, Event event, Map<Identifier, float[][]> decoded, long from) {
        // computeIfAbsent stores nothing for a null result, so a file that fails to decode is
        // tried again on each of its events.
        float[][] pcm = decoded.computeIfAbsent(event.file, f -> decode(mc, f));
        if (pcm == null) return null;
        float[] data = pcm[0];
        // The second row holds the channel count and the sample rate, stored as floats by decode.
        int channels = (int) pcm[1][0];
        int sourceRate = (int) pcm[1][1];
        int sourceFrames = data.length / channels;
        if (sourceFrames < 2) return null;

        // Per-output-channel gain: a plain center channel for the in-game sounds, an equal power
        // panoramic for the positional ones, in the direction of the recorded camera.
        float gainL = event.volume;
        float gainR = event.volume;
        if (event.positional && channels == 1 && !cameras.isEmpty()) {
            // Rounded up to the first frame at or after the start. At 60 fps, sample 800 maps to
            // frame 1 and sample 801 to frame 2. The index is clamped to the last recorded camera.
            long frame = Math.max(0L, (event.start * fps + RATE - 1) / RATE);
            CameraState cam = cameras.get((int) Math.min(frame, cameras.size() - 1));
            double dx = event.x - cam.x();
            double dy = event.y - cam.y();
            double dz = event.z - cam.z();
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Linear fall-off: distance 8 with a range of 16 gives 0.5. The range is never taken
            // below 1.
            float attenuation = (float) Math.max(0.0, 1.0 - distance / Math.max(1f, event.range));
            // The listener's right ear points along (-cos yaw, -sin yaw).
            double yaw = Math.toRadians(cam.yaw());
            double rightX = -Math.cos(yaw);
            double rightZ = -Math.sin(yaw);
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            // pan runs from -1 (left) to 1 (right), and a sound straight above or below the camera
            // stays centred. With yaw 0, a sound at dx = -1 pans fully right.
            double pan = horizontal < 1.0E-6 ? 0.0 : (dx * rightX + dz * rightZ) / horizontal;
            // Equal-power pan scaled by sqrt 2. A centred sound keeps gain 1 on each side, and a
            // sound fully to one side gets about 1.41 there and 0 on the other.
            gainL = (float) (event.volume * attenuation * Math.sqrt((1.0 - pan) / 2.0) * Math.sqrt(2.0));
            gainR = (float) (event.volume * attenuation * Math.sqrt((1.0 + pan) / 2.0) * Math.sqrt(2.0));
        }
        if (gainL <= 1.0E-4f && gainR <= 1.0E-4f) return null; // event is inaudible.

        // This is the number of source frames advanced per output sample, with pitch clamped to
        // 0.5..2. A 44100 Hz file at pitch 1 steps 0.91875.
        double step = sourceRate / (double) RATE * Math.max(0.5f, Math.min(2f, event.pitch));
        long end = event.end;
        if (!event.loop) {
            // The last interpolated position is sourceFrames - 1, so a 48000-frame, 48 kHz file at
            // pitch 1 lasts 47999 samples. Looping sounds keep Long.MAX_VALUE until stopped, so
            // they play to the end of the export.
            end = Math.min(end, event.start + (long) Math.ceil((sourceFrames - 1) / step));
        }
        // A sound that already ended before this block is skipped.
        if (end <= from) return null;
        return new Playing(event, data, channels, sourceFrames, step, gainL, gainR, end);
    }

    private static boolean mixSound(Playing op, float[] left, float[] right, long from, int count) {
        long start = op.event().start;
        long to = Math.min(from + count, op.end());
        boolean loop = op.event().loop;
        double span = op.sourceFrames() - 1;
        float[] data = op.data();
        int channels = op.channels();
        for (long out = Math.max(from, start); out < to; out++) {
            double position = (out - start) * op.step();
            // Loops wrap at sourceFrames - 1, so the last frame is reached only as an
            // interpolation target.
            if (loop) position %= span;
            // The clamp keeps index + 1 inside the data when position lands exactly on the last
            // frame.
            int index = Math.min((int) position, op.sourceFrames() - 2);
            double frac = position - index;
            float l;
            float r;
            if (channels == 1) {
                l = r = (float) (data[index] + (data[index + 1] - data[index]) * frac);
            } else {
                l = (float) (data[index * channels] + (data[(index + 1) * channels] - data[index * channels]) * frac);
                r = (float) (data[index * channels + 1] + (data[(index + 1) * channels + 1] - data[index * channels + 1]) * frac);
            }
            int at = (int) (out - from);
            left[at] += l * op.gainL();
            right[at] += r * op.gainR();
        }
        // Returns true once the sound ends within this block, which drops it from the playing
        // list.
        return op.end() <= from + count;
    }

    /** A decoded voice frame placed at its export sample, with its gains. */
    private record VoiceChunk(short[] pcm, long start, float gainL, float gainR) {
    }

    private static float[][] decode(Minecraft mc, Identifier file) {
        try (InputStream in = mc.getResourceManager().open(file);
             JOrbisAudioStream stream = new JOrbisAudioStream(in)) {
            FloatArrayList samples = new FloatArrayList();
            // 57600000 floats is ten minutes of 48 kHz stereo. The check runs after each chunk, so
            // the result can exceed it by one chunk.
            while (stream.readChunk(samples::add) && samples.size() <= 57600000) {
                // safety cap on the decoded samples.
            }
            AudioFormat format = stream.getFormat();
            // mixSound reads only the first two channels of each interleaved frame.
            return new float[][]{samples.toFloatArray(), {format.getChannels(), format.getSampleRate()}};
        } catch (Exception e) {
            JustReplay.LOGGER.debug("Cannot decode sound {}", file, e);
            return null;
        }
    }

    private static void writeHeader(OutputStream raw, long samples) throws IOException {
        DataOutputStream out = new DataOutputStream(raw);
        // The cast keeps the low 32 bits, which written little-endian is the unsigned size WAV
        // reads. At MAX_SAMPLES the data is 4294967256 bytes and the RIFF size is 4294967292, both
        // below 2^32.
        int dataSize = (int) (samples * 4);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + dataSize));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1)); // PCM
        out.writeShort(Short.reverseBytes((short) 2)); // stereo
        out.writeInt(Integer.reverseBytes(RATE));
        // Byte rate: 48000 frames of 4 bytes each, or 192000 bytes a second.
        out.writeInt(Integer.reverseBytes(RATE * 4));
        out.writeShort(Short.reverseBytes((short) 4)); // block align
        out.writeShort(Short.reverseBytes((short) 16)); // bits per sample
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(dataSize));
        out.flush();
    }

    private static void writeBlock(OutputStream out, float[] left, float[] right, int count, byte[] bytes) throws IOException {
        for (int i = 0; i < count; i++) {
            // Little-endian 16-bit, left then right, giving 4 bytes per stereo frame to match the
            // block align in the header.
            short l = toPcm(left[i]);
            short r = toPcm(right[i]);
            bytes[i * 4] = (byte) l;
            bytes[i * 4 + 1] = (byte) (l >> 8);
            bytes[i * 4 + 2] = (byte) r;
            bytes[i * 4 + 3] = (byte) (r >> 8);
        }
        out.write(bytes, 0, count * 4);
    }

    private static short toPcm(float value) {
        // The shared limiter keeps summed sounds within 16-bit range.
        float v = AudioMixer.limit(value);
        return (short) Math.round(v * 32767f);
    }
}
