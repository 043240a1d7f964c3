// Stand-in for the host's AudioStream: a plain placeholder written from the mod's calls.
package net.minecraft.client.sounds;

public interface AudioStream {
}
