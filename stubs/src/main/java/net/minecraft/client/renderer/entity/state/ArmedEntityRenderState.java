// Stand-in for the host's ArmedEntityRenderState: an entity that holds items, as extracted, written from the mod's calls.
package net.minecraft.client.renderer.entity.state;

/**
 * Empty here; the game's class holds the held items and main arm.
 */
public class ArmedEntityRenderState extends LivingEntityRenderState {
}
