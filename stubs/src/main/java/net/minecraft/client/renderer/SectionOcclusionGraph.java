// Stand-in for the host's SectionOcclusionGraph: which sections are visible, on a view area, written from the mod's calls.
package net.minecraft.client.renderer;

public class SectionOcclusionGraph {
    private ViewArea viewArea;

    public void waitAndReset(ViewArea viewArea) {
        this.viewArea = viewArea;
    }
}
