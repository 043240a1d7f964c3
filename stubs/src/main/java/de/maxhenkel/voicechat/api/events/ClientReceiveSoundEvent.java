// Stand-in for the host's ClientReceiveSoundEvent: a plain placeholder written from the mod's calls.
package de.maxhenkel.voicechat.api.events;

public class ClientReceiveSoundEvent {
}
