// Stand-in for the host's MissingTextureAtlasSprite: a plain placeholder written from the mod's calls.
package net.minecraft.client.renderer.texture;

public class MissingTextureAtlasSprite {
}
