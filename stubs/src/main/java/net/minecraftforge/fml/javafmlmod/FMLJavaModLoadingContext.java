// Stand-in for Forge's FMLJavaModLoadingContext: what a mod's constructor gets, written from the mod's calls.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.fml.ModContainer;

public class FMLJavaModLoadingContext {
    private final ModContainer container;

    public FMLJavaModLoadingContext(ModContainer container) {
        this.container = container;
    }

    public ModContainer getContainer() {
        return container;
    }
}
