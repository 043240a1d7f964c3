// Stand-in for the host's RenderType: a render setup under a name, written from the mod's calls.
package net.minecraft.client.renderer.rendertype;

public class RenderType {
    private RenderType() {
    }

    /**
     * Name and setup are dropped; the game's render type keeps both.
     */
    public static RenderType create(String name, RenderSetup setup) {
        return new RenderType();
    }
}
