// Stand-in for the host's Packet: a message that calls its listener's handler, written from the mod's calls.
package net.minecraft.network.protocol;

public interface Packet<T> {
    void handle(T listener);
}
