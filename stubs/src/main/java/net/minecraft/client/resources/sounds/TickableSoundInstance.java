// Stand-in for the host's TickableSoundInstance: a sound updated every tick until it stops, written from the mod's calls.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
