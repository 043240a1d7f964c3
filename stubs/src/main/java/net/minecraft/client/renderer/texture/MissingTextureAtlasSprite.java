// Stand-in for the host's MissingTextureAtlasSprite: the id of the missing texture, written from the mod's calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class MissingTextureAtlasSprite {
    private static final Identifier LOCATION = Identifier.withDefaultNamespace("missingno");

    public static Identifier getLocation() {
        return LOCATION;
    }
}
