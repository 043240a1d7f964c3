// Stand-in for the host's AttributeInstance: a plain placeholder written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
}
