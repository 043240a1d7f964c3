// Stand-in for the host's AvatarRenderState: a player-shaped entity as extracted, written from the mod's calls.
package net.minecraft.client.renderer.entity.state;

/**
 * Empty here; the game's class holds the player's skin and model details.
 */
public class AvatarRenderState extends ArmedEntityRenderState {
}
