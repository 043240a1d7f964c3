// Stand-in for the host's CharacterEvent: a plain placeholder written from the mod's calls.
package net.minecraft.client.input;

public class CharacterEvent {
}
