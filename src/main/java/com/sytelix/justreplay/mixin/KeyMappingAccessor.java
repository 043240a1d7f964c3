/*
 * Accessor interface exposing the InputConstants.Key that a KeyMapping is currently bound to, read
 * from its private key field through a generated getter.
 */
package com.sytelix.justreplay.mixin;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(KeyMapping.class)
public interface KeyMappingAccessor {
    @Accessor("key") public InputConstants.Key justreplay$getKey();
}
