package com.sytelix.justreplay.fabric;

import com.sytelix.justreplay.client.hook.ClientHooks;
import com.sytelix.justreplay.compat.ReplayCompat;
import com.sytelix.justreplay.editor.fx.FxEngine;
import com.sytelix.justreplay.editor.overlay.OverlayRenderer;
import com.sytelix.justreplay.gui.EntityTool;
import com.sytelix.justreplay.gui.OverlayPlacementTool;
import com.sytelix.justreplay.gui.PlacementTool;

/**
 * Per-frame render hooks for the Fabric loader, one method per frame phase.
 */
public final class FabricRenderHooks {
    private FabricRenderHooks() {
    }

    /**
     * Start of a frame: the compat frame hooks, the client hooks, then the overlays and the
     * placement tools.
     */
    public static void onFramePre(float partialTick) {
        // The first compat hook runs before the client hooks and the main compat hook after them.
        // The overlays and tools come last.
        ReplayCompat.Events.onRenderFrameFirst(partialTick);
        ClientHooks.onFramePre(partialTick);
        ReplayCompat.Events.onRenderFrame(partialTick);
        OverlayRenderer.onRenderFrame();
        EntityTool.onRenderFrame();
        OverlayPlacementTool.onRenderFrame();
        PlacementTool.onRenderFrame();
    }

    /** End of a frame: the client hooks, then the effect engine's frame end. */
    public static void onFramePost(float partialTick) {
        // The client hooks finish before the effect engine ends its frame.
        ClientHooks.onFramePost(partialTick);
        FxEngine.onFrameEnd();
    }
}
