// Stand-in for Simple Voice Chat's OpusEncoderMode: what the encoder is tuned for, written from the mod's calls.
package de.maxhenkel.voicechat.api.opus;

public enum OpusEncoderMode {
    VOIP
}
