/*
 * Exposes the Netty channel behind a network connection.
 */
package com.sytelix.justreplay.mixin;

import io.netty.channel.Channel;

import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Connection.class)
public interface ConnectionAccessor {

    /**
     * Reads the connection's channel field.
     */
    @Accessor("channel")
    Channel justreplay$getChannel();
}
