// Stand-in for Simple Voice Chat's VoicechatPlugin: a plugin the voice chat initializes and lets register events, written from the mod's calls.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;

public interface VoicechatPlugin {
    String getPluginId();

    void initialize(VoicechatApi api);

    void registerEvents(EventRegistration registration);
}
