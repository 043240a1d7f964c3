// Stand-in for the host's ForgeHooks: a plain placeholder written from the mod's calls.
package net.minecraftforge.common;

public class ForgeHooks {
}
