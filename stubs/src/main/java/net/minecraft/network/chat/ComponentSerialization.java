// Stand-in for the host's ComponentSerialization: a plain placeholder written from the mod's calls.
package net.minecraft.network.chat;

public class ComponentSerialization {
}
