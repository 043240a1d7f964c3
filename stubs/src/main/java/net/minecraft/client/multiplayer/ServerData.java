// Stand-in for the host's ServerData: a server entry's name and address, written from the mod's calls.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
