// Stand-in for the host's KeyMapping: a plain placeholder written from the mod's calls.
package net.minecraft.client;

public class KeyMapping {
}
