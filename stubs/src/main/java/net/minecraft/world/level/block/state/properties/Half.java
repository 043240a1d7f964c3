// Stand-in for the host's Half: a plain placeholder written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

public class Half {
}
