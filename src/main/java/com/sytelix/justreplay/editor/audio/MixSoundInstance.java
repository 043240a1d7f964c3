/*
 * Feeds an already-rendered mix to the game's sound engine as one streamed sound. resolve gives
 * the engine a streaming Sound under the mix's own location, and both stream getters return the
 * same MixStream. The instance keeps playing until stopMix sets the flag that isStopped reports.
 * Pitch is changed from outside through setPitch, not in tick.
 */
package com.sytelix.justreplay.editor.audio;

import com.sytelix.justreplay.JustReplay;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.valueproviders.ConstantFloat;

/**
 * The sound engine's side of a {@link MixStream}: plays the rendered mix at the listener, on the
 * master channel, which {@link AudioPlayer#onPlaySound} never scales or drops.
 */
final class MixSoundInstance extends AbstractSoundInstance implements TickableSoundInstance {
    private static final Identifier LOCATION = JustReplay.id("mix");

    private final MixStream stream;

    /**
     * Set only by stopMix; from then on isStopped reports the sound as finished.
     */
    private boolean stopped;

    MixSoundInstance(MixStream stream) {
        super(LOCATION, SoundSource.MASTER, SoundInstance.createUnseededRandom());
        this.stream = stream;
        // No attenuation and a relative position keep the mix at full level wherever the listener
        // stands.
        this.attenuation = Attenuation.NONE;
        this.relative = true;
    }

    @Override
    public WeighedSoundEvents resolve(SoundManager manager) {
        // a streamed sound of its own, since no sound event carries the mix
        sound = new Sound(LOCATION, ConstantFloat.of(1.0f), ConstantFloat.of(1.0f), 1, Sound.Type.FILE, true, false, 16);
        // The returned events carry a null subtitle. The Sound assigned above, a streamed FILE
        // entry with unit volume and pitch, is what this instance reports as its sound.
        return new WeighedSoundEvents(LOCATION, null);
    }

    public CompletableFuture<AudioStream> getStream(SoundBufferLibrary soundBuffers, Sound sound, boolean looping) {
        // Serves the mix; the library, sound and looping flag are ignored.
        return CompletableFuture.completedFuture(stream);
    }

    public CompletableFuture<AudioStream> getAudioStream(SoundBufferLibrary soundBuffers, Identifier id, boolean looping) {
        // Same stream as getStream; the location is ignored.
        return CompletableFuture.completedFuture(stream);
    }

    /** The engine reads the pitch of a tickable sound every tick, so a change applies at once. */
    void setPitch(float pitch) {
        // This is the inherited pitch field. A value of 1 plays the mix at its rendered speed.
        this.pitch = pitch;
    }

    void stopMix() {
        stopped = true;
    }

    @Override
    public boolean isStopped() {
        // The mix never ends by itself: an empty stream plays silence until stopMix.
        return stopped;
    }

    @Override
    public void tick() {
        // the pitch is set through setPitch
    }
}
