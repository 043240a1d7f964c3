// Stand-in for the host's AbstractSoundInstance: a sound's settings held in fields, written from the mod's calls.
package net.minecraft.client.resources.sounds;

import java.util.Random;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected Sound sound;
    protected final SoundSource source;
    protected final Identifier location;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected double x;
    protected double y;
    protected double z;
    protected boolean looping;
    protected int delay;
    protected Attenuation attenuation = Attenuation.LINEAR;
    protected boolean relative;
    protected final Random random;

    protected AbstractSoundInstance(Identifier location, SoundSource source, Random random) {
        this.location = location;
        this.source = source;
        this.random = random;
    }

    /** The stand-in ships no sound events: the sound is the file named by the id. */
    @Override
    public WeighedSoundEvents resolve(SoundManager manager) {
        // Never gives null and always makes a single-file sound, unlike the game, which looks the
        // id up in the manager, returns null for an unknown id and picks a weighted variant.
        sound = new Sound(location, null, null, 1, Sound.Type.FILE, false, false, 16);
        return new WeighedSoundEvents(location, null);
    }

    @Override
    public Identifier getIdentifier() {
        return location;
    }

    @Override
    public Sound getSound() {
        return sound;
    }

    @Override
    public SoundSource getSource() {
        return source;
    }

    @Override
    public boolean isLooping() {
        return looping;
    }

    @Override
    public boolean isRelative() {
        return relative;
    }

    @Override
    public int getDelay() {
        return delay;
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public float getPitch() {
        return pitch;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public double getZ() {
        return z;
    }

    @Override
    public Attenuation getAttenuation() {
        return attenuation;
    }
}
