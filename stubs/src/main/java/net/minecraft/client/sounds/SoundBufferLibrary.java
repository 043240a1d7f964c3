// Stand-in for the host's SoundBufferLibrary: a plain placeholder written from the mod's calls.
package net.minecraft.client.sounds;

public class SoundBufferLibrary {
}
