/*
 * Gives read access to the boss health overlay's map of active boss events, keyed by UUID.
 */
package com.sytelix.justreplay.mixin;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.LerpingBossEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the active boss bars.
 */
@Mixin(BossHealthOverlay.class)
public interface BossHealthOverlayAccessor {

    /**
     * Returns the overlay's own map field.
     */
    @Accessor("events")
    Map<UUID, LerpingBossEvent> justreplay$getEvents();
}
