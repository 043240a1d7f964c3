/*
 * Starts the client side on the Fabric loader. It forces a fixed set of classes to load and run
 * their static initializers, then registers the client events through FabricClientEvents.
 */
package com.sytelix.justreplay.fabric;

import com.sytelix.justreplay.compat.ReplayCompat;
import com.sytelix.justreplay.editor.PathRenderer;
import com.sytelix.justreplay.editor.SkinLibrary;
import com.sytelix.justreplay.editor.audio.AudioPlayer;
import com.sytelix.justreplay.editor.fx.FxEngine;
import com.sytelix.justreplay.editor.model.ModelRenderer;
import com.sytelix.justreplay.editor.overlay.OverlayRenderer;
import com.sytelix.justreplay.gui.EntityTool;
import com.sytelix.justreplay.gui.OverlayPlacementTool;
import com.sytelix.justreplay.gui.PlacementTool;

import net.fabricmc.api.ClientModInitializer;

/**
 * Client entry point for the Fabric loader.
 */
public final class JustReplayFabric implements ClientModInitializer {
    /**
     * Classes loaded and initialized at client start, before the client events are registered.
     */
    private static final Class<?>[] PRELOADED = {
        ReplayCompat.Events.class,
        PathRenderer.class, SkinLibrary.class, AudioPlayer.class, FxEngine.class,
        ModelRenderer.class, OverlayRenderer.class,
        EntityTool.class, OverlayPlacementTool.class, PlacementTool.class
    };

    @Override
    public void onInitializeClient() {
        for (Class<?> type : PRELOADED) {
            try {
                // Passing true runs the static initializers, which a class literal alone does not
                // do, and each class's own loader is used.
                Class.forName(type.getName(), true, type.getClassLoader());
            } catch (ClassNotFoundException e) {
                // Rethrown unchecked, so client start fails instead of going on without that
                // class.
                throw new IllegalStateException(e);
            }
        }
        FabricClientEvents.register();
    }
}
