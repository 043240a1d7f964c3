// Stand-in for the host's InteractionHand: a plain placeholder written from the mod's calls.
package net.minecraft.world;

public class InteractionHand {
}
