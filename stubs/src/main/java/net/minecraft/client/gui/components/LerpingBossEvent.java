// Stand-in for the host's LerpingBossEvent: a boss bar as the client shows it.
package net.minecraft.client.gui.components;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public class LerpingBossEvent {
    private final UUID id;
    private Component name;
    private float progress;

    public LerpingBossEvent(UUID id, Component name, float progress) {
        this.id = id;
        this.name = name;
        this.progress = progress;
    }

    public UUID getId() {
        return id;
    }

    public Component getName() {
        return name;
    }

    /**
     * Returned as set; the host eases toward new values.
     */
    public float getProgress() {
        return progress;
    }
}
