/*
 * Accessor returning the entity data's private itemsById array, the data items looked up by id.
 */
package com.sytelix.justreplay.mixin;

import net.minecraft.network.syncher.SynchedEntityData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SynchedEntityData.class)
public interface SynchedEntityDataAccessor {
    @Accessor("itemsById") SynchedEntityData.DataItem<?>[] justreplay$getItemsById();
}
