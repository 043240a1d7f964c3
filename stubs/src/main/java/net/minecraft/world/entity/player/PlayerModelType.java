// Stand-in for the host's PlayerModelType: slim or wide arms, written from the mod's calls.
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    SLIM, WIDE
}
