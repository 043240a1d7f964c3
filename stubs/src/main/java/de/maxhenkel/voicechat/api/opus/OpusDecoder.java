// Stand-in for Simple Voice Chat's OpusDecoder: Opus packets to 48 kHz mono frames through Concentus, written from the mod's calls.
package de.maxhenkel.voicechat.api.opus;

import io.github.jaredmdobson.concentus.OpusException;

import java.util.Arrays;

public class OpusDecoder {
    /** The longest frame Opus holds: 120 ms at 48 kHz. */
    private static final int MAX_FRAME = 5760;

    private final io.github.jaredmdobson.concentus.OpusDecoder decoder;

    public OpusDecoder() {
        try {
            decoder = new io.github.jaredmdobson.concentus.OpusDecoder(48000, 1);
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }

    public short[] decode(byte[] data) {
        short[] pcm = new short[MAX_FRAME];
        try {
            // Null data throws here; Simple Voice Chat's decoder takes null as a lost packet and
            // conceals it.
            int samples = decoder.decode(data, 0, data.length, pcm, 0, MAX_FRAME, false);
            return Arrays.copyOf(pcm, samples);
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Concentus holds no native memory: nothing to free. */
    public void close() {
    }
}
