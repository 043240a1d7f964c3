// Stand-in for the host's ClientModInitializer: a plain placeholder written from the mod's calls.
package net.fabricmc.api;

public interface ClientModInitializer {
}
