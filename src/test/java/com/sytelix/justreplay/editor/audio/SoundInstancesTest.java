/*
 * Tests the sound instances that feed the host's sound engine. One streams a mix pushed into a
 * MixStream: it plays at its pitch and ends when stopped. The other wraps an existing sound and
 * scales only its volume. The stream test pushes two ticks of samples, ticks the manager once at
 * pitch 2, and reads what is left.
 */
package com.sytelix.justreplay.editor.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

import org.junit.jupiter.api.Test;

class SoundInstancesTest {

    @Test
    void mixIsStreamedAtItsPitchUntilStopped() {
        MixStream stream = new MixStream();
        MixSoundInstance mix = new MixSoundInstance(stream);
        SoundManager manager = new SoundManager();
        assertEquals(SoundEngine.PlayResult.STARTED, manager.play(mix));

        // Two ticks of a rendered track; at pitch 2 the engine takes both in one tick.
        short[] track = new short[AudioPcm.PER_TICK * 2 * 2];
        Arrays.fill(track, (short) 1000);
        stream.push(track);
        mix.setPitch(2f);
        manager.tick(false);
        // Pitch 2 takes both pushed ticks in one engine tick, so the next sample read is 0.
        assertEquals(0, stream.read(4).getShort(), "the whole track was played, silence follows");

        mix.stopMix();
        // stopMix takes effect on the next manager tick, after which the instance is no longer
        // active.
        manager.tick(false);
        assertFalse(manager.isActive(mix));
    }

    @Test
    void scaledSoundIsTheSameSoundAtTheGain() {
        SoundInstance step = new SimpleSoundInstance(Identifier.withDefaultNamespace("block.stone.step"),
                SoundSource.BLOCKS, 0.8f, 1f, SoundInstance.createUnseededRandom(), false, 0,
                SoundInstance.Attenuation.LINEAR, 1, 2, 3, false);
        SoundInstance scaled = new ScaledSoundInstance(step, 0.5f);
        // The wrapped volume of 0.8 times the gain of 0.5 gives 0.4.
        assertEquals(0.4f, scaled.getVolume(), 1e-6f);
        assertEquals(SoundSource.BLOCKS, scaled.getSource());
        assertEquals(step.getIdentifier(), scaled.getIdentifier());
        // The position is passed through from the wrapped sound, built at 1, 2, 3.
        assertEquals(2.0, scaled.getY());
    }
}
