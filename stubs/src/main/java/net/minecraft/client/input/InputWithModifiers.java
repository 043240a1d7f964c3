// Stand-in for the host's InputWithModifiers: a plain placeholder written from the mod's calls.
package net.minecraft.client.input;

public class InputWithModifiers {
}
