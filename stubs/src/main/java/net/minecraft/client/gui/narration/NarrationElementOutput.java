// Stand-in for the host's NarrationElementOutput: a plain placeholder written from the mod's calls.
package net.minecraft.client.gui.narration;

public class NarrationElementOutput {
}
