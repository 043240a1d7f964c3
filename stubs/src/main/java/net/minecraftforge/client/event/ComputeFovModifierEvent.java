// Stand-in for Forge's ComputeFovModifierEvent: the player's FOV modifier, which listeners may replace, written from the mod's calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.bus.EventBus;

public class ComputeFovModifierEvent {
    public static final EventBus<ComputeFovModifierEvent> BUS = new EventBus<>();

    private float newFovModifier;

    public ComputeFovModifierEvent(float fovModifier) {
        this.newFovModifier = fovModifier;
    }

    public float getNewFovModifier() {
        return newFovModifier;
    }

    public void setNewFovModifier(float newFovModifier) {
        this.newFovModifier = newFovModifier;
    }
}
