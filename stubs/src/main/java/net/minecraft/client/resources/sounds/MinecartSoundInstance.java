// Stand-in for the host's MinecartSoundInstance: the rolling sound of a minecart, louder with its speed, written from the mod's calls.
package net.minecraft.client.resources.sounds;

import java.util.Random;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.vehicle.minecart.Minecart;

public class MinecartSoundInstance extends AbstractSoundInstance implements TickableSoundInstance {
    private final Minecart minecart;
    private boolean stopped;

    public MinecartSoundInstance(Minecart minecart) {
        super(Identifier.withDefaultNamespace("entity.minecart.riding"), SoundSource.NEUTRAL, new Random());
        this.minecart = minecart;
        this.looping = true;
        this.volume = 0.0F;
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

    /** Follows the cart; the volume grows with its horizontal speed. */
    @Override
    public void tick() {
        if (minecart.isRemoved()) {
            stopped = true;
            return;
        }
        x = minecart.getX();
        y = minecart.getY();
        z = minecart.getZ();
        float speed = (float) Math.hypot(minecart.getDeltaMovement().x, minecart.getDeltaMovement().z);
        // Full volume comes only at speed 1 (speed 0.25 gives 0.175), unlike the game, which
        // reaches 0.7 by speed 0.5 (0.25 gives 0.35).
        volume = Math.min(speed, 1.0F) * 0.7F;
    }
}
