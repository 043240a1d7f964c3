// Stand-in for the host's PayloadTypeRegistryImpl: a plain placeholder written from the mod's calls.
package net.fabricmc.fabric.impl.networking;

public class PayloadTypeRegistryImpl {
}
