// Stand-in for the host's ParticleEngine: holds no particles; tick is the method FreezeParticleEngineMixin targets.
package net.minecraft.client.particle;

public class ParticleEngine {
    /**
     * Does nothing, unlike the host's, which advances particles.
     */
    public void tick() {
    }
}
