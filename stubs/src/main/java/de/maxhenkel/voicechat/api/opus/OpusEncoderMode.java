// Stand-in for the host's OpusEncoderMode: a plain placeholder written from the mod's calls.
package de.maxhenkel.voicechat.api.opus;

public class OpusEncoderMode {
}
