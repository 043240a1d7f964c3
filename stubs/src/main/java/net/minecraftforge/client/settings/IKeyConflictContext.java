// Stand-in for the host's IKeyConflictContext: a plain placeholder written from the mod's calls.
package net.minecraftforge.client.settings;

public class IKeyConflictContext {
}
