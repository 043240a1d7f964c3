// Stand-in for the host's ForgeVoicechatPlugin: a plain placeholder written from the mod's calls.
package de.maxhenkel.voicechat.api;

public @interface ForgeVoicechatPlugin {
}
