// Stand-in for the host's PlayerSkin: the textures and model a player renders with, written from the mod's calls.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

public record PlayerSkin(ClientAsset.ResourceTexture body, ClientAsset.ResourceTexture cape,
        ClientAsset.ResourceTexture elytra, PlayerModelType model, boolean secure) {
}
