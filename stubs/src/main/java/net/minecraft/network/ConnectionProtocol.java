// Stand-in for the host's ConnectionProtocol: the phases of a connection, written from the mod's calls.
package net.minecraft.network;

public enum ConnectionProtocol {
    /**
     * PLAY is the only phase here; the host also has handshake, status, login and configuration
     * phases.
     */
    PLAY
}
