/*
 * Captures the sounds and level events the client plays for its own player and passes each to the
 * recorder as a packet. Both injections run at HEAD, before the effect plays, and compare the
 * source with the local player by identity.
 */
package com.sytelix.justreplay.mixin;

import com.sytelix.justreplay.record.Recorder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Records the sounds and level events the local player makes on its own client. The server does
 * not send those back to the player that caused them, so they never pass through the connection;
 * {@link Recorder#recordLocalEffect} writes each as the clientbound packet that would carry it.
 */
@Mixin(ClientLevel.class)
public abstract class ClientLevelLocalEffectMixin {
    @Inject(method = "playSeededSound", at = @At("HEAD"))
    private void justreplay$localSound(Entity source, double x, double y, double z, SoundEvent sound,
            SoundSource category, float volume, float pitch, long seed, CallbackInfo ci) {
        // A null source or any other entity is skipped; only effects the local player itself
        // caused are recorded here.
        if (source != null && source == Minecraft.getInstance().player) {
            // All arguments go into the packet unchanged, including volume, pitch and seed.
            Recorder.recordLocalEffect(new ClientboundSoundPacket(sound, category, x, y, z, volume, pitch, seed));
        }
    }

    @Inject(method = "levelEvent", at = @At("HEAD"))
    private void justreplay$localLevelEvent(Entity source, int type, BlockPos pos, int data, CallbackInfo ci) {
        if (source != null && source == Minecraft.getInstance().player) {
            // Type, position and data are copied as given into the level-event packet.
            Recorder.recordLocalEffect(new ClientboundLevelEventPacket(type, pos, data));
        }
    }
}
