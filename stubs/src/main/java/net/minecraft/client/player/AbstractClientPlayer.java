// Stand-in for the host's AbstractClientPlayer: a player as the client knows it, with its skin, written from the mod's calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public abstract class AbstractClientPlayer extends Player {
    /** The stand-in downloads no skins: every player wears the default one. */
    private static final Identifier DEFAULT_TEXTURE = Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");
    private static final PlayerSkin DEFAULT_SKIN = new PlayerSkin(
            new ClientAsset.ResourceTexture(DEFAULT_TEXTURE, DEFAULT_TEXTURE), null, null, PlayerModelType.WIDE, false);

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    public PlayerSkin getSkin() {
        return DEFAULT_SKIN;
    }

    /** The factor on the field of view from the player's speed and effects (none here), as the loader lets it change. */
    public float getFieldOfViewModifier() {
        return stubs.launch.LoaderHooks.get().fovModifier(1.0F);
    }
}
