// Stand-in for the host's ClientAsset: a client-side resource reference, written from the mod's calls.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
    Identifier id();

    /** A texture: its id and the path of its image. */
    record ResourceTexture(Identifier id, Identifier texturePath) implements ClientAsset {
    }
}
