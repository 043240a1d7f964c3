// Stand-in for the host's AdvancedAddEntityPayload: a plain placeholder written from the mod's calls.
package net.neoforged.neoforge.network.payload;

public class AdvancedAddEntityPayload {
}
