// Stand-in for the host's HumanoidArm: a plain placeholder written from the mod's calls.
package net.minecraft.world.entity;

public class HumanoidArm {
}
