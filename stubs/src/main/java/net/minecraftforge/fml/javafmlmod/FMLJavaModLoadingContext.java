// Stand-in for the host's FMLJavaModLoadingContext: a plain placeholder written from the mod's calls.
package net.minecraftforge.fml.javafmlmod;

public class FMLJavaModLoadingContext {
}
