/*
 * The generated getters return the renderer's own field references. The view area, occlusion graph
 * and section list read through them are the live instances the renderer uses, not copies.
 */
package com.sytelix.justreplay.mixin;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SectionOcclusionGraph;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read access to the level renderer's view area, occlusion graph and visible sections. */
@Mixin(LevelRenderer.class)
public interface LevelRendererSectionsAccessor {
    @Accessor("viewArea") ViewArea justreplay$viewArea();
    @Accessor("sectionOcclusionGraph") SectionOcclusionGraph justreplay$graph();
    /**
     * This is the renderer's own mutable ObjectArrayList of render sections, so any change made to
     * it changes what the renderer holds.
     */
    @Accessor("visibleSections") ObjectArrayList<SectionRenderDispatcher.RenderSection> justreplay$visibleSections();
}
