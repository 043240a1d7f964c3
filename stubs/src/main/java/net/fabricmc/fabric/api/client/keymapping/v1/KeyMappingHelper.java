// Stand-in for Fabric API's KeyMappingHelper: keeps the mod's key mappings for the host's options, written from the mod's calls.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> KEYS = new ArrayList<>();

    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping key) {
        // A duplicate name is kept here; Fabric API throws on it.
        KEYS.add(key);
        return key;
    }

    /** The registered mappings, in order, for the host to add to its options. */
    public static List<KeyMapping> keyMappings() {
        return List.copyOf(KEYS);
    }
}
