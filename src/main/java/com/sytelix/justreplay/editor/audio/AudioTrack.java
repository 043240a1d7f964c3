package com.sytelix.justreplay.editor.audio;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * A lane of the narration mixer. It plays every clip placed on it at a single
 * volume, and can be muted or soloed.
 */
public final class AudioTrack {

    public String id = UUID.randomUUID().toString();
    /** Shown in the track header; editable. */
    public String name = "Track";
    public float volume = 1f;
    public boolean mute;
    public boolean solo;
    /**
     * Fade overlapping clips into each other with an equal-power gain ramp in the
     * mix instead of a hard cut. On by default.
     */
    public boolean crossfade = true;
    public List<AudioClip> clips = new ArrayList<>();

    public AudioTrack() {
    }

    public AudioTrack(String name) {
        this.name = name;
    }

    public void sort() {
        // crossfadeIn and crossfadeOut scan by list position and rely on this start order.
        clips.sort(Comparator.comparingInt(c -> c.start));
    }

    /**
     * Whether this track is heard, given the project-wide solo set: any soloed track
     * silences the others, and muting always wins.
     */
    public boolean audible(List<AudioTrack> tracks) {
        if (mute) return false;
        // Once any soloed track is found, the answer is this track's own solo flag.
        for (AudioTrack track : tracks)
            if (track.solo) return solo;
        return true;
    }

    /** Crossfade-in length for a clip, in ticks (0 when nothing overlaps it). */
    public double crossfadeIn(int index) {
        if (!crossfade) return 0;
        AudioClip clip = clips.get(index);
        double best = 0;
        // Only earlier clips that start no later and are still playing at this clip's start.
        for (int j = 0; j < index; j++) {
            AudioClip other = clips.get(j);
            if (other.start <= clip.start && other.end() > clip.start)
                best = Math.max(best, Math.min(other.end(), clip.end()) - clip.start);
        }
        return best;
    }

    /** Crossfade-out length for a clip: the overlap its later neighbours play over. */
    public double crossfadeOut(int index) {
        if (!crossfade) return 0;
        AudioClip clip = clips.get(index);
        double best = 0;
        for (int j = index + 1; j < clips.size(); j++) {
            AudioClip other = clips.get(j);
            if (other.start >= clip.start && other.start < clip.end())
                best = Math.max(best, clip.end() - other.start);
        }
        return best;
    }

    public void normalize() {
        if (id == null || id.isBlank()) id = UUID.randomUUID().toString();
        if (name == null) name = "Track";
        // The negated range also catches NaN.
        if (!(volume >= 0 && volume <= 4)) volume = 1f;
        if (clips == null) clips = new ArrayList<>();
        clips.removeIf(c -> c == null);
        for (AudioClip clip : clips) clip.normalize();
        // Sorting comes after each clip normalizes, so the order uses the normalized starts.
        sort();
    }

    public AudioTrack copy() {
        AudioTrack t = new AudioTrack(name);
        t.id = id;
        t.volume = volume;
        t.mute = mute;
        t.solo = solo;
        t.crossfade = crossfade;
        // The copy gets a new list, filled through each clip's own copy().
        for (AudioClip clip : clips) t.clips.add(clip.copy());
        return t;
    }
}
