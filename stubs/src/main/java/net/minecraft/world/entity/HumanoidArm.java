// Stand-in for the host's HumanoidArm: left or right arm, written from the mod's calls.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT, RIGHT
}
