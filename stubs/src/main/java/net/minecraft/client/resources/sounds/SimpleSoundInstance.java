// Stand-in for the host's SimpleSoundInstance: a one-shot sound with fixed settings, written from the mod's calls.
package net.minecraft.client.resources.sounds;

import java.util.Random;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(Identifier location, SoundSource source, float volume, float pitch, Random random,
                               boolean looping, int delay, Attenuation attenuation, double x, double y, double z,
                               boolean relative) {
        super(location, source, random);
        this.volume = volume;
        this.pitch = pitch;
        this.looping = looping;
        this.delay = delay;
        this.attenuation = attenuation;
        this.x = x;
        this.y = y;
        this.z = z;
        this.relative = relative;
    }
}
