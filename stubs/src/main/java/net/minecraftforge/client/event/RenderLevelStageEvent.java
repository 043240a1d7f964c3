// Stand-in for Forge's RenderLevelStageEvent: stages of the level render, each with its own bus, written from the mod's calls.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraftforge.eventbus.api.bus.EventBus;

public abstract class RenderLevelStageEvent {
    private final PoseStack poseStack;

    protected RenderLevelStageEvent(PoseStack poseStack) {
        this.poseStack = poseStack;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    /** After the translucent blocks. */
    public static class AfterTranslucentBlocks extends RenderLevelStageEvent {
        public static final EventBus<AfterTranslucentBlocks> BUS = new EventBus<>();

        public AfterTranslucentBlocks(PoseStack poseStack) {
            super(poseStack);
        }
    }

    /** After the translucent particles, the end of the main pass. */
    public static class AfterTranslucentParticles extends RenderLevelStageEvent {
        public static final EventBus<AfterTranslucentParticles> BUS = new EventBus<>();

        public AfterTranslucentParticles(PoseStack poseStack) {
            super(poseStack);
        }
    }
}
