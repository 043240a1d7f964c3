// Stand-in for the host's Services: a plain placeholder written from the mod's calls.
package net.minecraft.server;

public class Services {
}
