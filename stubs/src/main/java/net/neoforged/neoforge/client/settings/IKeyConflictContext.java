// Stand-in for the host's IKeyConflictContext: a plain placeholder written from the mod's calls.
package net.neoforged.neoforge.client.settings;

public class IKeyConflictContext {
}
