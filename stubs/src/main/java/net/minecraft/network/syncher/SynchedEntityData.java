// Stand-in for the host's SynchedEntityData: a plain placeholder written from the mod's calls.
package net.minecraft.network.syncher;

public class SynchedEntityData {
}
