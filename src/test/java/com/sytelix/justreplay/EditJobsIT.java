/*
 * Checks the lines the shared SelfTest run printed about actors, entity edits, audio, effects,
 * overlays and the world override. SelfTestRun.line returns the full printed line that starts with
 * the given text, so each test either compares that line whole or parses a number out of it. The
 * audio and effects tests also look at files the run left in its game folder. The tests share no
 * state beyond that run and need no order among themselves.
 */
package com.sytelix.justreplay;

import static com.sytelix.justreplay.SelfTestRun.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Actors, entity edits, audio, effects, overlays and the world override as the in-game SelfTest runs them on the replay it records (one shared run). */
class EditJobsIT {

    @Test
    void actors() throws Exception {
        assertTrue(line("actor player -> ").startsWith("actor player -> RemotePlayer @"));
        assertTrue(line("actor minecraft:zombie -> ").startsWith("actor minecraft:zombie -> Zombie @"));
        // The model actor from example.bbmodel stands in the world as its carrier entity.
        assertTrue(line("actor model -> ").startsWith("actor model -> ArmorStand @"));
        String emote = line("custom emote example_emotes:wave right arm zRot at tick 5 = ");
        // The regex keeps only the number between " = " and " rad", so "... = 0.42 rad" gives
        // 0.42; a nonzero angle shows the wave moved the arm at tick 5.
        assertNotEquals(0.0, Double.parseDouble(emote.replaceAll(".* = (\\S+) rad.*", "$1")), emote);
        assertTrue(line("seat after walk and follow:").endsWith("-> OK"));
        line("placed actor Notch -> SITTING @");
        // The placement tool's villager actor is in the world.
        assertFalse(line("placed actor Placed -> ").endsWith("missing"));
        // The placement tool aims at the flat world's ground: a valid spot, kept as a keyframe on confirm.
        String preview = line("placement preview: ");
        assertTrue(preview.contains("valid=true"), preview);
        String confirmed = line("placement confirmed: ");
        // [1-9]\d* demands at least one keyframe with no leading zero, and matches requires
        // selected=Placed to end the line.
        assertTrue(confirmed.matches("placement confirmed: keyframes=[1-9]\\d* .* selected=Placed"), confirmed);
    }

    @Test
    void entityEdits() throws Exception {
        String renders = line("entity edits: skipped renders ");
        // matches spans the whole line, so any extra text after either OK fails the check.
        assertTrue(renders.matches("entity edits: skipped renders \\d+ -> OK, offset renders \\d+ -> OK"), renders);
        assertTrue(line("entity edits: sound gain at the hidden mob 0.0").endsWith("-> OK"));
    }

    @Test
    void audioTracksMixedIntoTheExport() throws Exception {
        line("beep decoded: 48000 frames at 48 kHz (20.0 ticks)");
        line("split at 40: left 30..40.0 right 40..50.0 (source 10.0..20.0)");
        String power = line("audio crossfade power at mid overlap: ");
        // The value is the last space-separated token of the line, and it must be 1.0 within 0.01.
        assertEquals(1.0, Double.parseDouble(power.substring(power.lastIndexOf(' ') + 1)), 0.01);
        line("export audio clips mixed=2 (expected 2), audio mux log=true");
        // The 440 Hz beep is in the exported video's sound.
        Path exports = SelfTestRun.result().gameDir().resolve("justreplay/exports");
        try (Stream<Path> files = Files.list(exports)) {
            // The first .mp4 in the exports folder is taken; Files.list gives no order, so this
            // expects the run to have exported a single video there.
            Path video = files.filter(f -> f.toString().endsWith(".mp4")).findFirst().orElseThrow();
            // Both bounds are needed: a strong 440 reading alone would also pass for loud
            // broadband sound, while the weak 1000 reading shows the sound is a narrow tone.
            assertTrue(VoiceAudioIT.tone(video, 440) > 1000 && VoiceAudioIT.tone(video, 1000) < 50);
        }
    }

    @Test
    void effects() throws Exception {
        // Linear keying between the values at 20 and 80: t=50 lies halfway, and (0.1 + 0.85) / 2 =
        // 0.475.
        assertEquals("fx vignette keyed: t=20 0.1 t=50 0.475 t=80 0.85", line("fx vignette keyed:"));
        assertEquals("fx shaders ready=true effects=6 transition on cut 65 = DISSOLVE 20t", line("fx shaders"));
        line("fx dissolve screenshot at cursor");
        assertTrue(Files.isRegularFile(SelfTestRun.result().gameDir().resolve("screenshots/selftest-fx-2-cinematic.png")));
    }

    @Test
    void overlays() throws Exception {
        line("overlays: 4 in project, sticker image 64x64");
        line("overlays at cursor 40: drawn last frame=4 [Selftest label TEXT");
        String exported = line("export frames showing overlays: ");
        // Splitting on spaces makes token 4 the frame count, after "export", "frames", "showing"
        // and "overlays:".
        assertTrue(Integer.parseInt(exported.split(" ")[4]) > 0, exported);
    }

    @Test
    void worldOverride() throws Exception {
        // Kept for the final comparison: its text after the prefix must equal the cleared line's
        // text after its last ": ", with any applied=false removed from both.
        String recorded = line("world recorded: ");
        assertTrue(line("world override (expect dayTime%24000=18000 rain=1 thunder=1): ")
                .contains("): dayTime=18000 rain=1.0 thunder=1.0 raining=true"));
        // Cleared, the replay's own time and weather come back.
        assertEquals(recorded.substring("world recorded: ".length()).replace("applied=false", ""),
                line("world cleared (expect the recorded values back): ").replaceAll(".*: ", "").replace("applied=false", ""));
    }
}
