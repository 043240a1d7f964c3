// Stand-in for the host's LocalPlayer: a plain placeholder written from the mod's calls.
package net.minecraft.client.player;

public class LocalPlayer {
}
