// Stand-in for the host's EntityRenderState: an entity as extracted for a frame, written from the mod's calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;

/**
 * Only the name tag here; the game's class also holds position, type and more.
 */
public class EntityRenderState {
    /** The name drawn above the entity; null when none is shown. */
    public Component nameTag;
}
