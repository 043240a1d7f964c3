// Stand-in for the host's OpusEncoder: a plain placeholder written from the mod's calls.
package de.maxhenkel.voicechat.api.opus;

public class OpusEncoder {
}
