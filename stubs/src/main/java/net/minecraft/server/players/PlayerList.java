// Stand-in for the host's PlayerList: the server's players and its view and simulation distance, written from the mod's calls.
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private int viewDistance;
    private int simulationDistance;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public void setViewDistance(int viewDistance) {
        this.viewDistance = viewDistance;
    }

    public void setSimulationDistance(int simulationDistance) {
        this.simulationDistance = simulationDistance;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }
}
