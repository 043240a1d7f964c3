// Stand-in for the host's IntegratedServer: the singleplayer server, at the client's view distance, written from the mod's calls.
package net.minecraft.client.server;

import java.util.function.BooleanSupplier;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.WorldData;

public class IntegratedServer extends MinecraftServer {
    private final Minecraft minecraft;

    public IntegratedServer(Minecraft minecraft, WorldData worldData, GameRules gameRules) {
        super(worldData, gameRules);
        this.minecraft = minecraft;
    }

    /** A tick, then the client's render distance as view and simulation distance. */
    @Override
    protected void tickServer(BooleanSupplier hasTimeLeft) {
        super.tickServer(hasTimeLeft);
        int viewDistance = minecraft.options.renderDistance().get();
        int simulationDistance = viewDistance;
        getPlayerList().setViewDistance(viewDistance);
        getPlayerList().setSimulationDistance(simulationDistance);
    }
}
