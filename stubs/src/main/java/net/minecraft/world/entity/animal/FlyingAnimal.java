// Stand-in for the host's FlyingAnimal: marks animals that fly, written from the mod's calls.
package net.minecraft.world.entity.animal;

public interface FlyingAnimal {
}
