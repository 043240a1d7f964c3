/*
 * Invoker interface that calls PlayerInfo's setGameMode, changing the GameType stored on a
 * client-side player entry.
 */
package com.sytelix.justreplay.mixin;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.level.GameType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(PlayerInfo.class)
public interface PlayerInfoAccessor {
    @Invoker("setGameMode") void justreplay$setGameMode(GameType gameMode);
}
