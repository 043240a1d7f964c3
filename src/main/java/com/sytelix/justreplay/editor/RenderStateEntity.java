package com.sytelix.justreplay.editor;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

/**
 * Gives access to the Entity each EntityRenderState was extracted from.
 */
public interface RenderStateEntity {
    Entity justreplay$entity();

    void justreplay$setEntity(Entity entity);

    /**
     * The cast throws ClassCastException if the state does not implement this interface.
     */
    static Entity of(EntityRenderState state) {
        return ((RenderStateEntity) state).justreplay$entity();
    }
}
