// Stand-in for the host's WeighedSoundEvents: a plain placeholder written from the mod's calls.
package net.minecraft.client.sounds;

public class WeighedSoundEvents {
}
