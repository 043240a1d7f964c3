// Stand-in for the host's Screenshot: a plain placeholder written from the mod's calls.
package net.minecraft.client;

public class Screenshot {
}
