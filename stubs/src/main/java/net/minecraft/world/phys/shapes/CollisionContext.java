// Stand-in for the host's CollisionContext: a plain placeholder written from the mod's calls.
package net.minecraft.world.phys.shapes;

public class CollisionContext {
}
