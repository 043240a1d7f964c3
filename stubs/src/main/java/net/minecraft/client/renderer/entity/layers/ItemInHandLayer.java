// Stand-in for the host's ItemInHandLayer: draws held items (here nothing), written from the mod's calls.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

public class ItemInHandLayer {
    /**
     * Draws no item, unlike the host's, which submits the held item.
     */
    protected void submitArmWithItem(ArmedEntityRenderState state, ItemStackRenderState itemStackState,
                                     ItemStack itemStack, HumanoidArm arm, PoseStack poseStack,
                                     SubmitNodeCollector submitNodeCollector, int light) {
    }
}
