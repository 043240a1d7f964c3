// Stand-in for the host's FMLEnvironment: a plain placeholder written from the mod's calls.
package net.minecraftforge.fml.loading;

public class FMLEnvironment {
}
