package com.sytelix.justreplay.mixin;

import com.sytelix.justreplay.editor.RenderStateEntity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Stores the source entity on its render state, so render hooks that only
 * receive the state can find the entity it came from.
 */
@Mixin(EntityRenderState.class)
public abstract class EntityRenderStateMixin implements RenderStateEntity {

    /**
     * Null until set. The hooks here treat a null entity as having nothing to edit.
     */
    @Unique private Entity justreplay$entity;

    @Override
    public Entity justreplay$entity() {
        return justreplay$entity;
    }

    @Override
    public void justreplay$setEntity(Entity entity) {
        this.justreplay$entity = entity;
    }
}
