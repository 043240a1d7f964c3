// Stand-in for the host's TextureManager: registered textures kept in a map, written from the mod's calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    /** The texture registered under the id, or null. */
    public AbstractTexture getTexture(Identifier id) {
        // Gives null for an unregistered id, unlike the game's manager, which loads that id from
        // resources and registers it.
        return textures.get(id);
    }

    /** Ticks animated textures; the stand-in has none. */
    public void tick() {
    }

    public void release(Identifier id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }
}
