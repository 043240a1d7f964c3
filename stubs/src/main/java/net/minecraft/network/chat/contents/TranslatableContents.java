// Stand-in for the host's TranslatableContents: a plain placeholder written from the mod's calls.
package net.minecraft.network.chat.contents;

public class TranslatableContents {
}
