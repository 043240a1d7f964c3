// Stand-in for Simple Voice Chat's VoicechatApi: makes Opus encoders and decoders (Concentus), written from the mod's calls.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoderMode;

public class VoicechatApi {
    public OpusEncoder createEncoder(OpusEncoderMode mode) {
        return new OpusEncoder(mode);
    }

    public OpusDecoder createDecoder() {
        return new OpusDecoder();
    }
}
