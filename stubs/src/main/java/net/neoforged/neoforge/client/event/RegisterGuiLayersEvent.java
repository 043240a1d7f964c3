// Stand-in for NeoForge's RegisterGuiLayersEvent: collects GUI layers on the mod bus, written from the mod's calls.
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final Map<Identifier, GuiLayer> aboveAll = new LinkedHashMap<>();

    public void registerAboveAll(Identifier id, GuiLayer layer) {
        if (aboveAll.putIfAbsent(id, layer) != null) {
            throw new IllegalArgumentException("GUI layer already registered: " + id);
        }
    }

    /** The layers drawn above all vanilla ones, in registration order. */
    public Map<Identifier, GuiLayer> getLayersAboveAll() {
        return Collections.unmodifiableMap(aboveAll);
    }
}
