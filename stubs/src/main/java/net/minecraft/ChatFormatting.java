// Stand-in for the host's ChatFormatting: a plain placeholder written from the mod's calls.
package net.minecraft;

public class ChatFormatting {
}
