// Stand-in for the host's LevelRenderEvents: a plain placeholder written from the mod's calls.
package net.fabricmc.fabric.api.client.rendering.v1.level;

public class LevelRenderEvents {
}
