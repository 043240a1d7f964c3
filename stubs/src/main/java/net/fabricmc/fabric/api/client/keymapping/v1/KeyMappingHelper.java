// Stand-in for the host's KeyMappingHelper: a plain placeholder written from the mod's calls.
package net.fabricmc.fabric.api.client.keymapping.v1;

public class KeyMappingHelper {
}
