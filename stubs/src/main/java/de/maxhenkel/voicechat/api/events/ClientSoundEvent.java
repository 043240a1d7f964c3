// Stand-in for the host's ClientSoundEvent: a plain placeholder written from the mod's calls.
package de.maxhenkel.voicechat.api.events;

public class ClientSoundEvent {
}
