// Stand-in for the host's ModelPart: a plain placeholder written from the mod's calls.
package net.minecraft.client.model.geom;

public class ModelPart {
}
