// Stand-in for the host's AbstractSoundInstance: a plain placeholder written from the mod's calls.
package net.minecraft.client.resources.sounds;

public class AbstractSoundInstance {
}
