// Stand-in for the host's BlockState: a plain placeholder written from the mod's calls.
package net.minecraft.world.level.block.state;

public class BlockState {
}
