// Stand-in for the host's HumanoidModel: the parts of a humanoid body, posed per frame, written from the mod's calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

/**
 * setupAnim poses nothing here; the game's poses the limbs from the state.
 */
public class HumanoidModel<T extends EntityRenderState> {
    public final ModelPart head = new ModelPart();
    public final ModelPart hat = new ModelPart();
    public final ModelPart body = new ModelPart();
    public final ModelPart rightArm = new ModelPart();
    public final ModelPart leftArm = new ModelPart();
    public final ModelPart rightLeg = new ModelPart();
    public final ModelPart leftLeg = new ModelPart();

    /** Poses the parts for the state. */
    public void setupAnim(T state) {
    }
}
