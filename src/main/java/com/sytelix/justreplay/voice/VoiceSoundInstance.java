/*
 * Wraps a VoiceStream as a tickable sound that the game's sound manager can play. Positional
 * instances sit at the given coordinates with linear falloff over the voice range, and moveTo
 * keeps them on their source. Others play relative to the listener without falloff and ignore
 * moveTo. The sound ends once stopVoice sets the flag that isStopped reports.
 */
package com.sytelix.justreplay.voice;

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
 * The bridge between a {@link VoiceStream} and the game's sound engine: plays the stream either at
 * a position in the world or relative to the listener.
 */
final class VoiceSoundInstance extends AbstractSoundInstance implements TickableSoundInstance {
	private static final Identifier LOCATION = JustReplay.id("voice");

	private final VoiceStream stream;
	/**
	 * Worked example: a distance of 7.6 rounds to 8 blocks, while 0.2 rounds to 0 and is raised to
	 * 1.
	 */
	private final int range;

	private boolean stopped;

	VoiceSoundInstance(VoiceStream stream, boolean positional, double x, double y, double z, float distance) {
		super(LOCATION, SoundSource.VOICE, SoundInstance.createUnseededRandom());
		this.stream = stream;
		// the audible range, in blocks, at least one
		this.range = Math.max(1, Math.round(distance));
		this.attenuation = positional ? Attenuation.LINEAR : Attenuation.NONE;
		// A relative sound at the origin stays on the listener, so with no attenuation it is heard
		// at full volume.
		this.relative = !positional;
		this.x = positional ? x : 0.0;
		this.y = positional ? y : 0.0;
		this.z = positional ? z : 0.0;
	}

	@Override
	public WeighedSoundEvents resolve(SoundManager manager) {
		// a fresh sound carrying this voice's range
		sound = new Sound(LOCATION, ConstantFloat.of(1.0f), ConstantFloat.of(1.0f), 1, Sound.Type.FILE, true, false, range);
		return new WeighedSoundEvents(LOCATION, null);
	}

	public CompletableFuture<AudioStream> getStream(SoundBufferLibrary soundBuffers, Sound sound, boolean looping) {
		// Both overloads return the same stream, already complete, so nothing is loaded from the
		// sound buffers and the looping flag has no effect.
		return CompletableFuture.completedFuture(stream);
	}

	public CompletableFuture<AudioStream> getAudioStream(SoundBufferLibrary soundBuffers, Identifier id, boolean looping) {
		return CompletableFuture.completedFuture(stream);
	}

	void moveTo(double x, double y, double z) {
		// A relative sound must stay at the origin, so moves are dropped.
		if (!relative) {
			this.x = x;
			this.y = y;
			this.z = z;
		}
	}

	void setPitch(float pitch) {
		this.pitch = pitch;
	}

	void stopVoice() {
		// The flag is never cleared, so a stopped instance cannot be restarted.
		stopped = true;
	}

	@Override
	public boolean isStopped() {
		return stopped;
	}

	@Override
	public void tick() {
		// the position is updated through moveTo
	}
}
