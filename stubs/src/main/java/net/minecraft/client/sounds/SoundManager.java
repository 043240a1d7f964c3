// Stand-in for the host's SoundManager: a plain placeholder written from the mod's calls.
package net.minecraft.client.sounds;

public class SoundManager {
}
