// Stand-in for the host's LevelRenderer: section state and the render tick count, drawing nothing, written from the mod's calls.
package net.minecraft.client.renderer;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

public class LevelRenderer {
    private final ViewArea viewArea = new ViewArea();
    private final SectionOcclusionGraph sectionOcclusionGraph = new SectionOcclusionGraph();
    private final ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections = new ObjectArrayList<>();
    private int ticks;

    public LevelRenderer() {
        sectionOcclusionGraph.waitAndReset(viewArea);
    }

    public void tick() {
        ticks++;
    }

    /** No sections are built headless, so none is ever waiting. */
    public boolean hasRenderedAllSections() {
        return true;
    }
}
