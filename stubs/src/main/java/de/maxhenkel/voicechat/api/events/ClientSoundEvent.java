// Stand-in for Simple Voice Chat's ClientSoundEvent: a frame of this client's own microphone, written from the mod's calls.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatClientApi;

public class ClientSoundEvent {
    private final VoicechatClientApi voicechat;
    private final short[] rawAudio;

    public ClientSoundEvent(VoicechatClientApi voicechat, short[] rawAudio) {
        this.voicechat = voicechat;
        this.rawAudio = rawAudio;
    }

    public VoicechatClientApi getVoicechat() {
        return voicechat;
    }

    public short[] getRawAudio() {
        return rawAudio;
    }
}
