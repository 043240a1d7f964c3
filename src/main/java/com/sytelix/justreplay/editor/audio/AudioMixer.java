package com.sytelix.justreplay.editor.audio;

import java.util.List;
import java.util.function.Function;

/**
 * Pure mixing logic with no Minecraft dependency.
 */
public final class AudioMixer {

    private AudioMixer() {}

    /** True when at least one audible clip exists. */
    public static boolean hasClips(List<AudioTrack> tracks) {
        for (AudioTrack track : tracks)
            if (!track.clips.isEmpty() && track.audible(tracks)) return true;
        return false;
    }

    /** True when an audible clip covers the tick (used by ducking to know when to pull game sound down). */
    public static boolean activeAt(List<AudioTrack> tracks, double tick) {
        for (AudioTrack track : tracks) {
            if (!track.audible(tracks) || track.volume <= 0f) continue;
            for (AudioClip clip : track.clips)
                if (clip.volume > 0f && clip.covers(tick)) return true;
        }
        return false;
    }

    /**
     * Mixes every audible clip overlapping {@code [first, first + count)} into the
     * stereo buffers starting at {@code at}. Returns the number of clips heard.
     */
    public static int mix(List<AudioTrack> tracks, Function<String, AudioPcm> source,
                          long first, float[] left, float[] right, int at, int count) {
        int heard = 0;
        long last = first + count;
        for (AudioTrack track : tracks) {
            if (!track.audible(tracks) || track.volume <= 0f) continue;
            for (int c = 0; c < track.clips.size(); c++) {
                AudioClip clip = track.clips.get(c);
                // Clip start is in ticks; the long cast keeps large starts from overflowing int.
                // For example, tick 10 becomes frame 24000.
                long clipStart = clip.start * (long) AudioPcm.PER_TICK;
                // The end is rounded up, so a fractional last frame still gets mixed.
                long clipEnd = clipStart + (long) Math.ceil(clip.length() * AudioPcm.PER_TICK);
                // Clips wholly outside the window are skipped before their PCM is fetched.
                if (clipEnd <= first || clipStart >= last) continue;
                if (clip.volume <= 0f || clip.span() <= 0.0) continue;

                AudioPcm pcm = source.apply(clip.file);
                // Interpolation needs at least two source frames.
                if (pcm == null || pcm.frames < 2) continue;

                boolean ok = mixClip(clip, pcm, track.volume * clip.volume,
                    track.crossfadeIn(c), track.crossfadeOut(c),
                    clipStart, clipEnd, first, left, right, at, count);
                if (ok) heard++;
            }
        }
        return heard;
    }

    /**
     * Renders one clip into the buffers, with linear interpolation between source frames.
     *
     * <p>A non-looped read stops at the end of the source, a looped one wraps within
     * the trimmed span.</p>
     */
    private static boolean mixClip(AudioClip clip, AudioPcm pcm, float gain,
                                   double xIn, double xOut,
                                   long clipStart, long clipEnd,
                                   long first, float[] left, float[] right, int at, int count) {
        long from = Math.max(first, clipStart);
        long to = Math.min(first + count, clipEnd);
        double speed = clip.speed();
        double inFrame = clip.in * AudioPcm.PER_TICK;
        double spanFrames = clip.span() * AudioPcm.PER_TICK;
        double offsetFrames = clip.offset * AudioPcm.PER_TICK;
        double length = clip.length();
        boolean any = false;

        for (long s = from; s < to; s++) {
            long o = s - clipStart;
            // A looped clip wraps offset plus elapsed source frames into [0, span) past its in
            // point. A plain one reads straight on from the in point.
            double pos = clip.loop
                ? inFrame + AudioClip.floorMod(offsetFrames + o * speed, spanFrames)
                : inFrame + o * speed;
            int index = (int) pos;
            // Reads past either end of the source are silent. The loop continues rather than
            // breaks, so each frame is checked alone.
            if (index < 0 || index >= pcm.frames) continue;
            // The last frame interpolates with itself instead of reading past the array.
            int hi = Math.min(pcm.frames - 1, index + 1);
            float frac = (float) (pos - index);

            double tick = o / (double) AudioPcm.PER_TICK;
            float fade = clip.fadeGain(tick) * crossfade(tick, length, xIn, xOut);
            if (fade <= 0f) continue;
            float g = gain * fade;

            // Because from is never below first, out is never below at.
            int out = at + (int) (s - first);
            left[out] += (pcm.left[index] + (pcm.left[hi] - pcm.left[index]) * frac) * g;
            right[out] += (pcm.right[index] + (pcm.right[hi] - pcm.right[index]) * frac) * g;
            any = true;
        }
        // A clip counts as heard only if it wrote a frame and has a positive length.
        return any && length > 0;
    }

    /** Equal-power ramps against overlapping neighbours (kills the seam click). */
    public static float crossfade(double o, double length, double xIn, double xOut) {
        double gain = 1.0;
        // At the midpoint of the ramp the gain is sin(π/4) ≈ 0.707, so two overlapping clips keep
        // roughly constant power.
        if (xIn > 0 && o < xIn) gain *= Math.sin(Math.max(0.0, o / xIn) * Math.PI * 0.5);
        double left = length - o;
        if (xOut > 0 && left < xOut) gain *= Math.sin(Math.max(0.0, left / xOut) * Math.PI * 0.5);
        return (float) gain;
    }

    /**
     * Per-frame game-sound multiplier for auto-ducking.
     *
     * <p>Up to {@link #DUCK_RELEASE} frames before {@code first} are used to pre-roll
     * the envelope, so a seek lands already ducked instead of jumping.</p>
     */
    public static float[] duckGains(List<AudioTrack> tracks, float amount,
                                    long first, int count) {
        float[] gains = new float[count];
        // Pre-roll is capped at first, so start never goes negative. At first = 0 there is no
        // pre-roll.
        long warm = Math.min(first, (long) DUCK_RELEASE);
        int total = (int) (count + warm);
        boolean[] active = new boolean[total];
        long start = first - warm;

        for (AudioTrack track : tracks) {
            if (!track.audible(tracks) || track.volume <= 0f) continue;
            for (AudioClip clip : track.clips) {
                if (clip.volume <= 0f || clip.span() <= 0.0) continue;
                long a = Math.max(start, clip.start * (long) AudioPcm.PER_TICK);
                long b = Math.min(start + total,
                    clip.start * (long) AudioPcm.PER_TICK
                        + (long) Math.ceil(clip.length() * AudioPcm.PER_TICK));
                // a and b are clipped to the window. A clip outside it gives a >= b, and nothing
                // is marked.
                for (long s = a; s < b; s++) active[(int) (s - start)] = true;
            }
        }

        float env = 0f;
        float up = 1f / DUCK_ATTACK;
        float down = 1f / DUCK_RELEASE;
        for (int i = 0; i < total; i++) {
            // The envelope rises over DUCK_ATTACK frames and falls over DUCK_RELEASE frames: 0.15
            // s and 0.4 s at 48 kHz.
            env = active[i] ? Math.min(1f, env + up) : Math.max(0f, env - down);
            // Pre-roll frames only move the envelope; output starts at first.
            if (i >= warm) gains[(int) (i - warm)] = 1f - amount * env;
        }
        return gains;
    }

    /** Transparent below unity, held at ±1 above; keeps stacked clips from wrapping around in PCM. */
    public static float limit(float value) {
        // Never beyond ±1, so PCM scaling cannot overflow.
        return Math.max(-1f, Math.min(1f, value));
    }

    /** Ramps the game sound around the narration (in audio frames). */
    public static final int DUCK_ATTACK = 7200;
    public static final int DUCK_RELEASE = 19200;
}
