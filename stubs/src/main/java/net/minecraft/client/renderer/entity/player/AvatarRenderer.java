// Stand-in for the host's AvatarRenderer: renders players with their model, written from the mod's calls.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;

public class AvatarRenderer extends LivingEntityRenderer {
    private final PlayerModel model = new PlayerModel();

    public PlayerModel getModel() {
        return model;
    }
}
