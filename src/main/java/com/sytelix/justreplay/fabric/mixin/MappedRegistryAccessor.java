/*
 * Casting a MappedRegistry to this interface returns its internal byId list, so holders can be
 * looked up by numeric id.
 */
package com.sytelix.justreplay.fabric.mixin;

import it.unimi.dsi.fastutil.objects.ObjectList;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the dense id-ordered list backing a registry. */

@Mixin(MappedRegistry.class)
public interface MappedRegistryAccessor<T> {

    @Accessor("byId")
    ObjectList<Holder.Reference<T>> justreplay$getById();

}
