// Stand-in for the host's FMLLoader: a plain placeholder written from the mod's calls.
package net.neoforged.fml.loading;

public class FMLLoader {
}
