// Stand-in for the host's PlayerModelType: a plain placeholder written from the mod's calls.
package net.minecraft.world.entity.player;

public class PlayerModelType {
}
