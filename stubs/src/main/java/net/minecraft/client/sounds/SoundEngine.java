// Stand-in for the host's SoundEngine: keeps the playing sounds and drains their streams in real time, written from the mod's calls.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundEngine {
    private final SoundManager soundManager;
    private final SoundBufferLibrary soundBuffers = new SoundBufferLibrary();
    private final Map<SoundInstance, CompletableFuture<AudioStream>> instanceToChannel = new HashMap<>();
    private boolean loaded = true;
    private boolean paused;

    public SoundEngine(SoundManager soundManager) {
        this.soundManager = soundManager;
    }

    /** Resolves the sound and opens its stream; a sound without a file does not start. */
    public PlayResult play(SoundInstance sound) {
        // Volume and the channel limit are not checked here; the game also turns down sounds that
        // are silent or find no free channel.
        if (!loaded || sound.resolve(soundManager) == null) return PlayResult.NOT_STARTED;
        Sound resolved = sound.getSound();
        if (resolved == null || resolved == SoundManager.EMPTY_SOUND || resolved == SoundManager.INTENTIONALLY_EMPTY_SOUND) {
            return PlayResult.NOT_STARTED;
        }
        CompletableFuture<AudioStream> stream = sound.getStream(soundBuffers, resolved, sound.isLooping());
        if (stream.isCompletedExceptionally()) return PlayResult.NOT_STARTED;
        instanceToChannel.put(sound, stream);
        return PlayResult.STARTED;
    }

    /** One game tick: ticks tickable sounds, reads a tick's worth of each stream, drops ended ones. */
    public void tick(boolean gamePaused) {
        if (gamePaused || paused) return;
        Iterator<Map.Entry<SoundInstance, CompletableFuture<AudioStream>>> it = instanceToChannel.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<SoundInstance, CompletableFuture<AudioStream>> entry = it.next();
            SoundInstance sound = entry.getKey();
            if (sound instanceof TickableSoundInstance tickable) {
                if (!tickable.isStopped()) tickable.tick();
                if (tickable.isStopped()) {
                    close(entry.getValue());
                    it.remove();
                    continue;
                }
            }
            AudioStream stream = entry.getValue().getNow(null);
            if (stream == null) continue;
            try {
                int frameBytes = stream.getFormat().getFrameSize();
                int bytes = Math.max(1, (int) (stream.getFormat().getFrameRate() * sound.getPitch() / 20.0F)) * frameBytes;
                if (stream.read(bytes).remaining() == 0 && !sound.isLooping()) {
                    close(entry.getValue());
                    it.remove();
                }
            } catch (IOException e) {
                close(entry.getValue());
                it.remove();
            }
        }
    }

    public boolean isActive(SoundInstance sound) {
        return instanceToChannel.containsKey(sound);
    }

    public void stop(SoundInstance sound) {
        CompletableFuture<AudioStream> stream = instanceToChannel.remove(sound);
        if (stream != null) close(stream);
    }

    public void stopAll() {
        instanceToChannel.values().forEach(SoundEngine::close);
        instanceToChannel.clear();
    }

    public void pauseAll() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    private static void close(CompletableFuture<AudioStream> stream) {
        stream.thenAccept(s -> {
            try {
                s.close();
            } catch (IOException ignored) {
                // closing a finished stream
            }
        });
    }

    /**
     * Has no STARTED_SILENTLY, which the game returns for a sound started at zero volume.
     */
    public enum PlayResult {
        STARTED,
        NOT_STARTED
    }
}
