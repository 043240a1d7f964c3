// Stand-in for the host's EntityBoundSoundInstance: a plain placeholder written from the mod's calls.
package net.minecraft.client.resources.sounds;

public class EntityBoundSoundInstance {
}
