// Stand-in for Fabric API's LevelRenderContext: what a level render listener gets, written from the mod's calls.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;

public record LevelRenderContext(PoseStack poseStack) {
}
