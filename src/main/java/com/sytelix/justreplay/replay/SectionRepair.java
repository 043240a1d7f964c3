package com.sytelix.justreplay.replay;

import com.sytelix.justreplay.JustReplay;
import com.sytelix.justreplay.mixin.LevelRendererSectionsAccessor;
import com.sytelix.justreplay.mixin.SectionOcclusionGraphAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SectionOcclusionGraph;
import net.minecraft.client.renderer.ViewArea;

/**
 * While a replay runs, checked before every frame: when the section occlusion
 * graph points at a view area other than the level renderer's current one,
 * the graph is reset on the current area and the visible sections are cleared.
 */
public final class SectionRepair {

    private SectionRepair() {
    }

    /**
     * Runs only while playback is RUNNING and a level is loaded.
     */
    public static void beforeFrame(Minecraft mc) {
        if (!ReplaySession.isRunning() || mc.level == null) {
            return;
        }
        LevelRendererSectionsAccessor renderer = (LevelRendererSectionsAccessor) mc.levelRenderer;
        ViewArea area = renderer.justreplay$viewArea();
        SectionOcclusionGraph graph = renderer.justreplay$graph();
        // Nothing to do when either part is missing or the graph already uses the current area.
        if (area == null || graph == null || ((SectionOcclusionGraphAccessor) graph).justreplay$viewArea() == area) {
            return;
        }
        // The visible sections listed before the reset came from the old area, so they are cleared
        // after the graph is reset.
        graph.waitAndReset(area);
        renderer.justreplay$visibleSections().clear();
        // Logs only the first five repairs. The counter is static and never reset.
        if (repairs++ < 5) {
            JustReplay.LOGGER.info("Level renderer sections were left on a released grid by another view; reset on the current one");
        }
    }

    private static int repairs;
}
