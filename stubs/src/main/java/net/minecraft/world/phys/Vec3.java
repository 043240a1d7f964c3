// Stand-in for the host's Vec3: a plain placeholder written from the mod's calls.
package net.minecraft.world.phys;

public class Vec3 {
}
