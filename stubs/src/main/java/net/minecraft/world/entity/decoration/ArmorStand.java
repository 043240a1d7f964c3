// Stand-in for the host's ArmorStand: a plain placeholder written from the mod's calls.
package net.minecraft.world.entity.decoration;

public class ArmorStand {
}
