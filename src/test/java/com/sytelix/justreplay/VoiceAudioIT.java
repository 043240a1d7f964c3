/*
 * Sets up once with two launches on one game folder. A job records a world while the script feeds
 * microphone input, opens the replay and exports a clip. The test then writes an Ogg tone, adds it
 * as a music track to the replay's project file and exports the same range again. The tests read
 * the replay's voice track and measure the 440 Hz and 1 kHz content of both videos with tone(), so
 * the second export differs from the first only by the music track.
 */
package com.sytelix.justreplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sytelix.justreplay.editor.ReplayProject;
import com.sytelix.justreplay.editor.audio.AudioClip;
import com.sytelix.justreplay.editor.audio.AudioTrack;
import com.sytelix.justreplay.format.ReplayStorage;
import com.sytelix.justreplay.voice.VoiceTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Voice chat: the host's microphone ("voice" typed input) reaches the voice-chat plugin while a world is
 * recorded; the replay plays the voice track and its export mixes it. Audio: an Ogg music track
 * added to that replay's project is mixed into a second export.
 */
class VoiceAudioIT {
    @TempDir
    static Path dir;
    static HostLaunch.Result recorded;
    static HostLaunch.Result music;
    static Path replay;

    @BeforeAll
    static void recordWithVoiceThenAddMusic() throws Exception {
        // The host's voice-chat API counts as the voice chat mod: no install needed.
        Path game = Files.createDirectories(dir.resolve("game/saves/voice")).getParent().getParent();
        // The script repeats a wait and ten voice frames thirty times, so microphone input keeps
        // arriving while the job records.
        recorded = HostLaunch.run("fabric", game, "wait 10\nvoice 10\n".repeat(30), HostLaunch.job(dir, """
                {"steps": [{"type": "record", "world": "voice", "delay": 1, "seconds": 4}, {"type": "open"},
                  {"type": "export", "start": 5, "end": 75, "format": "mp4", "width": 160, "height": 90, "fps": 20, "name": "voice"},
                  {"type": "quit"}]}"""));
        assertTrue(recorded.printed("SCENE done"), recorded.output());
        // The job records only once, so the first listed folder is that replay.
        try (Stream<Path> replays = Files.list(game.resolve("justreplay/replays"))) {
            replay = replays.findFirst().orElseThrow();
        }
        // A 1 kHz Ogg Vorbis tone as a music clip from tick 10, two seconds long.
        Path ogg = Files.createDirectories(game.resolve("justreplay/audio")).resolve("tone.ogg");
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=1000:duration=2",
                "-c:a", "libvorbis", ogg.toString()).inheritIO().start();
        // A nonzero exit fails the setup before the project is changed.
        assertEquals(0, ffmpeg.waitFor());
        ReplayProject project = ReplayStorage.readProject(replay);
        AudioTrack track = new AudioTrack("Music");
        track.clips.add(new AudioClip("tone.ogg", 10, 40));
        project.audioTracks.add(track);
        // Written before the second launch, which opens this replay by folder name and reads the
        // project with the new track.
        ReplayStorage.writeProject(replay, project);
        music = HostLaunch.run("fabric", game, "", HostLaunch.job(dir, """
                {"steps": [{"type": "open", "replay": "%s"},
                  {"type": "export", "start": 5, "end": 75, "format": "mp4", "width": 160, "height": 90, "fps": 20, "name": "music"},
                  {"type": "quit"}]}""".formatted(replay.getFileName())));
        assertTrue(music.printed("SCENE done"), music.output());
    }

    @Test
    void voiceChat() throws Exception {
        assertTrue(recorded.printed("[input] voice 10 frames of 20 ms to the voice-chat plugins"));
        VoiceTrack track = VoiceTrack.read(replay);
        assertFalse(track.isEmpty());
        // The microphone's frames, encoded with the voice chat's Opus codec.
        assertTrue(track.speakers().stream().allMatch(s -> s.type() == VoiceTrack.MICROPHONE));
        assertTrue(track.frames().stream().allMatch(f -> f.codec() == VoiceTrack.CODEC_OPUS));
        // Read back for playback when the replay opened, and mixed into the export: the 440 Hz tone.
        assertTrue(recorded.printed("Voice track: " + track.frames().size() + " frames from 1 speakers"), recorded.output());
        Path video = recorded.gameDir().resolve("justreplay/exports/voice.mp4");
        // The voice export carries the 440 Hz tone but not the music's 1 kHz, which was added only
        // afterwards.
        assertTrue(tone(video, 440) > 500 && tone(video, 1000) < 50);
    }

    @Test
    void oggMusicTrack() throws Exception {
        Path video = music.gameDir().resolve("justreplay/exports/music.mp4");
        assertTrue(tone(video, 1000) > 500, "the Ogg track");
        assertTrue(tone(video, 440) > 500, "the voice chat");
    }

    /** The amplitude (of 32768) of the {@code hz} sine in the video's sound, decoded by ffmpeg (Goertzel). */
    static double tone(Path video, double hz) throws Exception {
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-i", video.toString(), "-vn", "-ac", "1", "-ar", "48000",
                "-f", "s16le", "-").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // All output is read before waitFor, so ffmpeg never blocks on a full pipe.
        ByteBuffer pcm = ByteBuffer.wrap(ffmpeg.getInputStream().readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0, ffmpeg.waitFor());
        // Two bytes per mono 16-bit sample.
        int n = pcm.remaining() / 2;
        double c = 2 * Math.cos(2 * Math.PI * hz / 48000), a = 0, b = 0;
        for (int i = 0; i < n; i++) {
            double next = pcm.getShort() + c * a - b;
            b = a;
            a = next;
        }
        // For a sine of amplitude A the squared magnitude is about (A n / 2)^2, so 2 sqrt(...) / n
        // recovers A; a full-scale tone gives about 32767, and empty audio gives 0 through max(1,
        // n).
        return 2 * Math.sqrt(a * a + b * b - c * a * b) / Math.max(1, n);
    }
}
