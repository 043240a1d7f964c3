// Stand-in for the host's SoundEvents: a plain placeholder written from the mod's calls.
package net.minecraft.sounds;

public class SoundEvents {
}
