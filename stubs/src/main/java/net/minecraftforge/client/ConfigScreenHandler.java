// Stand-in for the host's ConfigScreenHandler: a plain placeholder written from the mod's calls.
package net.minecraftforge.client;

public class ConfigScreenHandler {
}
