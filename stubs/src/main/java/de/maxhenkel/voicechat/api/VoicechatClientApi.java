// Stand-in for Simple Voice Chat's client API: the voice chat's settings on this client, written from the mod's calls.
package de.maxhenkel.voicechat.api;

public class VoicechatClientApi extends VoicechatApi {
    private final double voiceChatDistance;

    public VoicechatClientApi(double voiceChatDistance) {
        this.voiceChatDistance = voiceChatDistance;
    }

    public double getVoiceChatDistance() {
        return voiceChatDistance;
    }
}
