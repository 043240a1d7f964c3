// Stand-in for the host's ViewArea: a plain placeholder written from the mod's calls.
package net.minecraft.client.renderer;

public class ViewArea {
}
