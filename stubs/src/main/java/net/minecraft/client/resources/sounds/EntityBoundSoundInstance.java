// Stand-in for the host's EntityBoundSoundInstance: a sound that follows an entity, written from the mod's calls.
package net.minecraft.client.resources.sounds;

import java.util.Random;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

public class EntityBoundSoundInstance extends AbstractSoundInstance implements TickableSoundInstance {
    private final Entity entity;
    private boolean stopped;

    public EntityBoundSoundInstance(Identifier location, SoundSource source, float volume, float pitch, Entity entity,
                                    long seed) {
        super(location, source, new Random(seed));
        this.entity = entity;
        this.volume = volume;
        this.pitch = pitch;
        tick();
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

    /** Follows the entity; stops once it is removed. */
    @Override
    public void tick() {
        if (entity.isRemoved()) {
            stopped = true;
            return;
        }
        x = entity.getX();
        y = entity.getY();
        z = entity.getZ();
    }
}
