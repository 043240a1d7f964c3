/*
 * Wraps another SoundInstance so the engine plays it at a scaled volume without changing the
 * wrapped sound. Only getVolume differs. Every other getter, resolve included, forwards to the
 * wrapped sound on each call, so changes to its position, pitch or sound show through.
 */
package com.sytelix.justreplay.editor.audio;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/**
 * A game sound played with its volume multiplied by a gain; everything else is read from the
 * wrapped sound, which also resolves the sound.
 */
final class ScaledSoundInstance implements SoundInstance {

    /**
     * This class implements only SoundInstance, so it is not a TickableSoundInstance even when the
     * wrapped one is.
     */
    private final SoundInstance sound;
    /**
     * Multiplier on the wrapped volume: a volume of 0.8 with gain 0.5 plays at 0.4.
     */
    private final float gain;

    ScaledSoundInstance(SoundInstance sound, float gain) {
        this.sound = sound;
        this.gain = gain;
    }

    @Override
    public float getVolume() {
        return sound.getVolume() * gain;
    }

    @Override
    public Identifier getIdentifier() {
        return sound.getIdentifier();
    }

    @Override
    public WeighedSoundEvents resolve(SoundManager manager) {
        return sound.resolve(manager);
    }

    @Override
    public Sound getSound() {
        // Returns whatever Sound the wrapped instance holds after its own resolve, so both agree
        // on what plays.
        return sound.getSound();
    }

    @Override
    public SoundSource getSource() {
        return sound.getSource();
    }

    @Override
    public boolean isLooping() {
        return sound.isLooping();
    }

    @Override
    public boolean isRelative() {
        return sound.isRelative();
    }

    @Override
    public int getDelay() {
        return sound.getDelay();
    }

    @Override
    public float getPitch() {
        return sound.getPitch();
    }

    @Override
    public double getX() {
        return sound.getX();
    }

    @Override
    public double getY() {
        return sound.getY();
    }

    @Override
    public double getZ() {
        return sound.getZ();
    }

    @Override
    public Attenuation getAttenuation() {
        return sound.getAttenuation();
    }
}
