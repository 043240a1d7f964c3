// Stand-in for Forge's IKeyConflictContext: when a key mapping is active, written from the mod's calls.
package net.minecraftforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();

    boolean conflicts(IKeyConflictContext other);
}
