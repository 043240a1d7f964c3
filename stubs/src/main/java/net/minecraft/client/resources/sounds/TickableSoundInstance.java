// Stand-in for the host's TickableSoundInstance: a plain placeholder written from the mod's calls.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance {
}
