// Stand-in for the host's JOrbisAudioStream: a plain placeholder written from the mod's calls.
package net.minecraft.client.sounds;

public class JOrbisAudioStream {
}
