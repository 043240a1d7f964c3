// Stand-in for the host's AdvancedContainerSetDataPayload: a plain placeholder written from the mod's calls.
package net.neoforged.neoforge.network.payload;

public class AdvancedContainerSetDataPayload {
}
