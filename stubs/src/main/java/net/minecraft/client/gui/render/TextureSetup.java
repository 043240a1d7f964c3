// Stand-in for the host's TextureSetup: a plain placeholder written from the mod's calls.
package net.minecraft.client.gui.render;

public class TextureSetup {
}
