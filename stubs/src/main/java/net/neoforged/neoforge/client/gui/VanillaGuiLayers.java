// Stand-in for the host's VanillaGuiLayers: a plain placeholder written from the mod's calls.
package net.neoforged.neoforge.client.gui;

public class VanillaGuiLayers {
}
