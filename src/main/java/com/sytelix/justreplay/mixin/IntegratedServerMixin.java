/*
 * Two ModifyVariable hooks catch int locals as tickServer stores them and replace each with 2 when
 * ReplaySession identifies this integrated server as the replay host.
 */
package com.sytelix.justreplay.mixin;

import com.sytelix.justreplay.replay.ReplaySession;

import net.minecraft.client.server.IntegratedServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Forces a view and simulation distance of 2 while the replay host server ticks.
 */
@Mixin(IntegratedServer.class)
public abstract class IntegratedServerMixin {
    @ModifyVariable(method = "tickServer", at = @At("STORE"), ordinal = 0)
    private int justreplay$hostViewDistance(int value) {
        return ReplaySession.isHostServer((IntegratedServer)(Object)this) ? 2 : value;
    }

    /**
     * Ordinal 1 picks the second stored int local, so the order of stores inside tickServer
     * decides which value each hook sees.
     */
    @ModifyVariable(method = "tickServer", at = @At("STORE"), ordinal = 1)
    private int justreplay$hostSimulationDistance(int value) {
        return ReplaySession.isHostServer((IntegratedServer)(Object)this) ? 2 : value;
    }
}
