// Stand-in for the host's WeighedSoundEvents: the sounds under one sound event id, written from the mod's calls.
package net.minecraft.client.sounds;

import net.minecraft.resources.Identifier;

public class WeighedSoundEvents {
    /**
     * Both arguments are dropped here, while the game keeps them.
     */
    public WeighedSoundEvents(Identifier location, String subtitle) {
    }
}
