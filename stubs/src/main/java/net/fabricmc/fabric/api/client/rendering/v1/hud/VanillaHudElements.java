// Stand-in for the host's VanillaHudElements: a plain placeholder written from the mod's calls.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

public class VanillaHudElements {
}
