// Stand-in for the host's FilterMask: a plain placeholder written from the mod's calls.
package net.minecraft.network.chat;

public class FilterMask {
}
