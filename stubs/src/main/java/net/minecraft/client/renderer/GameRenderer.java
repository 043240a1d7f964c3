// Stand-in for the host's GameRenderer: a plain placeholder written from the mod's calls.
package net.minecraft.client.renderer;

public class GameRenderer {
}
