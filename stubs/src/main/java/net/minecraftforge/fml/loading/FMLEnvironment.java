// Stand-in for Forge's FMLEnvironment: the physical side, written from the mod's calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    /** Set by the launch; the client by default. */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
