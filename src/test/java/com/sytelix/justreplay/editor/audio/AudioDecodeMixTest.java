/*
 * Tests audio decoding and mixing. WAV bytes built in memory and a small embedded Ogg file are
 * decoded into AudioPcm, stereo float samples resampled to the mix rate. Tracks of clips are then
 * mixed into float buffers, with track gain, fades, loops, mute, equal-power crossfades and
 * ducking gains. Decoding reads files from a temporary directory and reports unsupported input as
 * DecodeException.
 */
package com.sytelix.justreplay.editor.audio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AudioDecodeMixTest {

    /** A WAV file: RIFF header, a "fmt " chunk (with the extensible tail when {@code sub} >= 0), an odd junk chunk, then data. */
    private static byte[] wav(int format, int sub, int channels, int rate, int bits, int declared, int... samples) {
        byte[] data = new byte[samples.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) samples[i];
        }
        // A plain fmt chunk is 16 bytes; the extensible form adds 24 more for the valid bits,
        // channel mask and subformat GUID.
        int fmt = sub >= 0 ? 40 : 16;
        ByteBuffer b = ByteBuffer.allocate(64 + fmt + data.length).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is written as 0, so the decoder has to find chunks by walking them.
        b.put("RIFF".getBytes()).putInt(0).put("WAVE".getBytes());
        // Standard fmt fields: format tag, channels, rate, bytes per second, bytes per frame and
        // bits per sample.
        b.put("fmt ".getBytes()).putInt(fmt).putShort((short) format).putShort((short) channels).putInt(rate)
                .putInt(rate * channels * bits / 8).putShort((short) (channels * bits / 8)).putShort((short) bits);
        if (sub >= 0) {
            // Extension size 22, valid bits, a channel mask of 3, then the subformat tag in the
            // first two bytes of the GUID with the other 14 left zero.
            b.putShort((short) 22).putShort((short) bits).putInt(3).putShort((short) sub).put(new byte[14]);
        }
        // A chunk of odd size 3 is followed by one pad byte, as RIFF requires, so the reader must
        // round chunk sizes up to an even number.
        b.put("LIST".getBytes()).putInt(3).put(new byte[4]);
        // The declared data size is passed in separately, so a test can claim more bytes than it
        // writes.
        b.put("data".getBytes()).putInt(declared).put(data);
        return Arrays.copyOf(b.array(), b.position());
    }

    private static AudioPcm decode(Path dir, String name, byte[] bytes) throws IOException {
        Path file = dir.resolve(name);
        Files.write(file, bytes);
        return AudioDecoder.decode(file);
    }

    @Test
    void wavDepthsDecodeToUnitFloats(@TempDir Path dir) throws IOException {
        // Little-endian 16-bit: 0x8000 is -32768, which gives -1, and 0x4000 gives 0.5; frames
        // alternate left and right.
        AudioPcm pcm16 = decode(dir, "a.wav", wav(1, -1, 2, 48000, 16, 8, 0, 0x80, 0, 0x40, 0, 0, 0, 0));
        assertArrayEquals(new float[] {-1f, 0f}, pcm16.left);
        assertArrayEquals(new float[] {0.5f, 0f}, pcm16.right);

        AudioPcm pcm8 = decode(dir, "b.WAV", wav(1, -1, 1, 48000, 8, 2, 0, 192));
        // 8-bit WAV is unsigned around 128: 0 gives -1, and 192 gives 64/128 = 0.5.
        assertArrayEquals(new float[] {-1f, 0.5f}, pcm8.left);
        assertArrayEquals(pcm8.left, pcm8.right, "mono goes to both sides");

        // 24-bit samples 0x800000 and 0x400000 give -1 and 0.5.
        AudioPcm pcm24 = decode(dir, "c.wav", wav(1, -1, 1, 48000, 24, 6, 0, 0, 0x80, 0, 0, 0x40));
        assertArrayEquals(new float[] {-1f, 0.5f}, pcm24.left);

        int bits = Float.floatToIntBits(0.25f);
        // Format 0xFFFE is WAVE_FORMAT_EXTENSIBLE, with subformat 3 (IEEE float); the float's bits
        // are split into little-endian bytes.
        AudioPcm float32 = decode(dir, "d.wav", wav(0xFFFE, 3, 1, 48000, 32, 4, bits, bits >> 8, bits >> 16, bits >> 24));
        assertArrayEquals(new float[] {0.25f}, float32.left, "extensible WAV reads its subformat");

        // 24 kHz is upsampled to the mix rate; a data size past the end keeps what is there.
        AudioPcm slow = decode(dir, "e.wav", wav(1, -1, 1, 24000, 16, 1000, 0, 0, 0, 0x40));
        // Samples 0 and 0.5 at 24 kHz become four frames at double the rate; the inserted frame is
        // 0.25 and the last value repeats. The declared size of 1000 is past the end, and only the
        // 4 bytes present are read.
        assertArrayEquals(new float[] {0f, 0.25f, 0.5f, 0.5f}, slow.left);
    }

    @Test
    void unsupportedAudioIsRefusedWithItsReason(@TempDir Path dir) {
        var adpcm = assertThrows(AudioDecoder.DecodeException.class,
                () -> decode(dir, "f.wav", wav(2, -1, 1, 48000, 4, 2, 0, 0)));
        assertTrue(adpcm.getMessage().contains("compressed"));
        // The RIFX header, the big-endian form of RIFF, is refused.
        assertThrows(AudioDecoder.DecodeException.class, () -> decode(dir, "g.wav", "RIFX....WAVE".getBytes()));
        assertThrows(AudioDecoder.DecodeException.class, () -> decode(dir, "h.mp3", new byte[16]));
        // Extensions are matched without regard to case.
        assertTrue(AudioDecoder.isConvertible("song.FLAC"));
    }

    /** 800 samples of a sine at 8 kHz, mono, made with oggenc -q -1 (peak 8000 / 32768). */
    private static final String OGG = """
            T2dnUwACAAAAAAAAAAAsyqhfAAAAAE9PiNUBHgF2b3JiaXMAAAAAAUAfAAAAAAAAQB8AAAAAAACZAU9nZ1MAAAAAAAAAAAAALMqo
            XwEAAACryI2zCkT//////////5ADdm9yYmlzNAAAAFhpcGguT3JnIGxpYlZvcmJpcyBJIDIwMjAwNzA0IChSZWR1Y2luZyBFbnZp
            cm9ubWVudCkAAAAAAQV2b3JiaXMPQkNWAQAAAQAMUhQhJRlTSmMIlVJSKQUdY1BbRx1j1DlGIWQQU4hJGaV7TyqVWErIEVJYKUUd
            U0xTSZVSlilFHWMUU0ghU9YxZaFzFEuGSQklbE2udBZL6JljljFGHWPOWkqdY9YxRR1jUlJJoXMYOmYlZBQ6RsXoYnwwOpWiQii+
            x95S6S2FiluKvdcaU+sthBhLacEIYXPttdXcSmrFGGOMMcbF4lMogtCQVQAAAQAAQAQBQkNWAQAKAADCUAxFUYDQkFUAQAYAgAAU
            RXEUx3EcR5IkywJCQ1YBAEAAAAIAACiO4SiSI0mSZFmWZVmWpnmWqLmqL/uuLuuu7eq6DoSGrAQAgAAAGEahdUwqgxBDykOEFGPQ
            M6MQQwxMxhxjTjSkDDKIM8WQMohbLC6oEAShISsCgCgAAMAYxBhiDDnnpGRSIueYlE5KA52j1FHKKJUUS4wZpRJbiTGCzlHqKGWU
            QoylxYxSibHEVAAAQIADAECAhVBoyIoAIAoAgDAGKYWUQowp5hRziDHlHIMMMcYgZM4p6BiTTkrlnJPOSYkYY84xB5VzTkrnpHLQ
            ScmkEwAAEOAAABBgIRQasiIAiBMAMEiSplmaJoqWpomiZ4qq6omiqlqeZ5qeaaqqZ5qqaqqq65qq6sqW55mmZ5qq6pmmqoqm6rqm
            qrqup6q2bLqqLpuuatuu7Pq2a7u+7qmqbJuqK+um6sq66sq27rq27Uuep6qiqrquZ6quq7qubquua9uaasquqbqybbquLbuybOuu
            LOu6ZqqubLqqLZuuLOuu7Nq2Ksu6L7qubquyrPuqLPu+bOu67tq68Iuua+uqLOu+Ksu+Mdu28Mu6LhyTJ6qqp6qu65mq66qua9uq
            69q6ppqubLquLZuqK9uqLOu2K8u2rpmqLJuuK9um68qyKsu+78qybouu6+umLOu6KsvC7uq6Mcy2rfui6+q6Ksu6r8qyrru67vuy
            bgu7pqq6bsqyr5uyrPu2rgvLrNu6Mbqu76uyLfyqLAu/rvvCMus+Y3RdX1dtWRhW2fZ93feVY9Z1YVltW/ldW2e8vm4Mu278yq0L
            y7LatrHMuq0sr68bwy7sfFv4lZqq2rbpurpuyrKvy7outHXdV0bX9X3Vtn1flWXft4VfaRvDsIyuq/uqLOvCa8vKL+u6sOzCLyyr
            bSu/q+vKMNu6sNy+sCy/7gvLqtu+7+q60rV1Zbl9n7Ert/ELAAAYcAAACDChDBQasiIAiBMAQBByDikGoWIKQgihpBBCKhVjUjLm
            pGTOSSmllBRKSa1iTErmnJTMMSmhlJZKKamEUloqpcQUSmktpdZiSqnFUEprpaTWSkmtpZRiTK3FGDEmJXNOSuaclJJSayWV1jLn
            KGUOSuogpJRKKq2k1GLmnKQOOisdhNRKKjGVlGILqcRWSmqtpBRjKzHV1FqOIaUYS0qxlZRabTHV1lqrNWJMSuaclMw5KiWl1koq
            rWXOSeogtNQ5KKmk1GIqKcXKOUkdhJQyyKiUlForqcQSUomttBRjKanF1GKuKcUWQ0ktlpRaLKnE1mKMtbVUUyelxZJSjCWVGFus
            ubbWagylxFZKi7GklFtrMdcWY46hpBZLK7GVlFpsteXYWss1tVRjSq3WFmONMeWUa609p9ZiTTHV2lqsudWWW8y1505Ka6WUFktK
            MbbWYo0x5hxKaa2kFFspKcbWWq2txVxDKbGV0losqcTYYqy1xVZjaq3GFlutpbVaa629xlZbLq3V3GKsPbWUa6y15lhTbQUAAAw4
            AAAEmFAGCg1ZCQBEAQAAxjDGGIRGKceck9Io5ZxzUirnIISQUuYchBBSypyDUEpLmXMQSkkplJJSaq2FUlJqrbUCAAAKHAAAAmzQ
            lFgcoNCQlQBAKgCAwXE0TRRV1XV9X7EsUVRV15Vt41csTRRVVXZtW/g1UVRV17Vt2xZ+TRRVVXZl2baFoqq6sm3bsm4Lw6iqrmvb
            sm3rqK6r27qt27ovVF1Zlm1bt3Ud17Z13fZ1XfgZs23rtm7rvvAjDEff+CHk4/t0QggAAE9wAAAqsGF1hJOiscBCQ1YCABkAAIAx
            ShmFGDNIMaYYY0wxxpgAAIABBwCAABPKQKEhKwKAKAAAwDnnnHPOOeecc84555xzzjnnnHOOMcYYY4wxxhhjjDHGGGOMMcYYY4wx
            xhhjjDHGGGNMAMBOhAPAToSFUGjISgAgHAAAQAghKSmllFJKEVPOQUkppZRSqhSDjEpKKaWUUqQUdZRSSimllCKloKSSUkoppZRJ
            SSmllFJKKaWMOkoppZRSSimllFJKKaWUUkoppZRSSimllFJKKaWUUkoppZRSSimllFJKKaWUUkoppZRSSimllFJKKaWUUkoppZRS
            SimlVEoppZRSSimllFJKKaUUAGDy4AAAlWDjDCtJZ4WjwYWGrAQAcgMAAIUYgxBCaa2kVFJKJVXOQSgllJRKSimVlFKqmIMQSiqp
            pZJSSim10kEooZRQSikllFJKKCWEEEoJoZRUQiuphFJKB6GEEkIpoYRUSikllM5BKCGFDkJJpZTUQkgddFRSKSGVUkopJaWUOgih
            lJJSSy2VUlpKqXQSUimpldRSaqm1klIJoaRWSkklpdJaSSW1EkpJJaWUUksphVRSSSWEklIqJbWWWkqptdZSSKmVlFJKqaXUUkol
            pZBKSqmUklJqJZWUUmohlZRKSSmk1EoppaRUQkmppVJaSi21lEpJqbRUUkmllJRKSSmlUkpLKaUSSkqppZRaSSmFklJKKZWSUksl
            tVRKCiWllFJJqbSUUksplZJSAQBABw4AAAFGVFqInWZceQSOKGSYgAIAAEAAQIAJIDBAUDAKQYAwAgEAAAAAwAAAHwAARwEQEdGc
            wQFCgsICQ4PDAwAAAAAAAAAAAAAAgE9nZ1MABCADAAAAAAAALMqoXwIAAAD152geBRASERMQmpnujxIAeva6AACIo9qrAK6aUf+T
            FAAAANQEANKLPngCAK6aUf+TFAAAANQeAKh8arIRopEx+pcUAAAAyADIKCau+tkMAHrMbastAbADYADiezx+wAM=
            """;

    @Test
    void oggIsDecodedAndResampled(@TempDir Path dir) throws IOException {
        // The MIME decoder accepts the line breaks in the text block.
        AudioPcm pcm = decode(dir, "tone.ogg", Base64.getMimeDecoder().decode(OGG));
        // 800 samples at 8 kHz are 4800 at 48 kHz, give or take the resampler's last frame.
        assertTrue(Math.abs(pcm.frames - 4800) <= 1, "resampled to 48 kHz: " + pcm.frames);
        assertArrayEquals(pcm.left, pcm.right);
        float peak = 0;
        for (float v : pcm.left) {
            peak = Math.max(peak, Math.abs(v));
        }
        // The source peak of 8000 / 32768 is about 0.244; the tolerance allows for lossy encoding.
        assertEquals(0.244f, peak, 0.05f);
    }

    private static AudioPcm constant(int frames, float value) {
        float[] data = new float[frames];
        Arrays.fill(data, value);
        // Left and right get separate arrays, so the mix can change neither one through the other.
        return new AudioPcm(data, data.clone());
    }

    @Test
    void mixAppliesGainsFadesAndLoops() {
        AudioTrack track = new AudioTrack("Music");
        track.volume = 0.5f;
        AudioClip faded = new AudioClip("one", 0, 2);
        faded.fadeIn = 1;
        track.clips.add(faded);
        float[] left = new float[3 * AudioPcm.PER_TICK];
        float[] right = new float[left.length];
        // The clip covers ticks 0 to 2 of a 3-tick buffer; the result is 1 with this one clip
        // playing.
        assertEquals(1, AudioMixer.mix(List.of(track), f -> constant(2 * AudioPcm.PER_TICK, 1f), 0, left, right, 0, left.length));
        // Half a tick into a 1-tick fade-in, the gain is 0.5, times the track volume of 0.5.
        assertEquals(0.25f, left[AudioPcm.PER_TICK / 2], 1e-3f, "half way through the fade-in, at half volume");
        assertEquals(0.5f, right[AudioPcm.PER_TICK + 10], 1e-6f);
        // The clip's 2 ticks are over, so the third tick stays 0.
        assertEquals(0f, left[2 * AudioPcm.PER_TICK + 10], "silent after the clip");

        // A one-tick span looped over three ticks repeats its source frames.
        float[] ramp = new float[AudioPcm.PER_TICK];
        for (int i = 0; i < ramp.length; i++) {
            ramp[i] = i / (float) ramp.length;
        }
        AudioClip loop = new AudioClip("ramp", 0, 1);
        loop.loop = true;
        loop.length = 3;
        AudioTrack looped = new AudioTrack("Loop");
        looped.clips.add(loop);
        float[] out = new float[3 * AudioPcm.PER_TICK];
        AudioMixer.mix(List.of(looped), f -> new AudioPcm(ramp, ramp), 0, out, new float[out.length], 0, out.length);
        // Tick 2 of the loop replays the one-tick source, so offset 100 in it equals ramp[100].
        assertEquals(ramp[100], out[2 * AudioPcm.PER_TICK + 100], 1e-6f);

        looped.mute = true;
        // A muted track adds nothing, and the result drops to 0.
        assertEquals(0, AudioMixer.mix(List.of(looped), f -> new AudioPcm(ramp, ramp), 0, out, out, 0, out.length));
        // Tick 1.5 lies inside the clip from 0 to 2.
        assertTrue(AudioMixer.activeAt(List.of(track), 1.5));
    }

    @Test
    void overlapsCrossfadeAndDuckingRampsTheGameDown() {
        AudioTrack track = new AudioTrack("Music");
        track.clips.add(new AudioClip("a", 0, 10));
        track.clips.add(new AudioClip("b", 6, 10));
        // Clip a covers ticks 0 to 10 and b covers 6 to 16, so they overlap for 4 ticks, which is
        // both a's fade-out and b's fade-in.
        assertEquals(4, track.crossfadeOut(0), 1e-9);
        assertEquals(4, track.crossfadeIn(1), 1e-9);
        // An equal-power curve gives about 0.707 at the middle instead of the 0.5 of a linear
        // fade, so the summed power stays level.
        assertEquals(Math.sqrt(0.5), AudioMixer.crossfade(2, 10, 4, 0), 1e-6, "equal power at the middle of the ramp");

        float[] gains = AudioMixer.duckGains(List.of(track), 0.5f, 0, AudioMixer.DUCK_ATTACK * 2);
        // The gain drops from 1 toward 0.5 in DUCK_ATTACK equal steps of 0.5 / DUCK_ATTACK, and
        // the first entry has already taken one step.
        assertEquals(1f - 0.5f / AudioMixer.DUCK_ATTACK, gains[0], 1e-6f);
        assertEquals(0.5f, gains[AudioMixer.DUCK_ATTACK + 5], 1e-6f, "fully ducked after the attack");
    }
}
