/*
 * Rewrites the int argument of setViewDistance and setSimulationDistance at the head of each
 * method, so the whole method body sees 2 when the shadowed server is the replay host. Other
 * servers pass their requested value through untouched.
 */
package com.sytelix.justreplay.mixin;

import com.sytelix.justreplay.replay.ReplaySession;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Forces a view and simulation distance of 2 on the player list of the replay host server.
 */
@Mixin(PlayerList.class)
public abstract class PlayerListMixin {
    @Shadow @Final private MinecraftServer server;

    /**
     * argsOnly limits the hook to the method's parameter, so the value is replaced before any
     * vanilla code reads it; a request of 12 on the host becomes 2.
     */
    @ModifyVariable(method = "setViewDistance", at = @At("HEAD"), argsOnly = true)
    private int justreplay$hostViewDistance(int value) {
        return ReplaySession.isHostServer(this.server) ? 2 : value;
    }

    @ModifyVariable(method = "setSimulationDistance", at = @At("HEAD"), argsOnly = true)
    private int justreplay$hostSimulationDistance(int value) {
        return ReplaySession.isHostServer(this.server) ? 2 : value;
    }
}
