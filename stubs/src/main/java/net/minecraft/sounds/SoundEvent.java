// Stand-in for the host's SoundEvent: a sound by its id, written from the mod's calls.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location) {
}
