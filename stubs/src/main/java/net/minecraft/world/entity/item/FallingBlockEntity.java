// Stand-in for the host's FallingBlockEntity: a plain placeholder written from the mod's calls.
package net.minecraft.world.entity.item;

public class FallingBlockEntity {
}
