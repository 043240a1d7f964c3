// Stand-in for the host's VoicechatApi: a plain placeholder written from the mod's calls.
package de.maxhenkel.voicechat.api;

public class VoicechatApi {
}
