// Stand-in for the host's DeltaTracker: a plain placeholder written from the mod's calls.
package net.minecraft.client;

public class DeltaTracker {
}
