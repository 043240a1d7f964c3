// Stand-in for the host's Sound: one playable sound file and its settings, written from the mod's calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.util.valueproviders.ConstantFloat;

public class Sound {
    private final Identifier location;
    private final boolean stream;
    private final int attenuationDistance;

    /**
     * Volume, pitch, weight, type and preload are dropped, unlike the game's Sound, which keeps
     * each of them.
     */
    public Sound(Identifier location, ConstantFloat volume, ConstantFloat pitch, int weight, Type type,
                 boolean stream, boolean preload, int attenuationDistance) {
        this.location = location;
        this.stream = stream;
        this.attenuationDistance = attenuationDistance;
    }

    /** The file of the sound in the resources: sounds/path.ogg in the id's namespace. */
    public Identifier getPath() {
        return Identifier.fromNamespaceAndPath(location.getNamespace(), "sounds/" + location.getPath() + ".ogg");
    }

    public boolean shouldStream() {
        return stream;
    }

    public int getAttenuationDistance() {
        return attenuationDistance;
    }

    public enum Type {
        FILE,
        SOUND_EVENT
    }
}
