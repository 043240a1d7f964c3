// Stand-in for the host's PlayerModelPart: a plain placeholder written from the mod's calls.
package net.minecraft.world.entity.player;

public class PlayerModelPart {
}
