// Stand-in for the host's BossEvent: a boss bar's id, name and progress, written from the mod's calls.
package net.minecraft.world;

import java.util.UUID;
import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    private final UUID id;
    protected Component name;
    protected float progress = 1.0F;

    protected BossEvent(UUID id, Component name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public Component getName() {
        return name;
    }

    public float getProgress() {
        return progress;
    }
}
