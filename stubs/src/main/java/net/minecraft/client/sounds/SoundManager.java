// Stand-in for the host's SoundManager: the client's sound front, passing to the engine, written from the mod's calls.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;

public class SoundManager {
    /**
     * Volume and pitch are null in this stub, where the game gives both empty sounds a constant
     * volume and pitch of 1.
     */
    public static final Sound EMPTY_SOUND = new Sound(Identifier.withDefaultNamespace("empty"), null, null, 1,
            Sound.Type.FILE, false, false, 16);
    public static final Sound INTENTIONALLY_EMPTY_SOUND = new Sound(Identifier.withDefaultNamespace("intentionally_empty"),
            null, null, 1, Sound.Type.FILE, false, false, 16);

    private final SoundEngine soundEngine = new SoundEngine(this);

    public SoundEngine.PlayResult play(SoundInstance sound) {
        return soundEngine.play(sound);
    }

    public void tick(boolean paused) {
        soundEngine.tick(paused);
    }

    public boolean isActive(SoundInstance sound) {
        return soundEngine.isActive(sound);
    }

    public void stop(SoundInstance sound) {
        soundEngine.stop(sound);
    }

    public void stop() {
        soundEngine.stopAll();
    }

    public void pause() {
        soundEngine.pauseAll();
    }

    public void resume() {
        soundEngine.resume();
    }
}
