// Stand-in for the host's PlayerModel: a humanoid model with the skin's outer layers, written from the mod's calls.
package net.minecraft.client.model.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerModel extends HumanoidModel<AvatarRenderState> {
    public final ModelPart jacket = new ModelPart();
    public final ModelPart leftSleeve = new ModelPart();
    public final ModelPart rightSleeve = new ModelPart();
    public final ModelPart leftPants = new ModelPart();
    public final ModelPart rightPants = new ModelPart();

    @Override
    public void setupAnim(AvatarRenderState state) {
        super.setupAnim(state);
    }
}
