// Stand-in for the host's Half: the top or bottom half of a block, written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

public enum Half {
    TOP, BOTTOM
}
