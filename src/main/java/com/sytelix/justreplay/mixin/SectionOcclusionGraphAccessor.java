package com.sytelix.justreplay.mixin;

import net.minecraft.client.renderer.SectionOcclusionGraph;
import net.minecraft.client.renderer.ViewArea;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read access to the view area of a {@link SectionOcclusionGraph}. */
@Mixin(SectionOcclusionGraph.class)
public interface SectionOcclusionGraphAccessor {
    /**
     * Reads the graph's own view area reference directly from the graph.
     */
    @Accessor("viewArea") ViewArea justreplay$viewArea();
}
