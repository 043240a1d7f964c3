// Stand-in for the host's EditBox: a plain placeholder written from the mod's calls.
package net.minecraft.client.gui.components;

public class EditBox {
}
