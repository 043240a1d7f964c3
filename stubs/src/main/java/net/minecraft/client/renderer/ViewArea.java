// Stand-in for the host's ViewArea: the grid of chunk sections around the camera, written from the mod's calls.
package net.minecraft.client.renderer;

public class ViewArea {
}
