// Stand-in for the host's AbstractClientPlayer: a player as the client knows it, with its skin, written from the mod's calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public abstract class AbstractClientPlayer extends Player {
    /** The stand-in downloads no skins: every player wears the default one, a blank image. */
    private static final Identifier DEFAULT_TEXTURE = Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");
    private static final PlayerSkin DEFAULT_SKIN = new PlayerSkin(
            new ClientAsset.ResourceTexture(DEFAULT_TEXTURE, DEFAULT_TEXTURE), null, null, PlayerModelType.WIDE, false);

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** The default skin; its texture (a blank 64x64 image) is registered the first time a skin is asked for, as a downloaded skin would be. */
    public PlayerSkin getSkin() {
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        if (textures.getTexture(DEFAULT_TEXTURE) == null) {
            textures.register(DEFAULT_TEXTURE, new DynamicTexture(() -> "Player skin", new NativeImage(64, 64, true)));
        }
        return DEFAULT_SKIN;
    }

    /** The factor on the field of view from the player's speed and effects (none here), as the loader lets it change. */
    public float getFieldOfViewModifier() {
        return stubs.launch.LoaderHooks.get().fovModifier(1.0F);
    }
}
