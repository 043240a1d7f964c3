// Stand-in for the host's SoundEvents: the sound events the mod names, written from the mod's calls.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public class SoundEvents {
    public static final SoundEvent NOTE_BLOCK_BELL = new SoundEvent(Identifier.withDefaultNamespace("block.note_block.bell"));
}
