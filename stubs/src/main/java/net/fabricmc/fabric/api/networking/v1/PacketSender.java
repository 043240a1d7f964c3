// Stand-in for Fabric API's PacketSender: handed to the join listeners, written from the mod's calls (it calls nothing on it).
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
