// Stand-in for the host's Attribute: a kind of entity attribute, written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
}
