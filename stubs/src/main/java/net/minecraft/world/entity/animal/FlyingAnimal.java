// Stand-in for the host's FlyingAnimal: a plain placeholder written from the mod's calls.
package net.minecraft.world.entity.animal;

public class FlyingAnimal {
}
