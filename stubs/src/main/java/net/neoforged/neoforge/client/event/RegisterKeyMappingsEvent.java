// Stand-in for NeoForge's RegisterKeyMappingsEvent: collects the mod's key mappings and categories on the mod bus, written from the mod's calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> keyMappings = new ArrayList<>();
    private final List<KeyMapping.Category> categories = new ArrayList<>();

    public void register(KeyMapping key) {
        keyMappings.add(key);
    }

    public void registerCategory(KeyMapping.Category category) {
        categories.add(category);
    }

    /** The registered mappings, for the host to add to its options. */
    public List<KeyMapping> getKeyMappings() {
        return List.copyOf(keyMappings);
    }

    public List<KeyMapping.Category> getCategories() {
        return List.copyOf(categories);
    }
}
