// Stand-in for Forge's RegisterKeyMappingsEvent: collects the mod's key mappings, written from the mod's calls.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class RegisterKeyMappingsEvent {
    public static final EventBus<RegisterKeyMappingsEvent> BUS = new EventBus<>();

    private final List<KeyMapping> keyMappings = new ArrayList<>();

    public void register(KeyMapping key) {
        keyMappings.add(key);
    }

    /** The registered mappings, for the host to add to its options. */
    public List<KeyMapping> getKeyMappings() {
        return List.copyOf(keyMappings);
    }
}
