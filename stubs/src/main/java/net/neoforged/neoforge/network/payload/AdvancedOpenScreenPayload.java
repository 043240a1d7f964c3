// Stand-in for the host's AdvancedOpenScreenPayload: a plain placeholder written from the mod's calls.
package net.neoforged.neoforge.network.payload;

public class AdvancedOpenScreenPayload {
}
