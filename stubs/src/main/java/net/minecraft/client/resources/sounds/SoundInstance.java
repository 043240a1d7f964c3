// Stand-in for the host's SoundInstance: a sound to play, where and how loud, written from the mod's calls.
package net.minecraft.client.resources.sounds;

import java.util.Random;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    static Random createUnseededRandom() {
        return new Random();
    }

    Identifier getIdentifier();

    /** Picks the sound to play; null when the id names no sound. */
    WeighedSoundEvents resolve(SoundManager manager);

    Sound getSound();

    SoundSource getSource();

    boolean isLooping();

    boolean isRelative();

    int getDelay();

    float getVolume();

    float getPitch();

    double getX();

    double getY();

    double getZ();

    Attenuation getAttenuation();

    /** The stream the engine plays: the sound's file from the library. */
    default CompletableFuture<AudioStream> getStream(SoundBufferLibrary soundBuffers, Sound sound, boolean looping) {
        return soundBuffers.getStream(sound.getPath(), looping);
    }

    enum Attenuation {
        NONE,
        LINEAR
    }
}
