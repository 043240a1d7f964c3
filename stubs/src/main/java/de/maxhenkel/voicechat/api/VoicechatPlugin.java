// Stand-in for the host's VoicechatPlugin: a plain placeholder written from the mod's calls.
package de.maxhenkel.voicechat.api;

public interface VoicechatPlugin {
}
