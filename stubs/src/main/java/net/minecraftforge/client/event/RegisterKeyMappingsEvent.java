// Stand-in for the host's RegisterKeyMappingsEvent: a plain placeholder written from the mod's calls.
package net.minecraftforge.client.event;

public class RegisterKeyMappingsEvent {
}
