// Stand-in for the host's Font: a plain placeholder written from the mod's calls.
package net.minecraft.client.gui;

public class Font {
}
