package com.sytelix.justreplay.editor.audio;

import com.sytelix.justreplay.editor.ReplayProject;

import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

/**
 * Audio-mix grouping for game sounds (footsteps, creatures, blocks, ambience …).
 *
 * <p>Grouping keys off the sound's id path and its mixer channel.</p>
 */
public final class SoundKinds {

    public static final String FOOTSTEPS = "footsteps";
    public static final List<String> ALL = List.of(
        FOOTSTEPS, "players", "blocks", "hostile", "neutral", "ambient", "weather", "records");

    /** Highest per-kind gain (+12 dB). */
    public static final float MAX = 4f;
    /** Footsteps are boosted by default. */
    public static final float FOOTSTEPS_DEFAULT = 2f;

    private SoundKinds() {
    }

    /** Kind of a game sound, or null when it belongs to none. */
    public static String of(SoundInstance sound) {
        String path = sound.getIdentifier().getPath();
        // This check comes before the channel, so step sounds on any channel count as footsteps.
        if (path.endsWith(".step")) return FOOTSTEPS;
        return switch (sound.getSource()) {
            case PLAYERS -> "players";
            case BLOCKS -> "blocks";
            case HOSTILE -> "hostile";
            case NEUTRAL -> "neutral";
            case AMBIENT -> "ambient";
            case WEATHER -> "weather";
            case RECORDS -> "records";
            // Any other channel belongs to no gameplay category:
            default -> null;
        };
    }

    public static float defaultGain(String kind) {
        return FOOTSTEPS.equals(kind) ? FOOTSTEPS_DEFAULT : 1f;
    }

    public static float gain(ReplayProject project, String kind) {
        // Sounds with no kind pass at unity gain.
        if (kind == null) return 1f;
        Float g = project.soundGains == null ? null : project.soundGains.get(kind);
        // A stored gain is clamped to 0..MAX. A missing one falls back to the default: 2 for
        // footsteps, 1 otherwise.
        return g == null ? defaultGain(kind) : Math.max(0f, Math.min(MAX, g));
    }

    public static float gain(ReplayProject project, SoundInstance sound) {
        return gain(project, of(sound));
    }
}
