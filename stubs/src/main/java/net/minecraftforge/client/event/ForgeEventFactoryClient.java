// Stand-in for Forge's ForgeEventFactoryClient: the client events the host fires from its own code, written from the mod's calls (a mixin hooks after it).
package net.minecraftforge.client.event;

import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;

public final class ForgeEventFactoryClient {
    private ForgeEventFactoryClient() {
    }

    /** The GUI layers' order is final; no listener of the mod reorders them. */
    public static void onComputeLayerOrder(ForgeLayeredDraw root) {
    }
}
