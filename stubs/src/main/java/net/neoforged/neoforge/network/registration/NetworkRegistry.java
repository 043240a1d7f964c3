// Stand-in for the host's NetworkRegistry: a plain placeholder written from the mod's calls.
package net.neoforged.neoforge.network.registration;

public class NetworkRegistry {
}
