// Stand-in for Simple Voice Chat's OpusEncoder: 48 kHz mono frames to Opus packets through Concentus, written from the mod's calls.
package de.maxhenkel.voicechat.api.opus;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusException;

import java.util.Arrays;

public class OpusEncoder {
    /** The largest packet Opus makes from one frame. */
    private static final int MAX_PACKET = 1275;

    private final io.github.jaredmdobson.concentus.OpusEncoder encoder;

    public OpusEncoder(OpusEncoderMode mode) {
        try {
            encoder = new io.github.jaredmdobson.concentus.OpusEncoder(48000, 1, switch (mode) {
                case VOIP -> OpusApplication.OPUS_APPLICATION_VOIP;
            });
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One frame (e.g. 960 samples, 20 ms) to one packet. */
    public byte[] encode(short[] pcm) {
        byte[] packet = new byte[MAX_PACKET];
        try {
            int length = encoder.encode(pcm, 0, pcm.length, packet, 0, packet.length);
            return Arrays.copyOf(packet, length);
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Concentus holds no native memory: nothing to free. */
    public void close() {
    }
}
