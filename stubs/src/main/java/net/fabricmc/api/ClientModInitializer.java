// Stand-in for Fabric's ClientModInitializer: the client entrypoint the loader calls, written from the mod's calls.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
