// Stand-in for the host's HumanoidModel: a plain placeholder written from the mod's calls.
package net.minecraft.client.model;

public class HumanoidModel {
}
