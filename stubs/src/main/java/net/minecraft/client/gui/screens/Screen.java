// Stand-in for the host's Screen: a plain placeholder written from the mod's calls.
package net.minecraft.client.gui.screens;

public class Screen {
}
