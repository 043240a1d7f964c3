// Stand-in for the host's FabricLoader: a plain placeholder written from the mod's calls.
package net.fabricmc.loader.api;

public class FabricLoader {
}
