// Stand-in for the host's IntegratedServer: a plain placeholder written from the mod's calls.
package net.minecraft.client.server;

public class IntegratedServer {
}
