// Stand-in for the host's LivingEntityRenderer: a plain placeholder written from the mod's calls.
package net.minecraft.client.renderer.entity;

public class LivingEntityRenderer {
}
